/*
 * Drives one benchmark of photo effects or collages: it lists the .jpg files in an album folder,
 * checks their names against a required list, decodes scaled thumbnails into a grid and, when run
 * by a harness, scripts a timed series of selections and button clicks before starting
 * ImageEffects on a batch of 5 photos (4 for a collage). Batching state lives in static fields
 * (startIndex, totalTime, effectIndex, formatIndex, resultsFile), so each new instance of this
 * activity continues where the last one stopped and adds the incoming totalTime extra. Once
 * startIndex passes the last full batch, onCreate checks the output folder, writes the text and
 * XML results and resets the batching state.
 */
package com.peldevik.scrollperf.imagingeffects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peldevik.scrollperf.R;
import com.peldevik.scrollperf.diskcache.DiskLruImageCache;
import com.peldevik.scrollperf.util.BenchmarkUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Lint's NewApi check is silenced for the whole class; setMyAlpha checks the SDK level itself
 * before its newer call.
 */
@SuppressLint("NewApi")
public class FirstScreen extends Activity {

	private Button sepiaBtn, vintageBtn, grayscaleBtn, sharpenBtn;
	/**
	 * Effect name sent to ImageEffects; it starts as the EFFECT extra or AlbumEffect, then
	 * pickEffectAndFormat sets it to collage or the next entry of effects before each batch.
	 */
	private String effect;
	/**
	 * Sent as SAVE_FORMAT; each batch replaces it with the result of getNextSaveFormatForCollage
	 * or getNextSaveFormatForEffects.
	 */
	private String formatSelected = "JPEG";
	private ProgressBar bar = null;
	// Folder holding the source images
	private String imageFolderName = BenchmarkUtils.getPeldeVikRootDir()
			+ "content/Album";
	/**
	 * Number of selected thumbnails, recounted in startImageProcessingForResult and sent as
	 * IMG_COUNT.
	 */
	public int imgCount = 0;

	private String TAG = "ImageEffects";
	private GridView myGridView = null;
	private ImageAdapter myImageAdapter = null;
	private File imageFolder;
	private Bitmap[] thumbnails;
	/**
	 * When true, thumbnail loading ends by scripting the selection, and the failure dialogs finish
	 * without setting RESULT_CANCELED.
	 */
	public boolean runByHarness = true;
	/**
	 * Album files in listing order; static so the adapter, the thumbnail task and
	 * verifyOutputDirectory share it, and displayResults nulls it.
	 */
	public static File[] fileList;
	/**
	 * One selection flag per entry of fileList; clicks, the select buttons and the scripted
	 * SelectImages steps write it, and startImageProcessingForResult counts it.
	 */
	public static boolean[] thumbnailSelected;
	/**
	 * Files whose effect output is shown instead of the original; the thumbnail task reads it for
	 * effect runs and displayResults clears it.
	 */
	public static Set<File> filesProcessed = new HashSet<File>();
	/**
	 * Static batching state outlives each activity instance: isCollage picks a batch of 4 instead
	 * of PHOTOS_PER_CYCLE, startIndex is the first photo of the next batch, totalTime sums the
	 * totalTime extras in milliseconds, and effectIndex and formatIndex rotate effects and formats
	 * across batches.
	 */
	static boolean isCollage = false;
	static int startIndex = 0;
	static double totalTime = 0;
	static int effectIndex = 0;
	static int formatIndex = 0;
	/**
	 * Read from the intent only while null, so the first launch fixes the path for every later
	 * batch until displayResults clears it.
	 */
	private static String resultsFile = null;
	/**
	 * Pixel height of one grid row, set from the last decoded thumbnail plus 40; zero means
	 * nothing was decoded yet, which makes the task decode files instead of using cached bitmaps.
	 */
	static int rowHeight = 0;
	final int PHOTOS_PER_CYCLE = 5;
	/**
	 * Read from the timePerPhoto extra and passed unchanged to the next ImageEffects launch.
	 */
	double timePerPhoto = 0;

	/**
	 * Alpha on the 0 to 255 scale: selected thumbnails are fully opaque, unselected ones are
	 * dimmed to 120.
	 */
	private final int UNSELECTED_ALPHA = 120;
	private final int SELECTED_ALPHA = 255;

	// Graph
	public static XYMultipleSeriesDataset mDataset = null;
	/**
	 * Chart objects kept static across batches; onCreate builds the dataset and renderer only when
	 * null, and displayResults nulls all four.
	 */
	public static XYMultipleSeriesRenderer mRenderer = null;
	public static XYSeries mCurrentSeries = null;
	public static XYSeriesRenderer mCurrentRenderer = null;

	/**
	 * Uses ImageView.setAlpha(int) below Jelly Bean and setImageAlpha from Jelly Bean on; both
	 * take 0 to 255.
	 */
	void setMyAlpha(ImageView v, int alphaVal) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setAlpha(alphaVal);
		} else {
			v.setImageAlpha(alphaVal);
		}
	}

	private Button continueButton;
	private Button selectAllButton, selectNoneButton;

	/**
	 * View holder kept in a cell's tag, so getView skips findViewById when a cell is reused.
	 */
	class GridCellView {
		ImageView view;
		int id;
	}

	/**
	 * onCreate overwrites this with the name check; false stops onCreate at the dialog and makes
	 * onResume return before touching the buttons, which are then still null.
	 */
	private boolean imageFolderPresent = true;
	/**
	 * Names cycled by getNextEffect; pickEffectAndFormat maps each one to a button, so a new name
	 * needs a matching branch there.
	 */
	String[] effects = { "sepia_ndk", "sepia_with_vignette_with_sharpen_ndk",
			"sharpen_with_vignette_ndk", "grayscale_with_vignette_with_sharpen_ndk" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_effects_first_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		System.out.println("firstscreen oncreate");

		new BenchmarkUtils().configureUncaughtExceptionHandler();

		// get the intent used to launch this activity
		Intent paramIntent = getIntent();
		// The IMAGE_FOLDER extra replaces the field's initial value; without it the same album
		// path is used.
		imageFolderName = paramIntent.getStringExtra("IMAGE_FOLDER");
		if (imageFolderName == null) {
			imageFolderName = BenchmarkUtils.getPeldeVikRootDir()
					+ "content/Album";
		}

		if (resultsFile == null) {
			resultsFile = paramIntent.getStringExtra("RESULTS_FILE");
			if (resultsFile == null) {
				resultsFile = BenchmarkUtils.getPeldeVikRootDir()
						+ "Album_Results.xml";
			}
		}

		TAG = paramIntent.getStringExtra("TAG");
		if (TAG == null) {
			TAG = "ImageEffects";
		}

		runByHarness = paramIntent.getBooleanExtra("RUN_BY_HARNESS", true);

		// An EFFECT extra of collage, in any letter case, switches to collage batches; isCollage
		// is static and only displayResults clears it.
		if (paramIntent.hasExtra("EFFECT")) {
			effect = paramIntent.getStringExtra("EFFECT");
			if (effect != null && effect.equalsIgnoreCase("collage")) {
				isCollage = true;
			}
		} else {
			effect = "AlbumEffect";
		}

		// find the dir to read the files from
		imageFolder = new File(imageFolderName);
		// fileList keeps the order listFiles returns and holds only names ending in lowercase
		// .jpg; the sorted copies below serve only the name check, so this order decides which
		// photos form each batch.
		if (imageFolder.isDirectory()) {
			// list only the jpg files
			fileList = imageFolder.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.toString().endsWith(".jpg");
				}
			});
		} else {
			Log.e(TAG, "Folder " + imageFolderName
					+ " does not have any files");
			imageFolderPresent = false;
			// An empty list keeps the array code below working and makes the name check fail
			// unless the required list is empty as well.
			fileList = new File[0];
		}

		// check that the files in the folder match the required files
		String[] expectedFiles = getResources().getStringArray(
				R.array.album_file_list);

		// Both lists are rebuilt as bare names and sorted, so the check ignores folder and order:
		// it passes only when the folder holds exactly the required .jpg names, none missing and
		// none extra.
		File[] requiredFileList = new File[expectedFiles.length];
		for (int i = 0; i < expectedFiles.length; i++) {
			requiredFileList[i] = new File(expectedFiles[i]);
		}
		Arrays.sort(requiredFileList, new Comparator<File>() {
			// Comparator interface requires defining compare method.
			public int compare(File f1, File f2) {
				return String.valueOf(f1.getName()).compareTo(f2.getName());
			}
		});
		File[] deviceFileList = new File[fileList.length];
		for (int i = 0; i < deviceFileList.length; i++) {
			deviceFileList[i] = new File(fileList[i].getName());
		}
		Arrays.sort(deviceFileList, new Comparator<File>() {
			// Comparator interface requires defining compare method.
			public int compare(File f1, File f2) {
				return String.valueOf(f1.getName()).compareTo(f2.getName());
			}
		});

		imageFolderPresent = Arrays.equals(deviceFileList, requiredFileList);

		// Both arrays match the listing in length; each thumbnail slot stays null until the task
		// decodes it.
		thumbnails = new Bitmap[fileList.length];
		thumbnailSelected = new boolean[fileList.length];

		// Built once per run; XYMultipleSeriesRenderer(10) is given 10 scales, and pan and zoom
		// are turned off.
		if (mDataset == null) {
			mDataset = new XYMultipleSeriesDataset();
			mRenderer = new XYMultipleSeriesRenderer(10);
			mRenderer.setPanEnabled(false, false);
			mRenderer.setZoomEnabled(false, false);
		}

		// see if the required files are present
		if (!imageFolderPresent) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(
							"Could not find files necessary to proceed. Please check installation.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Outside a harness the caller gets RESULT_CANCELED; under a
									// harness finish runs with the result left as it was.
									if (!runByHarness)
										setResult(Activity.RESULT_CANCELED);
									finish();
								}
							}).show();

		} else {
			continueButton = (Button) findViewById(R.id.continue_button);
			selectAllButton = (Button) findViewById(R.id.select_all_button);
			selectNoneButton = (Button) findViewById(R.id.select_none_button);

			if (isCollage)
				continueButton.setText(getString(R.string.create_collage));

			myGridView = (GridView) findViewById(R.id.SlideShowImageGrid);
			myImageAdapter = new ImageAdapter();
			myGridView.setAdapter(myImageAdapter);
			bar = (ProgressBar) findViewById(R.id.progressBar1);

			selectNoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// deselect all items
					for (int i = 0; i < fileList.length; i++) {
						thumbnailSelected[i] = false;
					}
					myImageAdapter.notifyDataSetChanged();
				}
			});

			selectAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// select all items
					for (int i = 0; i < fileList.length; i++) {
						thumbnailSelected[i] = true;
					}
					myImageAdapter.notifyDataSetChanged();
				}
			});


			sepiaBtn = (Button) findViewById(R.id.sepia_button);
			sharpenBtn = (Button) findViewById(R.id.sharpen_button);
			vintageBtn = (Button) findViewById(R.id.vintage_button);
			grayscaleBtn = (Button) findViewById(R.id.grayscale_button);
			Button[] btns = { sepiaBtn, sharpenBtn, vintageBtn, grayscaleBtn };
			for (Button btn : btns) {
				// A click only sets the highlight background; the scripted run reaches these
				// listeners through performClick.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// set the highlight for the image effect selected
						v.setBackgroundResource(R.drawable.button_style);
					}
				});
			}

			Intent data = getIntent();
			// This launch's totalTime extra is added to the static sum before deciding whether a
			// batch remains. With 20 photos, collage batches start at 0, 4, 8, 12 and 16; at
			// startIndex 20 the test 20 <= 16 fails and results are written.
			if (isCollage) {
				double collageTime = data.getDoubleExtra("totalTime", 0);
				timePerPhoto = data.getDoubleExtra("timePerPhoto", 0);
				totalTime += collageTime;
				if (startIndex <= thumbnailSelected.length - 4) {
					new PopulateThumbnails().execute();
				} else {
					// An output count mismatch shows a dialog and skips writing results.
					if (!verifyOutputDirectory()) return;
				
					displayResults(data);
				}
			} else {
				// Effect batches take PHOTOS_PER_CYCLE photos: with 20 photos they start at 0, 5,
				// 10 and 15. With 22 photos startIndex 20 already exceeds 17, so photos after the
				// last full group of 5 are not batched.
				double albumTime = data.getDoubleExtra("totalTime", 0);
				timePerPhoto = data.getDoubleExtra("timePerPhoto", 0);
				totalTime += albumTime;
				if (startIndex <= thumbnailSelected.length - PHOTOS_PER_CYCLE) {
					new PopulateThumbnails().execute();
				}
				else {
					if (!verifyOutputDirectory()) return;

					displayResults(data);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes three files from the static totalTime, schedules a delayed finish, clears the
	 * batching state and finishes at once.
	 */
	private void displayResults(Intent data) {
		String xmlResults = "";
		Log.i(TAG, "Total Time in seconds = " + totalTime / 1000.0);
		Log.v("ImageEffects", "isCollage = " + isCollage);

		// Written as-is into the Other_ file; a missing extra appears there as the text null.
		String sResData = data.getStringExtra("RESULTS_EXTRA");

		String xmlFileName = resultsFile;

		// write the results to files on disk
		File logFile = new File(resultsFile.replace(".xml", ".txt"));
		try {
			// The text log takes the XML path with .xml replaced by .txt, so Album_Results.xml
			// gives Album_Results.txt; its one line reports the total in seconds.
			logFile.createNewFile();
			Writer fileWriter = new BufferedWriter(new FileWriter(logFile));
			fileWriter.write("Image Conversion  , " + totalTime / 1000.0 + " ,  seconds\n");
			fileWriter.flush();
			fileWriter.close();

			if (isCollage)
				xmlResults += "<test>\n" + "\t<name>Create Photo Collages</name>\n" + "\t<score>" + totalTime / 1000.0 + "</score>\n" + "\t<units>seconds</units>\n" + "</test>";
			else {
				xmlResults += "<test>\n" + "\t<name>Apply Photo Effects</name>\n" + "\t<score>" + totalTime / 1000.0 + "</score>\n" + "\t<units>seconds</units>\n" + "</test>";
			}

			// The same file name with an "Other_" prefix is placed in the root dir, e.g.
			// ".../Album_Results.xml" becomes root + "Other_Album_Results.xml", so a results file
			// in the root dir keeps its own name.
			String resultFileOther = BenchmarkUtils.getPeldeVikRootDir() + "Other_" + resultsFile.substring(resultsFile.lastIndexOf("/") + 1);
			File otherLogFile = new File(resultFileOther);
			otherLogFile.createNewFile();
			Writer otherWriter = new BufferedWriter(new FileWriter(otherLogFile));
			otherWriter.write("Total Image Conversion time " + totalTime / 1000.0 + " seconds\n");
			otherWriter.write("Other msmts "+sResData+"\n");
			otherWriter.flush();
			otherWriter.close();

			File xmlFile = new File(xmlFileName);
			// Deleting first means the appending writer leaves only this run's single test element
			// in the file.
			if (xmlFile.exists()) xmlFile.delete();
			Writer xmlWriter = new BufferedWriter(new FileWriter(xmlFile, true));
			xmlWriter.write(xmlResults);
			xmlWriter.flush();
			xmlWriter.close();
		} catch (IOException e) {
			// A write failure is only printed; the reset and finish below still run.
			e.printStackTrace();
		}

		// This runnable sets result code 222 and calls finish again 2000 ms later, after the
		// RESULT_OK and finish at the end of this method.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				final int XPRT_RES_OK = 222;
				FirstScreen.this.setResult(XPRT_RES_OK);
				FirstScreen.this.finish();
			}
		}, 2000);

		// Reset class members, to start over.
		isCollage = false;
		// Clearing totalTime and startIndex makes the next onCreate start a new run at photo 0,
		// and clearing resultsFile makes it read RESULTS_FILE again.
		totalTime = 0;
		startIndex = 0;
		thumbnailSelected = null;
		fileList = null;
		resultsFile = null;
		effectIndex = 0;
		formatIndex = 0;
		mDataset = null;
		mRenderer = null;
		mCurrentRenderer = null;
		mCurrentSeries = null;
		filesProcessed.clear();

		new BenchmarkUtils().dumpLogcatAndClear(true);

		this.setResult(RESULT_OK);
		finish();
	}

	/**
	 * Query the output directory to make sure the correct number of files exists
	 */
	public boolean verifyOutputDirectory() {
		// Make sure the number of files in the output directory matches the number we expected
		File output = null;
		boolean result = true;
		if (isCollage) {
			output = new File(BenchmarkUtils.getPeldeVikRootDir() + "output/Collage");
		} else {
			output = new File(BenchmarkUtils.getPeldeVikRootDir() + "output/ImageEffects");
		}

		// A missing output folder is not counted, so the check passes.
		if (output.isDirectory()) {
			File[] opfiles = output.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".jpg") || filename.endsWith(".JPG") || filename.endsWith(".webp") || filename.endsWith(".WEBP");
				}
			});
			// Each collage uses 4 photos, so 20 inputs expect 5 outputs, while effect runs expect
			// one output per input. Only names ending in .jpg, .JPG, .webp or .WEBP are counted.
			int expectedCount;
			if (isCollage)
				expectedCount = fileList.length / 4;
			else
				expectedCount = fileList.length;
			if (expectedCount != opfiles.length) {
				System.out.println("Should have found " + expectedCount + " files. Something went wrong!");
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Should have found " + expectedCount + " files. Something went wrong!")
                        .setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										if (!runByHarness)
											setResult(Activity.RESULT_CANCELED);
										finish();
									}
								}).show();
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// methods to free the memory allocated for the bitmaps
		if (fileList != null) {
			// Dropping the references lets the bitmaps go to the System.gc request that follows.
			if (thumbnails != null) {
				for (int i = 0; i < fileList.length; i++) {
					if (thumbnails[i] != null) {
						thumbnails[i] = null;
					}
				}
			}
		}
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!imageFolderPresent)
			return;

		// This restores the effect icons and labels on all four buttons, which showFormatChoices
		// replaces with the JPEG and WEBP choices.
		Drawable dr = getResources().getDrawable(R.drawable.sepia);
		dr.setBounds(0, 0, 100, 100);
		sepiaBtn.setBackgroundColor(Color.TRANSPARENT);
		sepiaBtn.setCompoundDrawables(null, dr, null, null);
		sepiaBtn.setText(getString(R.string.sepia));

		dr = getResources().getDrawable(R.drawable.vintage);
		dr.setBounds(0, 0, 100, 100);
		vintageBtn.setBackgroundColor(Color.TRANSPARENT);
		vintageBtn.setCompoundDrawables(null, dr, null, null);
		vintageBtn.setText(getString(R.string.vintage));

		dr = getResources().getDrawable(R.drawable.sharpen);
		dr.setBounds(0, 0, 100, 100);
		sharpenBtn.setBackgroundColor(Color.TRANSPARENT);
		sharpenBtn.setCompoundDrawables(null, dr, null, null);
		sharpenBtn.setText(getString(R.string.vignette)); 

		dr = getResources().getDrawable(R.drawable.grayscale);
		dr.setBounds(0, 0, 100, 100);
		grayscaleBtn.setBackgroundColor(Color.TRANSPARENT);
		grayscaleBtn.setCompoundDrawables(null, dr, null, null);
		grayscaleBtn.setText(getString(R.string.grayscale));
	}

	/**
	 * Counts the selected thumbnails, drops the thumbnails, starts ImageEffects with this batch's
	 * settings, advances the static startIndex and finishes this activity.
	 */
	public void startImageProcessingForResult(int startIndex,
			double nPrevTimePerPhoto) {
		Intent transformImages = new Intent();
		transformImages.setClass(FirstScreen.this, ImageEffects.class);
		imgCount = 0; // clear this value so you need to re-calculate the count of selected files
		for (int i = 0; i < thumbnailSelected.length; i++) {
			if (thumbnailSelected[i]) {
				imgCount++;
			}
		}
		// The next instance's selection steps count scrolled rows from zero again.
		rowsAlreadyScrolled = 0;
		// free up the thumbnails
		for (int i = 0; i < thumbnails.length; i++) {
			if (thumbnails[i] != null) {
				thumbnails[i] = null;
			}
		}
		System.out
				.println("Freeing up the thumbnails, applying effect for this batch :"
						+ effect);
		System.gc();

		// The parameter startIndex, not the static field, goes out as START_INDEX; the static
		// field moves on only after the launch.
		transformImages.putExtra("EFFECT", effect);
		transformImages.putExtra("SAVE_FORMAT", formatSelected);
		transformImages.putExtra("IMG_COUNT", imgCount);
		transformImages.putExtra("RESULTS_FILE", resultsFile);
		transformImages.putExtra("RUN_BY_HARNESS", runByHarness);
		transformImages.putExtra("TAG", TAG);
		transformImages.putExtra("START_INDEX", startIndex);
		transformImages.putExtra("timePerPhoto", nPrevTimePerPhoto);

		System.out.println("imageeffects started at " + new Date());

		// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to ImageEffects, so
		// what ImageEffects returns reaches the activity that started this one.
		transformImages
				.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(transformImages);

		System.out.println("imageeffects returned at " + new Date());
		// advance to the next batch, depending on whether it is collage or album
		if (isCollage)
			FirstScreen.startIndex += 4;
		else
			FirstScreen.startIndex += PHOTOS_PER_CYCLE;

		// Each batch therefore runs in a fresh FirstScreen instance, and only the static fields
		// carry progress.
		finish();
	}

	/**
	 * Returns effects[effectIndex] and advances, wrapping to 0 past the end; over eight effect
	 * batches the four names come up twice in order.
	 */
	private String getNextEffect() {
		if (effectIndex >= effects.length) {
			effectIndex = 0;
		}
		String nextEffect = effects[effectIndex];
		effectIndex++;
		return nextEffect;
	}

	/**
	 * Alternates JPEG and WEBP using the static formatIndex, which getNextSaveFormatForEffects
	 * also advances.
	 */
	private String getNextSaveFormatForCollage() {
		String[] formats = { "JPEG", "WEBP" };

		String nextFormat = formats[formatIndex % 2];
		formatIndex++;
		return nextFormat;
	}

	/**
	 * Cycles JPEG, JPEG, WEBP: formatIndex 0, 1 and 2 give JPEG, JPEG and WEBP, and 3 starts over
	 * with JPEG.
	 */
	private String getNextSaveFormatForEffects() {
		String[] formats = { "JPEG", "JPEG", "WEBP" };

		String nextFormat = formats[formatIndex % 3];
		formatIndex++;
		return nextFormat;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		System.out.println("onWindowFocusChanged");
	}

	/**
	 * Schedules one batch's script on the UI thread: after 1000 ms, handler steps clear the
	 * selection, select the batch photos one by one with scrolling, click the effect button,
	 * relabel buttons as format choices, click the format and start processing at 9000 ms. The
	 * range check applies only to collages.
	 */
	public void selectAndRun(int startIndex, double prevTimePerPhoto) {
		if (!isCollage || startIndex <= thumbnailSelected.length - 4) {
			int NUM_OF_PHOTOS = isCollage ? 4 : PHOTOS_PER_CYCLE;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			runOnUiThread(new Runnable() {
				public void run() {
					Handler h = new Handler();
					Runnable myRun = new Runnable() {
						public void run() {
							// select and deselect
							Handler hh = new Handler();
							List<Runnable> selectionSteps = new ArrayList<Runnable>();
							class ResetSelection implements Runnable {
								public void run() {
									for (int i = 0; i < thumbnailSelected.length; i++) {
										thumbnailSelected[i] = false;
									}
								}
							}
							// The reset is step 0, so the first photo is selected one delay later.
							selectionSteps.add(new ResetSelection());

							// Delay between selection steps
							int delaySelection = 400;
							for (int i = 0; i < NUM_OF_PHOTOS; i++) {
								// Each step sets imgCount flags from its own startIndex, which
								// hides the static one; the loop makes one step per photo with
								// imgCount 1.
								class SelectImages implements Runnable {
									int startIndex, imgCount;

									public SelectImages(int startIndex,
														int imgCount) {
										this.startIndex = startIndex;
										this.imgCount = imgCount;
									}

									public void run() {
										for (int i = this.startIndex; i < this.startIndex
												+ imgCount; i++) {
											thumbnailSelected[i] = true;
										}

										// if the picture to be selected is in
										// the next row, scroll down the
										// gridview
										// get the number of pictures in a row
										int photosPerRow = (int) (myGridView.getWidth() / (getResources().getDimension(R.dimen.grid_column_width) + 40));
										System.out.println(" myGridView.getWidth() " + myGridView.getWidth() + " grid column = " + getResources().getDimension(R.dimen.grid_column_width) + " photosPerRow = " + photosPerRow + " rowHeight = " + rowHeight + " myGridView.getHeight() " + myGridView.getHeight() );
										// Photos per row are the grid width over column width plus
										// 40, e.g. 1080 / (160 + 40) = 5. Scrolling happens only
										// when the photo's row bottom passes the grid height:
										// rowHeight 250, startIndex 12 gives row 2, bottom 750
										// against a 600 px grid, so numRows = 150 / 250 = 0, the
										// grid scrolls 250 px and rowsAlreadyScrolled becomes 1.
										if (rowHeight * ((startIndex/photosPerRow)+1) > myGridView
												.getHeight()) {
											// time to scroll;
											int numRows = ((rowHeight * ((startIndex/photosPerRow)+1)) - myGridView.getHeight())
													/ rowHeight;
											// Earlier scrolls are subtracted only when numRows + 1
											// is at least rowsAlreadyScrolled; a negative result
											// skips scrolling.
											if (numRows + 1 >= rowsAlreadyScrolled)
												numRows -= rowsAlreadyScrolled;
											if (numRows >= 0) {
												System.out.println("scrolling by " + rowHeight * (numRows + 1));
												myGridView.smoothScrollBy(rowHeight * (numRows + 1), 400);
												rowsAlreadyScrolled += numRows + 1;
											}
										}
										myImageAdapter.notifyDataSetChanged();
									}
								}

								selectionSteps.add(new SelectImages(startIndex + i, 1));
							}

							// pick the effect and the save format
							Runnable pickEffectAndFormat = new Runnable() {
								// Runs after every selection: collages always use effect collage
								// with the next alternating format, while effect runs advance both
								// rotations and click the matching button to highlight it.
								public void run() {
									if (isCollage) {
										formatSelected = getNextSaveFormatForCollage();
										effect = "collage";
									} else {
										formatSelected = getNextSaveFormatForEffects();
										effect = getNextEffect();
										Button btn = null;
										if (effect.equalsIgnoreCase("sepia_ndk")) {
											btn = sepiaBtn;
										} else if (effect
												.equalsIgnoreCase("sepia_with_vignette_with_sharpen_ndk")) {
											btn = vintageBtn;
										} else if (effect
												.equalsIgnoreCase("sharpen_with_vignette_ndk")) {
											btn = sharpenBtn;
										} else if (effect
												.equalsIgnoreCase("grayscale_with_vignette_with_sharpen_ndk")) {
											btn = grayscaleBtn;
										}
										btn.performClick();
									}
								}
							};
							Runnable showFormatChoices = new Runnable() {
								public void run() {
									System.out.println("showFormatPopup");
									// to clear out the previous options
									Button[] btns = { sepiaBtn, grayscaleBtn };
									// Only sepiaBtn and grayscaleBtn are blanked; sharpenBtn and
									// vintageBtn become the JPEG and WEBP choices, and onResume
									// restores all four labels.
									for (Button btn : btns) {
										btn.setCompoundDrawables(null, null,
												null, null);
										btn.setBackgroundResource(0);
										btn.setText("");
									}

									Drawable dr = getResources().getDrawable(
											R.drawable.jpeg_icon);
									dr.setBounds(0, 0, 100, 100);
									sharpenBtn.setBackgroundColor(Color.TRANSPARENT);
									sharpenBtn.setCompoundDrawables(null, dr,
											null, null);
									sharpenBtn.setText(getString(R.string.jpeg));

									dr = getResources().getDrawable(
											R.drawable.webp_icon);
									dr.setBounds(0, 0, 100, 100);
									vintageBtn.setBackgroundColor(Color.TRANSPARENT);
									vintageBtn.setCompoundDrawables(null, dr,
											null, null);
									vintageBtn.setText(getString(R.string.webp));
								}
							};
							Runnable pickFormat = new Runnable() {
								public void run() {
									System.out
											.println("select effect from popup");
									Button btn = null;
									if (formatSelected
											.equalsIgnoreCase("JPEG"))
										btn = sharpenBtn;
									else if (formatSelected
											.equalsIgnoreCase("WEBP"))
										btn = vintageBtn;
									btn.performClick();
								}
							};
							// Uses the startIndex and time captured by selectAndRun; the call
							// finishes this activity as well.
							Runnable startProcessing = new Runnable() {
								public void run() {
									startImageProcessingForResult(startIndex,
											prevTimePerPhoto);

									synchronized (this) {
										this.notify();
									}
								}
							};

							for (int i = 0; i < selectionSteps.size(); i++) {
								// Delays count from when myRun starts, and myRun itself runs 1000
								// ms after posting. The reset runs at 1000 ms and selection i runs
								// at 1000 + 400*(i+1). With five photos the last selection lands
								// at 3000 ms, so pickEffectAndFormat at 4000 comes after every
								// selection.
								// Changing delaySelection or the batch size must keep that order.
								hh.postDelayed(selectionSteps.get(i), i * delaySelection + 1000);
							}
							hh.postDelayed(pickEffectAndFormat, 4000); // run after selection
							hh.postDelayed(showFormatChoices, 6000);
							// pickFormat picks its button from formatSelected. It must therefore
							// run after pickEffectAndFormat sets the format and after
							// showFormatChoices relabels sharpenBtn as
							// JPEG and vintageBtn as WEBP.
							hh.postDelayed(pickFormat, 7000);

							// Start ImageEffects operation
							hh.postDelayed(startProcessing, 9000);
						}
					};
					// Every later delay counts from when this runnable starts, 1000 ms after this
					// post.
					h.postDelayed(myRun, 1000);
				}
			});
		}
	}

	/**
	 * Maps fileList to grid cells; each cell shows thumbnails[position] and shows
	 * thumbnailSelected through alpha and a border.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) FirstScreen.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count follows fileList, so every listed file has a cell even before its
			// thumbnail is decoded.
			return fileList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final GridCellView myGridCell;
			if (convertView == null) {
				/* create a new view of my layout and inflate it in the row */
				myGridCell = new GridCellView();
				convertView = mInflater
						.inflate(R.layout.image_effects_gridcell, null);

				myGridCell.view = (ImageView) convertView
						.findViewById(R.id.thumbImageView);

				convertView.setTag(myGridCell);
			} else {
				/* Get back the reference of the holder from the tag */
				myGridCell = (GridCellView) convertView.getTag();
			}

			// The view id carries the position, so the listener finds the right flag after a cell
			// is reused for another position.
			myGridCell.view.setId(position);
			myGridCell.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView im = (ImageView) v;
					int id = v.getId();
					// A tap flips the flag and updates this cell at once, without
					// notifyDataSetChanged.
					if (thumbnailSelected[id]) {
						setMyAlpha(im, UNSELECTED_ALPHA);
						thumbnailSelected[id] = false;
						im.setBackgroundResource(0);
					} else {
						setMyAlpha(im, SELECTED_ALPHA);
						thumbnailSelected[id] = true;
						im.setBackgroundResource(R.drawable.border);
					}
				}
			});

			// An undecoded slot is null, which leaves the cell empty until the task publishes
			// progress and the grid refreshes.
			myGridCell.view.setImageBitmap(thumbnails[position]);
			if (thumbnailSelected[position] == false) {
				setMyAlpha(myGridCell.view, UNSELECTED_ALPHA);
				myGridCell.view.setBackgroundResource(0);
			} else {
				setMyAlpha(myGridCell.view, SELECTED_ALPHA);
				myGridCell.view.setBackgroundResource(R.drawable.border);
			}
			myGridCell.id = position;
			myGridCell.view.invalidate();
			return convertView;
		}
	}

	/**
	 * Rows scrolled so far by the scripted selection in this instance; SelectImages subtracts it
	 * and startImageProcessingForResult resets it.
	 */
	int rowsAlreadyScrolled = 0;

	// Async class to decode and populate the thumbnails
	public class PopulateThumbnails extends AsyncTask<Integer, Integer, String> {

		// Disk LRU Cache config
		private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

		/**
		 * Disk cache of scaled thumbnails created in onPreExecute with 10 MB, the name
		 * ImageEffects_thumbnails, JPEG format and quality 70; every access holds mDiskCacheLock.
		 */
		private DiskLruImageCache mDiskLruImageCache;
		private final Object mDiskCacheLock = new Object();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
			mDiskLruImageCache = new DiskLruImageCache(FirstScreen.this, "ImageEffects_thumbnails", DISK_CACHE_SIZE,
													Bitmap.CompressFormat.JPEG, 70);
		}

		@Override
		protected String doInBackground(Integer... params) {
			int numberFiles = fileList.length;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 32 decodes about one pixel in 32 along each side, e.g. a 4000x3000
			// photo comes out near 125x93, before the exact scaling below.
			options.inPurgeable = true;
			options.inSampleSize = 32;

			Log.e(TAG, "in populateThumbnails, numberFiles " + numberFiles);
			for (int i = 0; i < numberFiles; i++) {

				String fileNameInCache;
				String fileName;

				// For effect runs, a file in filesProcessed is shown from its output copy under a
				// Modified_ cache key; when the .jpg output is missing, the .webp name is used for
				// both path and key.
				if (!isCollage && filesProcessed.contains(fileList[i])) {
					fileNameInCache = "Modified_" + fileList[i].getName();
					fileName = Environment.getExternalStorageDirectory() + "/Android/data/com.peldevik/PeldeVik/output/ImageEffects/" + fileList[i].getName();
					File file = new File(fileName);
					if (!file.exists()) {
						fileName = fileName.replace(".jpg", ".webp");
						fileNameInCache = fileNameInCache.replace(".jpg", ".webp");
					}
				} else {
					fileNameInCache = fileList[i].getName();
					fileName = fileList[i].getAbsolutePath();
				}

				Bitmap bitmap = getBitmapFromDiskCache(fileNameInCache);

				// A cached bitmap is used only once rowHeight is known, because only a decode sets
				// rowHeight; while it is 0, files are decoded even when cached.
				if (bitmap != null && rowHeight != 0) {
					thumbnails[i] = bitmap;
					publishProgress(i);
				} else {
					try {
						FileInputStream fs = new FileInputStream(fileName);
						Bitmap tempBmp = BitmapFactory.decodeStream(fs, null, options);
						// A file that does not decode gets no thumbnail.
						if (tempBmp == null) {
							fs.close();
							continue;
						}

						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						// Each thumbnail is a fifth of the screen width with its aspect ratio
						// kept: on a 1080 px screen a 125x93 decode becomes 216x160 (93 * 216 /
						// 125 = 160 in integer math), and rowHeight becomes 200.
						final int dstWidth = dm.widthPixels / 5;
						final int dstHeight = tempBmp.getHeight() * dstWidth / tempBmp.getWidth();
						rowHeight = dstHeight + 40;
						thumbnails[i] = Bitmap.createScaledBitmap(tempBmp, dstWidth, dstHeight, true);

						fs.close();

						// Each published index makes onProgressUpdate refresh the whole grid.
						publishProgress(i);

						// The key is the displayed name, so an original and its Modified_ copy are
						// cached as separate entries.
						addBitmapToCache(fileNameInCache, thumbnails[i]);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Log.e(TAG, "Finished populateThumbnails");
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			myImageAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// make the progress bar go away
			bar.setVisibility(View.GONE);

			// Only a harness run moves on to the scripted batch; otherwise the grid waits for
			// manual use.
			if (runByHarness)
				selectAndRun(startIndex, timePerPhoto);
		}

		/**
		 * Skips the put when the key is already present, so an existing entry stays as it is.
		 */
		public void addBitmapToCache(String key, Bitmap bitmap) {
			// Add to disk cache
			synchronized (mDiskCacheLock) {
				if (mDiskLruImageCache != null && !mDiskLruImageCache.containsKey(key)) {
					mDiskLruImageCache.put(key, bitmap);
				}
			}
		}

		/**
		 * Returns null when the cache object is null, otherwise whatever getBitmap gives for the
		 * key; the lock keeps reads and writes from overlapping.
		 */
		public Bitmap getBitmapFromDiskCache(String key) {
			synchronized (mDiskCacheLock) {
				Bitmap bitmap = null;
				if (mDiskLruImageCache != null) {
					bitmap = mDiskLruImageCache.getBitmap(key);
				}
				return bitmap;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
