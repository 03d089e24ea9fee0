/*
 * Robolectric tests of EncryptMediaScreen, run by the harness through intent extras and by hand
 * through its buttons, plus checks of the crash handler from BenchmarkUtils and of
 * FileUtils.compareCollaterals. makeMedia fills a golden folder with JPEG photos and random-byte
 * .mp4 and .mp3 clips, then copies it to the media folder the screen works on, so each test can
 * compare that folder against the golden copy afterwards. The helpers drive an ActivityHost:
 * runUntil advances it until a BooleanSupplier holds or its limit passes, and runToEnd runs it to
 * the end and returns a code the tests compare.
 */
package com.peldevik.scrollperf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.peldevik.scrollperf.encrypt.EncryptMediaScreen;
import com.peldevik.scrollperf.util.BenchmarkUtils;
import com.peldevik.scrollperf.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.ActivityHost;

/** Encrypt Personal Content, by the harness and by hand. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
	/**
	 * Set by makeMedia; each test that reads them calls makeMedia first.
	 */
	private static String MEDIA, GOLDEN;

	/** The harness's media folder and its golden copy: photos, then .mp4 and .mp3 files. */
	private static void makeMedia(int photos, int clips) throws Exception {
		MEDIA = BenchmarkUtils.getPeldeVikRootDir() + "content/PersonalMedia";
		GOLDEN = BenchmarkUtils.getPeldeVikRootDir() + "content/PersonalMediaOrig";
		new File(GOLDEN).mkdirs();
		Random random = new Random(3);
		for (int i = 0; i < photos; i++) {
			Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.rgb(30 * i, 100, 200));
			FileOutputStream out = new FileOutputStream(new File(GOLDEN, "photo" + i + ".jpg"));
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		for (int i = 0; i < clips; i++) {
			// Clip i is 100000 + 12345 i bytes, for example 112345 for clip 1; even i gets .mp4
			// and odd i .mp3.
			byte[] data = new byte[100000 + 12345 * i];
			random.nextBytes(data);
			Files.write(new File(GOLDEN, "clip" + i + (i % 2 == 0 ? ".mp4" : ".mp3")).toPath(), data);
		}
		FileUtils.copyFileOrDirRecursively(GOLDEN, MEDIA);
	}

	private static BooleanSupplier allEncrypted(final int count) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// True only when every name ends in .aes and the count matches, so a leftover
				// plain file or an extra file fails it.
				String[] names = new File(MEDIA).list();
				for (String name : names)
					if (!name.endsWith(".aes"))
						return false;
				return names.length == count;
			}
		};
	}

	private static String runHarness(int mode, int photos, int clips) throws Exception {
		makeMedia(photos, clips);
		File results = new File(BenchmarkUtils.getPeldeVikRootDir(), "Encrypt.xml");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EncryptMediaScreen.class);
		intent.putExtra("RESULTS_FILE", results.getPath());
		intent.putExtra("RUN_BY_HARNESS", true);
		intent.putExtra("encryptTestMode", mode);
		ActivityHost host = new ActivityHost();
		host.start(intent);

		assertTrue(host.runUntil(allEncrypted(photos + clips), 120000));
		for (File golden : new File(GOLDEN).listFiles()) {
			byte[] plain = Files.readAllBytes(golden.toPath());
			byte[] sealed = Files.readAllBytes(new File(MEDIA, golden.getName() + ".aes").toPath());
			// PKCS5 padding adds 1 to 16 bytes: 100000 plain bytes, a multiple of 16, give 100016,
			// and 112345 give 112352.
			assertEquals(plain.length / 16 * 16 + 16, sealed.length);
			// Comparing a prefix as long as the plaintext shows the bytes were changed, not only
			// the file renamed.
			assertFalse(Arrays.equals(Arrays.copyOf(sealed, plain.length), plain));
		}

		// After the run ends the files must be decrypted back: each must match its golden copy
		// byte for byte, and the count rules out any leftover .aes file.
		assertEquals(222, host.runToEnd(120000));
		for (File golden : new File(GOLDEN).listFiles())
			assertArrayEquals(Files.readAllBytes(golden.toPath()), Files.readAllBytes(new File(MEDIA, golden.getName()).toPath()));
		assertEquals(photos + clips, new File(MEDIA).list().length);
		return new String(Files.readAllBytes(results.toPath()));
	}

	@Test
	public void harnessEncryptsAndDecryptsInBatches() throws Exception {
		String xml = runHarness(0, 4, 3);
		assertTrue(xml, xml.contains("<name>Encrypt</name>"));
	}

	@Test
	public void harnessModeOneScoresWithFileIo() throws Exception {
		String xml = runHarness(1, 1, 1);
		assertTrue(xml, xml.contains("<name>Encrypt Personal Content</name>"));
	}

	@Test
	public void byHandEncryptsExactlyTheTappedFiles() throws Exception {
		makeMedia(2, 2);
		// A run that stopped half way left an encrypted file: the screen restores the golden copy.
		new File(MEDIA, "photo1.jpg").renameTo(new File(MEDIA, "photo1.jpg.aes"));
		final ActivityHost host = new ActivityHost();
		final Activity screen = startByHand(host, 4);
		GridView grid = (GridView) screen.findViewById(R.id.SlideShowImageGrid);
		// Select all then select none clears the selection, so only the two taps below choose
		// files.
		screen.findViewById(R.id.select_all_button).performClick();
		screen.findViewById(R.id.select_none_button).performClick();
		// The files sort as clip0.mp4, clip1.mp3, photo0.jpg, photo1.jpg.
		((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
		((ViewGroup) grid.getChildAt(3)).getChildAt(0).performClick();
		screen.findViewById(R.id.continue_button).performClick();

		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Done when the screen is on top again, the second tapped file is encrypted and
				// the progress bar is gone.
				return host.top() == screen && new File(MEDIA, "photo1.jpg.aes").exists()
						&& screen.findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE;
			}
		}, 30000));
		String[] names = new File(MEDIA).list();
		Arrays.sort(names);
		// Only the tapped files, clip1.mp3 and photo1.jpg, end up encrypted; the other two stay
		// plain.
		assertArrayEquals(new String[] { "clip0.mp4", "clip1.mp3.aes", "photo0.jpg", "photo1.jpg.aes" }, names);
	}

	/** Starts the screen by hand and waits until its count thumbnails are drawn. */
	private static Activity startByHand(final ActivityHost host, final int count) throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), EncryptMediaScreen.class));
		final Activity screen = host.top();
		final GridView grid = (GridView) screen.findViewById(R.id.SlideShowImageGrid);
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Thumbnails count as loaded once the grid has count children and the progress bar
				// is no longer visible.
				return grid.getChildCount() == count && screen.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE;
			}
		}, 30000));
		return screen;
	}

	/** Presses select all and continue, and waits until the batch is over and the screen is back. */
	private static void runAll(final ActivityHost host, final Activity screen, final File doneWhen) throws Exception {
		screen.findViewById(R.id.select_all_button).performClick();
		screen.findViewById(R.id.continue_button).performClick();
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// doneWhen is a file the batch creates; it must exist, the screen must be on top
				// again, and the progress bar must be gone.
				return host.top() == screen && doneWhen.exists()
						&& screen.findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE;
			}
		}, 60000));
	}

	@Test
	public void byHandRoundTripKeepsWhatFailsToDecrypt() throws Exception {
		makeMedia(2, 0);
		// notes.txt goes into both folders, so the screen lists it with the photos and its golden
		// copy can be compared.
		for (String folder : new String[] { GOLDEN, MEDIA })
			Files.write(new File(folder, "notes.txt").toPath(), "not a photo".getBytes());
		ActivityHost host = new ActivityHost();
		Activity screen = startByHand(host, 3);
		runAll(host, screen, new File(MEDIA, "photo1.jpg.aes"));
		// Three files, all .aes: notes.txt is encrypted like the photos.
		assertTrue(allEncrypted(3).getAsBoolean());
		// After an encryption the continue button reads R.string.decrypt, so the next press
		// decrypts.
		assertEquals(screen.getString(R.string.decrypt), ((Button) screen.findViewById(R.id.continue_button)).getText().toString());

		File cut = new File(MEDIA, "photo1.jpg.aes");
		// Cutting the file to 20 bytes, not a whole number of 16-byte blocks, makes it fail to
		// decrypt; the other files must still come back and the cut file must stay.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), 20));
		runAll(host, screen, new File(MEDIA, "photo0.jpg"));
		for (String name : new String[] { "photo0.jpg", "notes.txt" })
			assertArrayEquals(Files.readAllBytes(new File(GOLDEN, name).toPath()), Files.readAllBytes(new File(MEDIA, name).toPath()));
		assertTrue(cut.exists());
	}

	/**
	 * Presses select all and continue, presses Back once the batch has made the given file, and checks that
	 * the screen is back after five seconds more.
	 */
	private static void backOnceMade(final ActivityHost host, Activity screen, final File file) throws Exception {
		screen.findViewById(R.id.select_all_button).performClick();
		screen.findViewById(R.id.continue_button).performClick();
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return file.exists();
			}
		}, 30000));
		// Back goes to whatever activity is on top at that moment.
		host.top().onBackPressed();
		// A supplier that is never true makes runUntil run the host for the whole limit, the five
		// seconds of the method's contract.
		host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return false;
			}
		}, 5000);
		assertTrue(host.top() == screen);
	}

	@Test
	public void backDuringEncryptionKeepsEveryOriginal() throws Exception {
		makeMedia(3, 0);
		final ActivityHost host = new ActivityHost();
		final Activity screen = startByHand(host, 3);
		backOnceMade(host, screen, new File(MEDIA, "photo0.jpg.aes"));
		// Back during encryption leaves every original photo in place and stops before the third
		// one is encrypted.
		for (int i = 0; i < 3; i++)
			assertTrue(new File(MEDIA, "photo" + i + ".jpg").exists());
		assertFalse(new File(MEDIA, "photo2.jpg.aes").exists());
	}

	@Test
	public void backDuringDecryptionKeepsTheFilesNotYetDone() throws Exception {
		makeMedia(3, 0);
		final ActivityHost host = new ActivityHost();
		final Activity screen = startByHand(host, 3);
		// All three photos are encrypted first; the next batch then decrypts, and Back once
		// photo0.jpg reappears must leave photo2.jpg.aes undecrypted.
		runAll(host, screen, new File(MEDIA, "photo2.jpg.aes"));
		backOnceMade(host, screen, new File(MEDIA, "photo0.jpg"));
		assertTrue(new File(MEDIA, "photo2.jpg.aes").exists());
	}

	@Test
	public void crashHandlerWritesTheLogBeforeHandingOn() {
		new File(BenchmarkUtils.getPeldeVikRootDir()).mkdirs();
		// The previous default handler is restored in finally, so the handler installed here does
		// not outlive this test.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		new BenchmarkUtils().configureUncaughtExceptionHandler();
		try {
			// Calls the installed handler directly on this thread; it must write log.txt in the
			// root folder before handing the exception on.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("test"));
		} catch (RuntimeException e) {
			// The handler it hands on to may be none here.
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertTrue(new File(BenchmarkUtils.getPeldeVikRootDir(), "log.txt").exists());
	}

	@Test
	public void compareCollateralsMatchesNamesOnly() throws Exception {
		File a = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a");
		File b = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b");
		// Two missing folders compare equal; a folder that exists against a missing one does not.
		assertTrue(FileUtils.compareCollaterals(a.getPath(), b.getPath()));
		a.mkdirs();
		assertFalse(FileUtils.compareCollaterals(a.getPath(), b.getPath()));
		b.mkdirs();
		Files.write(new File(a, "x.jpg").toPath(), new byte[] { 1 });
		Files.write(new File(b, "x.jpg").toPath(), new byte[] { 2, 3 });
		// x.jpg differs in content yet matches, since only names are compared; the extra y.jpg.aes
		// in a then breaks the match.
		assertTrue(FileUtils.compareCollaterals(a.getPath(), b.getPath()));
		Files.write(new File(a, "y.jpg.aes").toPath(), new byte[] { 1 });
		assertFalse(FileUtils.compareCollaterals(a.getPath(), b.getPath()));
	}
}
