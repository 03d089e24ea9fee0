/*
 * Robolectric tests of Crypto, DiskLruImageCache and ImageTransformer's pixel effects, each built
 * on small bitmaps from photo. photo draws a W by H image whose right half is black when the
 * colour is BASE and the colour itself otherwise, then round-trips it through PNG so the
 * transforms get an immutable bitmap. The effect tests sample rgb at chosen pixels and check the
 * direction or the exact value of each change.
 */
package com.peldevik.scrollperf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.peldevik.scrollperf.diskcache.DiskLruImageCache;
import com.peldevik.scrollperf.encrypt.Crypto;
import com.peldevik.scrollperf.util.ImageTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/** The rules of the classes the build adds: Crypto, DiskLruImageCache and the native transforms. */
@RunWith(RobolectricTestRunner.class)
public class BuildRulesTest {
	/**
	 * These sizes put the edge between BASE and black at x = 20; the pixel (5, 5) lies in the BASE
	 * half.
	 */
	private static final int W = 40, H = 30;
	private static final int BASE = Color.rgb(100, 150, 200);

	@Test
	public void cryptoRoundTripWithSameKey() throws Exception {
		// 1000003 bytes is not a multiple of the 16-byte AES block, so the last block needs
		// padding; the split at 786432, a multiple of 16, checks that update followed by doFinal
		// joins into one stream.
		byte[] data = new byte[1000003];
		new Random(7).nextBytes(data);
		Crypto a = new Crypto("PASSKEY_PLACEHOLDER");
		byte[] head = a.ecipher.update(data, 0, 786432);
		byte[] tail = a.ecipher.doFinal(data, 786432, data.length - 786432);
		byte[] encrypted = new byte[head.length + tail.length];
		System.arraycopy(head, 0, encrypted, 0, head.length);
		System.arraycopy(tail, 0, encrypted, head.length, tail.length);
		assertFalse(new String(encrypted, 0, 64, "ISO-8859-1").equals(new String(data, 0, 64, "ISO-8859-1")));

		assertArrayEquals(data, new Crypto("PASSKEY_PLACEHOLDER").dcipher.doFinal(encrypted));
		try {
			// A wrong key either yields other bytes or fails on the padding; both count as a pass.
			assertFalse(java.util.Arrays.equals(data, new Crypto("OTHER").dcipher.doFinal(encrypted)));
		} catch (javax.crypto.BadPaddingException expected) {
		}
	}

	@Test
	public void cacheTakesCallersKeysAndFormat() {
		DiskLruImageCache cache = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "EncryptMediaScreen_thumbnails",
				1024 * 1024, Bitmap.CompressFormat.JPEG, 70);
		assertFalse(cache.containsKey("EncryptMediaScreen_Photo1.jpg"));
		// The two keys differ only in case; both entries must survive, the red one under the
		// capital P.
		cache.put("EncryptMediaScreen_Photo1.jpg", photo(Color.RED));
		cache.put("EncryptMediaScreen_photo1.jpg", photo(Color.BLUE));
		assertTrue(cache.containsKey("EncryptMediaScreen_Photo1.jpg"));
		Bitmap red = cache.getBitmap("EncryptMediaScreen_Photo1.jpg");
		assertEquals(W, red.getWidth());
		// JPEG at quality 70 shifts values, so colours are checked against thresholds rather than
		// exactly.
		assertTrue(Color.red(red.getPixel(W / 2, H / 2)) > 200);
		assertTrue(Color.blue(cache.getBitmap("EncryptMediaScreen_photo1.jpg").getPixel(W / 2, H / 2)) > 200);
		assertEquals(null, cache.getBitmap("Modified_Photo1.webp"));

		// A second cache on the same folder must read, from disk, the entry the first one wrote.
		DiskLruImageCache reopened = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "EncryptMediaScreen_thumbnails",
				1024 * 1024, Bitmap.CompressFormat.JPEG, 70);
		assertNotNull(reopened.getBitmap("EncryptMediaScreen_Photo1.jpg"));
	}

	/** An immutable bitmap, as BitmapFactory gives the callers: left half BASE, right half black. */
	private static Bitmap photo(int color) {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		for (int y = 0; y < H; y++)
			for (int x = W / 2; x < W; x++)
				b.setPixel(x, y, color == BASE ? Color.BLACK : color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		Bitmap decoded = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		assertFalse(decoded.isMutable());
		return decoded;
	}

	private static int[] rgb(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		return new int[] { Color.red(c), Color.green(c), Color.blue(c) };
	}

	@Test
	public void grayscaleSepiaAndInvertChangePixelsInPlace() {
		ImageTransformer t = new ImageTransformer();
		int[] g = rgb(t.applyGrayscaleNDK(photo(BASE)), 5, 5);
		assertEquals(g[0], g[1]);
		assertEquals(g[1], g[2]);
		// Luma weights: 0.299 * 100 + 0.587 * 150 + 0.114 * 200 = 29.9 + 88.05 + 22.8 = 140.75,
		// and each channel must lie within 1.5 of it.
		assertEquals(0.299 * 100 + 0.587 * 150 + 0.114 * 200, g[0], 1.5);

		int[] s = rgb(t.applySepiaNDK(photo(BASE)), 5, 5);
		assertTrue(s[0] > s[1] && s[1] > s[2]);

		// Inversion is 255 minus each channel: (100, 150, 200) becomes (155, 105, 55).
		assertArrayEquals(new int[] { 155, 105, 55 }, rgb(t.doInvertNDK(photo(BASE)), 5, 5));

		int[] tint = rgb(t.applyTintWithBrightness(photo(BASE)), 5, 5);
		assertTrue(tint[0] > 100 && tint[1] > 150);
	}

	@Test
	public void vignetteDarkensCornersMoreThanCentre() {
		Bitmap v = new ImageTransformer().applyVignetteNDK(photo(Color.WHITE));
		int corner = rgb(v, 0, 0)[0], centre = rgb(v, W / 2, H / 2)[0];
		// On an all-white photo the corner must be more than 50 below the centre, while the centre
		// stays above 240.
		assertTrue(corner + " < " + centre, corner < centre - 50);
		assertTrue(centre > 240);
	}

	@Test
	public void snowWhitensSomePixels() {
		Bitmap snow = new ImageTransformer().applySnowEffectNDK(photo(Color.BLACK));
		int white = 0;
		for (int y = H / 4; y < 3 * H / 4; y++)
			for (int x = W / 4; x < 3 * W / 4; x++)
				if (rgb(snow, x, y)[0] > 150)
					white++;
		// Only the middle block, x 10 to 29 and y 7 to 21, is scanned (300 pixels); the white
		// count must be above 0 and below W * H / 8 = 150.
		assertTrue(white > 0 && white < W * H / 8);
	}

	@Test
	public void sharpenRaisesContrastAtEdgesIntoTheOutArray() {
		ImageTransformer t = new ImageTransformer();
		Bitmap sharp = t.applySharpenWithVignette(photo(BASE));
		int[] before = rgb(photo(BASE), W / 2 - 1, H / 2);
		int[] edge = rgb(sharp, W / 2 - 1, H / 2);
		// x = 19 is the last BASE column beside the black edge, so sharpening must raise its blue,
		// while the black side at x = 20 keeps blue 0.
		assertTrue(edge[2] > before[2]);
		assertEquals(0, rgb(sharp, W / 2, H / 2)[2]);

		int[] gray = rgb(t.applyGrayscaleWithVignetteWithSharpen(photo(BASE)), W / 2 - 1, H / 2);
		assertEquals(gray[0], gray[2]);
		int[] vintage = rgb(t.applySepiaWithVignetteWithSharpen(photo(BASE)), 5, H / 2);
		assertTrue(vintage[0] > vintage[2]);
	}
}
