package com.peldevik.scrollperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.peldevik.scrollperf.imagingeffects.FirstScreen;
import com.peldevik.scrollperf.imagingeffects.ImageEffects;
import com.peldevik.scrollperf.util.BenchmarkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.ActivityHost;

/** Apply Photo Effects and Create Photo Collages, started as the harness starts them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEffectsTest {
	static final int W = 320, H = 240;

	/** Writes the album the harness lays out: the names of R.array.album_file_list, bluish photos. */
	static void makeAlbum() throws Exception {
		File album = new File(BenchmarkUtils.getPeldeVikRootDir() + "content/Album");
		album.mkdirs();
		String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.album_file_list);
		for (int i = 0; i < names.length; i++) {
			Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					b.setPixel(x, y, Color.rgb(40 + x / 8, 90 + y / 8, 200 - i * 2));
			FileOutputStream out = new FileOutputStream(new File(album, names[i]));
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
	}

	private static int[] meanRgb(File f) throws Exception {
		byte[] data = Files.readAllBytes(f.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		long[] sum = new long[3];
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4) {
				int c = b.getPixel(x, y);
				sum[0] += Color.red(c);
				sum[1] += Color.green(c);
				sum[2] += Color.blue(c);
			}
		int n = ((b.getHeight() + 3) / 4) * ((b.getWidth() + 3) / 4);
		return new int[] { (int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n) };
	}

	private static String runHarness(boolean collage) throws Exception {
		makeAlbum();
		File results = new File(BenchmarkUtils.getPeldeVikRootDir(), "Album_Results.xml");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstScreen.class);
		// The collage run is given no results file and takes the default, the same path.
		if (collage)
			intent.putExtra("EFFECT", "collage");
		else
			intent.putExtra("RESULTS_FILE", results.getPath());
		final ActivityHost host = new ActivityHost();
		host.start(intent);
		// The screen goes off and on again while the first batch is processed.
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return host.top() instanceof ImageEffects;
			}
		}, 60000));
		new Instrumentation().callActivityOnPause(host.top());
		new Instrumentation().callActivityOnResume(host.top());
		assertEquals(android.app.Activity.RESULT_OK, host.runToEnd(300000));
		assertTrue(new String(Files.readAllBytes(new File(results.getPath().replace(".xml", ".txt")).toPath()))
				.startsWith("Image Conversion"));
		assertTrue(new String(Files.readAllBytes(new File(BenchmarkUtils.getPeldeVikRootDir(), "Other_Album_Results.xml").toPath()))
				.startsWith("Total Image Conversion time"));
		return new String(Files.readAllBytes(results.toPath()));
	}

	@Test
	public void applyPhotoEffects() throws Exception {
		String xml = runHarness(false);
		assertTrue(xml, xml.contains("<name>Apply Photo Effects</name>"));
		File[] out = new File(BenchmarkUtils.getPeldeVikRootDir() + "output/ImageEffects").listFiles();
		assertEquals(20, out.length);
		// Batches of five, in the folder's order: sepia (JPEG), vintage (JPEG), sharpen with
		// vignette (WEBP), grayscale (JPEG). The sources are bluish.
		int warm = 0, gray = 0, cool = 0;
		for (File f : out) {
			int[] rgb = meanRgb(f);
			if (rgb[0] > rgb[1] && rgb[1] > rgb[2])
				warm++;
			else if (Math.abs(rgb[0] - rgb[2]) < 6)
				gray++;
			else if (rgb[2] > rgb[0] && rgb[2] < 190 && f.getName().endsWith(".webp"))
				cool++;
		}
		assertEquals(10, warm);
		assertEquals(5, gray);
		assertEquals(5, cool);
	}

	@Test
	public void createPhotoCollages() throws Exception {
		String xml = runHarness(true);
		assertTrue(xml, xml.contains("<name>Create Photo Collages</name>"));
		File[] out = new File(BenchmarkUtils.getPeldeVikRootDir() + "output/Collage").listFiles();
		assertEquals(5, out.length);
		// Four tiles, a quarter of their sources' size, on a canvas three tiles wide and high,
		// saved as JPEG and WEBP in turn.
		int webp = 0;
		for (File f : out) {
			byte[] data = Files.readAllBytes(f.toPath());
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
			assertEquals(3 * W / 4, b.getWidth());
			assertEquals(3 * H / 4, b.getHeight());
			webp += f.getName().endsWith(".webp") ? 1 : 0;
		}
		assertEquals(2, webp);
	}

	/**
	 * Opens the first screen by hand (no harness) in the given mode, lets its thumbnails load, and
	 * checks the output count: one short, then exact. The static state the screen keeps until a
	 * run's results are written is cleared afterwards.
	 */
	private static void checkOutputCount(boolean collage, String folder, int expected) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstScreen.class).putExtra("RUN_BY_HARNESS", false);
		if (collage)
			intent.putExtra("EFFECT", "collage");
		ActivityHost host = new ActivityHost();
		host.start(intent);
		final FirstScreen screen = (FirstScreen) host.top();
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE;
			}
		}, 30000));
		File output = new File(BenchmarkUtils.getPeldeVikRootDir() + folder);
		output.mkdirs();
		for (int i = 1; i < expected; i++)
			new File(output, "out" + i + (i % 2 == 0 ? ".webp" : ".jpg")).createNewFile();
		new File(output, "notes.txt").createNewFile();
		assertFalse(screen.verifyOutputDirectory());
		new File(output, "out0.JPG").createNewFile();
		assertTrue(screen.verifyOutputDirectory());
		for (String name : new String[] { "isCollage", "resultsFile" }) {
			Field field = FirstScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("isCollage") ? (Object) false : null);
		}
	}

	@Test
	public void verifyOutputDirectoryCountsOneOutputAPhotoAndOneACollage() throws Exception {
		makeAlbum();
		checkOutputCount(false, "output/ImageEffects", 20);
		checkOutputCount(true, "output/Collage", 5);
	}
}
