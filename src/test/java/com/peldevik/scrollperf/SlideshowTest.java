/*
 * Drives the slideshow workload through ActivityHost in two ways and checks the MP4 it writes.
 * Both tests first build the album and a 12-second AAC clip with the external ffmpeg tool. The
 * harness run starts FirstScreen with RUN_BY_HARNESS and expects a result code and an XML score.
 * The manual run first breaks one photo, then selects every thumbnail and continues to
 * ImageEffects. It pauses and resumes that screen, then expects exactly one end dialog before a
 * MANUAL_RUN result. In both runs, ShadowMediaProbe or ffprobe reads the video's size, audio and
 * duration.
 */
package com.peldevik.scrollperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.GridView;

import com.peldevik.scrollperf.slideshow.FirstScreen;
import com.peldevik.scrollperf.slideshow.ImageEffects;
import com.peldevik.scrollperf.util.BenchmarkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.ActivityHost;
import standin.ShadowMediaProbe;

/** Create Slideshow, by the harness and by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowMediaProbe.class })
public class SlideshowTest {
	/** The album and a 12 s AAC clip, as the harness lays them out. */
	private static void makeCollateral() throws Exception {
		PhotoEffectsTest.makeAlbum();
		String clip = BenchmarkUtils.getPeldeVikRootDir() + "content/slideshow_audio.mp4";
		// ffmpeg's lavfi source writes a 440 Hz sine lasting 12 seconds. That is longer than
		// either requested clip time of 10 or 3 seconds. A nonzero exit fails the test at once.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"sine=frequency=440:duration=12", "-c:a", "aac", clip).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
	}

	private static String ffprobe(String entries, String file) throws Exception {
		// csv=p=0 prints bare comma-separated values for each stream. Standard output is read to
		// the end before waitFor, so a full pipe cannot block the process.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	@Test
	public void harnessMakesTheCheckedVideo() throws Exception {
		makeCollateral();
		File results = new File(BenchmarkUtils.getPeldeVikRootDir(), "Slideshow.xml");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstScreen.class);
		intent.putExtra("RESULTS_FILE", results.getPath());
		intent.putExtra("RUN_BY_HARNESS", true);
		intent.putExtra("TARGET_FPS", 2);
		intent.putExtra("CLIP_TIME_IN_SECONDS", 10);
		ActivityHost host = new ActivityHost();
		host.start(intent);
		// The run gets up to 240 seconds of real time to finish every activity, and the result
		// code handed to the harness must be 222.
		assertEquals(222, host.runToEnd(240000));

		String xml = new String(Files.readAllBytes(results.toPath()));
		// The score must be a whole number of digits, with no sign or decimal point.
		assertTrue(xml, xml.matches("(?s).*<name>Create Slideshow</name>\\s*<score>[0-9]+</score>.*"));
		String video = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/XPRTSlideShow.mp4";
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(video);
		assertEquals("1280", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		assertEquals("720", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		assertEquals("yes", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
		// 20 frames at 2 a second: six effect frames, the collage's, then the rotation's.
		double seconds = Double.parseDouble(ffprobe("stream=duration", video).split("\n")[0]);
		// 9.4 seconds leaves 0.6 seconds of slack below the 10 seconds that 20 frames at 2 a
		// second would give. Only the first stream's duration is read.
		assertTrue("video of " + seconds + " s", seconds > 9.4);
		assertTrue(ImageEffects.imageConversionTime > 0);
	}

	@Test
	public void byHandEndsWithTheDialog() throws Exception {
		makeCollateral();
		// One photo of the album does not decode: it gets no thumbnail and gives no frame.
		Files.write(new File(BenchmarkUtils.getPeldeVikRootDir() + "content/Album/album02.jpg").toPath(), "not a photo".getBytes());
		final ActivityHost host = new ActivityHost();
		host.start(new Intent(RuntimeEnvironment.getApplication(), FirstScreen.class)
				.putExtra("RESULTS_FILE", BenchmarkUtils.getPeldeVikRootDir() + "Slideshow.xml")
				.putExtra("TARGET_FPS", 1).putExtra("CLIP_TIME_IN_SECONDS", 3));
		final Activity screen = host.top();
		final GridView grid = (GridView) screen.findViewById(R.id.SlideShowImageGrid);
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Thumbnails count as loaded once the grid has children and the progress bar is no
				// longer visible.
				return grid.getChildCount() > 0 && screen.findViewById(R.id.progressBar1).getVisibility() != android.view.View.VISIBLE;
			}
		}, 30000));
		screen.findViewById(R.id.select_all_button).performClick();
		host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// This waits for index 19, the twentieth thumbnail. The wait's outcome is not
				// asserted, so a timeout here only delays the test.
				return FirstScreen.thumbnailSelected[19];
			}
		}, 5000);
		screen.findViewById(R.id.continue_button).performClick();
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return host.top() instanceof ImageEffects;
			}
		}, 10000));
		// The screen goes off and on again while the frames are made.
		new Instrumentation().callActivityOnPause(host.top());
		new Instrumentation().callActivityOnResume(host.top());
		// Waits up to two minutes for the end dialog to appear.
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		}, 120000));
		// A supplier that is always false makes runUntil tick for the full 3 seconds. That gives a
		// second end dialog, such as one caused by the pause and resume, time to show.
		host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return false;
			}
		}, 3000);
		// Every shown dialog that is not a ProgressDialog counts as an end dialog, and exactly one
		// must appear.
		int ends = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			ends += dialog instanceof ProgressDialog ? 0 : 1;
		assertEquals(1, ends);
		String video = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/XPRTSlideShow.mp4";
		// ffprobe's first stream line is compared as width,height.
		assertEquals("1280,720", ffprobe("stream=width,height", video).split("\n")[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing the positive button lets the activities finish with MANUAL_RUN as the harness's
		// result.
		assertEquals(ImageEffects.MANUAL_RUN, host.runToEnd(10000));
	}
}
