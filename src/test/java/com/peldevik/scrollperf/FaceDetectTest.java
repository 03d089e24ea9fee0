/*
 * Robolectric tests of ImageSelectPage with FaceDetector shadowed by DetectorSpy, so each test
 * sees which bitmaps reached detection and in what order. makePhotos writes seven JPEGs whose
 * widths run from 100 to 160 in steps of 10, so the recorded widths name the photos. The tests run
 * the page by the harness and by tapping grid cells, then compare DetectorSpy.widths with the
 * photos expected.
 */
package com.peldevik.scrollperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldevik.scrollperf.facedetect.ImageSelectPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ActivityHost;

/** Detect Faces to Organize Photos, by the harness and by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FaceDetectTest.DetectorSpy.class })
public class FaceDetectTest {
	/** Notes the width of each bitmap handed to the host's FaceDetector, whose answer it keeps. */
	@Implements(FaceDetector.class)
	public static class DetectorSpy {
		/**
		 * Static, so the test can read what the page's detector calls recorded; makePhotos clears
		 * it at the start of each test.
		 */
		static List<Integer> widths = new ArrayList<Integer>();
		@RealObject
		FaceDetector real;

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
			// Records the width, then calls the real findFaces through the reflector, so the face
			// count the page gets is unchanged.
			widths.add(bitmap.getWidth());
			return reflector(Detector.class, real).findFaces(bitmap, faces);
		}

		@ForType(FaceDetector.class)
		interface Detector {
			@Direct
			int findFaces(Bitmap bitmap, FaceDetector.Face[] faces);
		}
	}

	/** The seven photos the harness lays out, photo i 100 + 10 i pixels wide. */
	private static void makePhotos() throws Exception {
		DetectorSpy.widths.clear();
		for (int i = 0; i < 7; i++) {
			File f = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.peldevik/"
					+ new String[] { "PeldeVik/content/faces/couplemountain.jpg", "PeldeVik/content/faces/daddaughter.jpg",
							"PeldeVik/content/faces/dolphins.jpg", "PeldeVik/content/faces/familyincar.jpg",
							"PeldeVik/content/faces/familyonbeach.jpg", "PeldeVik/content/faces/ladyforeground.jpg",
							"PeldeVik/content/faces/tower.jpg" }[i]);
			f.getParentFile().mkdirs();
			// Only the width varies between photos: couplemountain.jpg is 100 wide and tower.jpg
			// 160.
			Bitmap b = Bitmap.createBitmap(100 + 10 * i, 80, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.rgb(200, 160, 120));
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
	}

	@Test
	public void harnessDetectsInEveryPhoto() throws Exception {
		makePhotos();
		File results = new File(RuntimeEnvironment.getApplication().getCacheDir(), "FaceDetect.xml");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectPage.class);
		intent.putExtra("RESULTS_FILE", results.getPath());
		// The text results path is the results path with .xml swapped for .txt.
		intent.putExtra("WKLD_RESULTS", results.getPath().replace(".xml", ".txt"));
		intent.putExtra("RUN_BY_HARNESS", true);
		ActivityHost host = new ActivityHost();
		host.start(intent);
		assertEquals(222, host.runToEnd(120000));
		// Every photo reaches the detector exactly once, in the order of the list above.
		assertEquals(Arrays.asList(100, 110, 120, 130, 140, 150, 160), DetectorSpy.widths);
		String xml = new String(Files.readAllBytes(results.toPath()));
		assertTrue(xml, xml.contains("<name>Detect Faces to Organize Photos</name>"));
	}

	@Test
	public void byHandDetectsInTheTappedPhotosOnly() throws Exception {
		makePhotos();
		final ActivityHost host = new ActivityHost();
		host.start(new Intent(RuntimeEnvironment.getApplication(), ImageSelectPage.class));
		final Activity page = host.top();
		final GridView grid = (GridView) page.findViewById(R.id.faceDetectImageGrid);
		// All seven grid cells must exist before any cell is tapped.
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return grid.getChildCount() == 7;
			}
		}, 30000));
		((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
		((ViewGroup) grid.getChildAt(4)).getChildAt(0).performClick();
		// The taps on cells 1 and 4 select daddaughter.jpg (110 wide) and familyonbeach.jpg (140
		// wide).
		page.findViewById(R.id.detect_button).performClick();

		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// The detection counts as done once an AlertDialog is showing.
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		}, 30000));
		// Only the two tapped photos reached the detector, in grid order.
		assertEquals(Arrays.asList(110, 140), DetectorSpy.widths);
		// The positive button closes the dialog, after which the page must finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runToEnd(10000);
		assertTrue(host.finished());
	}

	@Test
	public void aPhotoThatDoesNotDecodeEndsTheRunWithoutACrash() throws Exception {
		makePhotos();
		// dolphins.jpg, photo 2, is overwritten with text, so it no longer decodes as an image.
		Files.write(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.peldevik/PeldeVik/content/faces/dolphins.jpg").toPath(), "not a photo".getBytes());
		final ActivityHost host = new ActivityHost();
		host.start(new Intent(RuntimeEnvironment.getApplication(), ImageSelectPage.class));
		final Activity page = host.top();
		final GridView grid = (GridView) page.findViewById(R.id.faceDetectImageGrid);
		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Also waits until cell 6 has its thumbnail, so every cell has loaded before
				// select all is pressed.
				return grid.getChildCount() == 7
						&& ((ImageView) ((ViewGroup) grid.getChildAt(6)).getChildAt(0)).getDrawable() != null;
			}
		}, 30000));
		page.findViewById(R.id.select_all_button).performClick();
		page.findViewById(R.id.detect_button).performClick();

		assertTrue(host.runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		}, 30000));
		// Detection ran on photos 0 and 1 and stopped at the undecodable photo 2, and the run
		// ended in a dialog rather than a crash.
		assertEquals(Arrays.asList(100, 110), DetectorSpy.widths);
	}
}
