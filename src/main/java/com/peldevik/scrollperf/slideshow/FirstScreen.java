/*
 * Lists the .jpg files of an album folder, shows them as a thumbnail grid the user can select
 * from, and starts ImageEffects with the run parameters when the user or harness continues.
 * onCreate copies intent extras into static fields and checks that the fixed audio clip exists and
 * that the folder's names match the bundled album list. Only when the audio clip exists does it
 * build the arrays, adapter and button listeners. onResume then either shows an error dialog or
 * starts PopulateThumbnails. That task fills the thumbnails array in the background, and each
 * published progress update makes the adapter redraw.
 */
package com.peldevik.scrollperf.slideshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

@SuppressLint("NewApi")
public class FirstScreen extends Activity {

	/**
	 * Static and replaced in onCreate, falling back to "SlideShow" when the intent lacks the
	 * extra.
	 */
	private static String TAG = "Slideshow";

	private Button continueButton;
	private Button selectAllButton;
	private Button selectNoneButton;
	private GridView myGridView;
	private ImageAdapter myImageAdapter;
	private Bitmap[] thumbnails;
	private ProgressBar bar = null;

	private File imageFolder;
	private File[] fileList;
	private String imageFolderName = BenchmarkUtils.getPeldeVikRootDir()
			+ "content/Album";

	private String resultsFile;
	/**
	 * Image alpha runs from 0 to 255, so unselected cells are drawn at about half opacity.
	 */
	private final int UNSELECTED_ALPHA = 120;
	private final int SELECTED_ALPHA = 255;

	/**
	 * Indexed like fileList and allocated only when the audio clip exists; being public static, it
	 * outlives this activity.
	 */
	public static boolean[] thumbnailSelected; // globally accessible

	/**
	 * Filled from intent extras in onCreate and forwarded unchanged to ImageEffects when continue
	 * fires.
	 */
	public static int clipTimeInSeconds;
	public static int randomNumberSeed;
	public static int targetFPS;
	public static String audioClipLocation;
	public static boolean runByHarness = false;
	public static int targetResolution;
	private String wkldResults = null;

	/**
	 * Both flags are read in onResume to choose between the error dialog and loading thumbnails.
	 */
	private boolean imageFolderPresent = true;
	private boolean audioFilePresent = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.slideshow_first_screen);

		//Keep the screen on through out 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		new BenchmarkUtils().configureUncaughtExceptionHandler();
		continueButton = (Button) findViewById(R.id.continue_button);
		selectAllButton = (Button) findViewById(R.id.select_all_button);
		selectNoneButton = (Button) findViewById(R.id.select_none_button);
		bar = (ProgressBar) findViewById(R.id.progressBar1);

		Intent paramIntent = getIntent();
		// A missing extra falls back to the default album folder under the root directory.
		imageFolderName = paramIntent.getStringExtra("IMAGE_FOLDER");
		if (imageFolderName == null) {
			imageFolderName = BenchmarkUtils.getPeldeVikRootDir()
					+ "content/Album";
		}
		resultsFile = paramIntent.getStringExtra("RESULTS_FILE");

		TAG = paramIntent.getStringExtra("SlideShow");
		if (TAG == null)
			TAG = "SlideShow";
		// Defaults are 2 frames per second and a 20 second clip.
		targetFPS = paramIntent.getIntExtra("TARGET_FPS", 2);
		clipTimeInSeconds = paramIntent.getIntExtra("CLIP_TIME_IN_SECONDS", 20);
		randomNumberSeed = paramIntent.getIntExtra("RANDOM_NUMBER_SEED",
				1193046);
		audioClipLocation = paramIntent.getStringExtra("AUDIO_CLIP_PATH");
		runByHarness = paramIntent.getBooleanExtra("RUN_BY_HARNESS", false);
		wkldResults = paramIntent.getStringExtra("WKLD_RESULTS");
		imageFolder = new File(imageFolderName);
		if (imageFolder.isDirectory()) {
			// The suffix match is case-sensitive, so a file ending in ".JPG" is left out.
			fileList = imageFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.toString().endsWith(".jpg");
				}
			});
		} else {
			imageFolderPresent = false;
			// An empty list lets the later loops run zero times instead of failing.
			fileList = new File[0];
			Log.e(TAG, "Folder " + imageFolderName
					+ " does not have any files");
		}

		// The clip path is fixed under external storage and does not depend on the AUDIO_CLIP_PATH
		// extra.
		File audioFile = new File(
				Environment.getExternalStorageDirectory()
						+ "/Android/data/com.peldevik/PeldeVik/content/slideshow_audio.mp4");
		// Without the clip, no grid, arrays or button listeners are set up, and onResume shows the
		// error dialog.
		if (!audioFile.exists()) {
			audioFilePresent = false;

		} else {
			audioFilePresent = true;

			String[] albumFileList = getResources().getStringArray(
					R.array.album_file_list);
			File[] filenamesList = new File[albumFileList.length];
			for (int i = 0; i < albumFileList.length; ++i) {
				filenamesList[i] = new File(albumFileList[i]);
			}
			// Both lists are sorted by name so that the comparison does not depend on the order
			// listFiles returns.
			Arrays.sort(filenamesList, new Comparator<File>() {

				@Override
				public int compare(File arg0, File arg1) {
					return String.valueOf(arg0.getName()).compareTo(
							String.valueOf(arg1.getName()));

				}
			});
			File[] myImageArray = new File[fileList.length];
			for (int index = 0; index < myImageArray.length; index++) {
				// Bare names drop the folder path, so only the file names are compared.
				myImageArray[index] = new File(fileList[index].getName());
			}
			Arrays.sort(myImageArray, new Comparator<File>() {
				@Override
				public int compare(File arg0, File arg1) {
					return String.valueOf(arg0.getName()).compareTo(
							String.valueOf(arg1.getName()));

				}
			});
			// This is true only if both sorted lists have the same length and equal entries at
			// every index; one extra jpg in the folder makes it false and leads to the dialog.
			imageFolderPresent = Arrays.equals(myImageArray, filenamesList);

			// Both arrays are sized to fileList, so a grid position indexes fileList, thumbnails
			// and thumbnailSelected alike.
			thumbnails = new Bitmap[fileList.length];
			thumbnailSelected = new boolean[fileList.length];

			myGridView = (GridView) findViewById(R.id.SlideShowImageGrid);
			myImageAdapter = new ImageAdapter();
			myGridView.setAdapter(myImageAdapter);

			// Done with creating the grid view

			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// The button is highlighted, and the 200 ms delay leaves the highlight visible
					// before the next screen launches.
					v.setBackgroundColor(Color.rgb(135, 206, 250));
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							v.setBackgroundColor(Color.TRANSPARENT);
							Intent transformImages = new Intent();
							transformImages.setClass(FirstScreen.this,
									ImageEffects.class);
							transformImages.putExtra("TARGET_FPS", targetFPS);
							transformImages.putExtra("CLIP_TIME_IN_SECONDS",
									clipTimeInSeconds);
							transformImages.putExtra("RANDOM_NUMBER_SEED",
									randomNumberSeed);
							transformImages.putExtra("AUDIO_CLIP_PATH",
									audioClipLocation);
							transformImages.putExtra("RESULTS_FILE",
									resultsFile);
							transformImages.putExtra("RUN_BY_HARNESS",
									runByHarness);
							transformImages.putExtra("TAG", TAG);
							transformImages.putExtra("WKLD_RESULTS",wkldResults);
							// With FLAG_ACTIVITY_FORWARD_RESULT, ImageEffects returns its result
							// to this activity's caller; finish then removes this screen from the
							// stack.
							transformImages
									.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(transformImages);
							finish();
						}
					}, 200);

				}
			});

			selectNoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the other two buttons, this one clears the selection at once, with no
					// highlight or delay.
					for (int i = 0; i < fileList.length; i++)
						thumbnailSelected[i] = false;

					myImageAdapter.notifyDataSetChanged();
				}
			});

			selectAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					v.setBackgroundColor(Color.rgb(135, 206, 250));
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							v.setBackgroundColor(Color.TRANSPARENT);
							for (int i = 0; i < fileList.length; i++)
								thumbnailSelected[i] = true;

							myImageAdapter.notifyDataSetChanged();

						}
					}, 200);
				}
			});

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// thumbnails is null when the audio clip was missing; otherwise its length equals
		// fileList's.
		if (thumbnails != null) {
			for (int i = 0; i < fileList.length; i++) {
				if (thumbnails[i] != null)
					thumbnails[i].recycle();
				thumbnails[i] = null;
			}
		}
		System.gc();
	}

	/**
	 * Each jpg gets one cell, and both the item and the id are simply the position.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {

			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {
			return fileList.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			GridCellView myGridCell;
			// A recycled cell carries its holder in the tag, so inflation and lookup happen only
			// for new cells.
			if (convertView == null) {
				myGridCell = new GridCellView();
				convertView = mInflater.inflate(R.layout.slideshow_gridcell,
						null);
				myGridCell.view = (ImageView) convertView
						.findViewById(R.id.thumbImageView);
				convertView.setTag(myGridCell);
			} else {
				myGridCell = (GridCellView) convertView.getTag();
			}
			// The view id is set to the position so the click listener can read back the index;
			// the listener is attached again on every bind.
			myGridCell.view.setId(position);
			myGridCell.view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ImageView im = (ImageView) v;
					int id = v.getId();

					Log.e(TAG, "In onClick for position = " + id
							+ "Selection = " + thumbnailSelected[id]);

					if (thumbnailSelected[id] == true) {
						setMyAlpha(im, UNSELECTED_ALPHA);
						thumbnailSelected[id] = false;
						im.setBackgroundResource(0);
					} else {
						setMyAlpha(im, SELECTED_ALPHA);
						thumbnailSelected[id] = true;
						im.setBackgroundResource(R.drawable.border);
					}
					im.invalidate();

				}

			});
			// The slot stays null until PopulateThumbnails reaches it, so the cell shows no image
			// until then.
			myGridCell.view.setImageBitmap(thumbnails[position]);
			// A reused cell still has the previous position's look, so the alpha and border are
			// reset from this position's selection state.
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

	void setMyAlpha(ImageView v, int alphaVal) {

		// Before Jelly Bean the ImageView setAlpha(int) call is used; later versions use
		// setImageAlpha, and both take 0 to 255.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setAlpha(alphaVal);
		} else {
			v.setImageAlpha(alphaVal);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if ((!imageFolderPresent) || (!audioFilePresent)) {

			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(
							"Could not find files necessary to proceed."
							+ "Please check installation.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!runByHarness)
								setResult(Activity.RESULT_CANCELED);
							finish();
						}
					}).show();

		} else {
			// Every resume starts a fresh task, which reloads each thumbnail, from the disk cache
			// where an entry exists.
			new PopulateThumbnails(getCurrentFocus())
					.execute((Void) null);
		}
	}

	class PopulateThumbnails extends AsyncTask<Void, Void, Void> {

		/**
		 * The cache holds 10 * 1024 * 1024 = 10,485,760 bytes, with entries stored as JPEG at
		 * quality 70.
		 */
		private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;
		private DiskLruImageCache mDiskLruImageCache;
		/**
		 * Every cache read and write is made under this lock.
		 */
		private final Object mDiskCacheLock = new Object();

		int imageIndex;
		View myView;

		PopulateThumbnails(View v) {
			myView = v;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);

			// setup the disklrucache for myImageEffects
			mDiskLruImageCache = new DiskLruImageCache(FirstScreen.this,
					"ImageEffects_thumbnails", DISK_CACHE_SIZE,
					Bitmap.CompressFormat.JPEG, 70);
		}

		public void addBitmapToCache(String key, Bitmap bitmap) {
			// Also add to disk cache
			synchronized (mDiskCacheLock) {
				// An existing key is not written again, so a cached entry is never replaced.
				if (mDiskLruImageCache != null
						&& !mDiskLruImageCache.containsKey(key)) {
					mDiskLruImageCache.put(key, bitmap);
				}
			}
		}

		public Bitmap getBitmapFromDiskCache(String key) {
			synchronized (mDiskCacheLock) {
				Bitmap bitmap = null;
				if (mDiskLruImageCache != null) {

					bitmap = mDiskLruImageCache.getBitmap(key);
				}
				return bitmap;

			}
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			bar.setVisibility(View.GONE);

			// The harness selects all cells after 2 s and continues after 4 s, and the continue
			// click adds its own 200 ms delay.
			if (runByHarness) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						selectAllButton.performClick();

					}
				}, 2000);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						continueButton.performClick();
					}
				}, 4000);

			}
		}

		protected void onProgressUpdate(Void... v) {
			super.onProgressUpdate(v);
			// This runs on the UI thread and redraws the whole grid, picking up any newly filled
			// slots.
			myImageAdapter.notifyDataSetChanged();
		}

		protected Void doInBackground(Void... params) {

			FileInputStream fs;
			Bitmap tempBmp;

			int numberFiles = FirstScreen.this.fileList.length;

			BitmapFactory.Options options = new BitmapFactory.Options();
			DisplayMetrics dm;
			options.inPurgeable = true;
			// Decoding keeps about one pixel in 32 along each axis, so a 4000x3000 photo decodes
			// to roughly 125x93.
			options.inSampleSize = 32;
			Log.e(TAG, "in populateThumbnails");
			for (int i = 0; i < numberFiles; i++) {
				String fileName = fileList[i].getName();
				// The key is the bare file name, so identically named files in different folders
				// share a cache entry.
				thumbnails[i] = getBitmapFromDiskCache(fileName);
				if (thumbnails[i] == null) {
					// Image is not in the disk cache, compute and put into the disk cache
					try {
						fs = new FileInputStream(fileList[i]);
						tempBmp = BitmapFactory.decodeStream(fs, null, options);
						// A file that does not decode gets no thumbnail.
						if (tempBmp == null) {
							fs.close();
							continue;
						}
						dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay()
								.getRealMetrics(dm);

						// Width is a fifth of the real screen width and height keeps the aspect
						// ratio: on a 1080 px screen, 1080/5 = 216, and a 125x93 source gives
						// 216*93/125 = 160 after integer division.
						int dstWidth = (dm.widthPixels / 5);
						int dstHeight = ((dstWidth * tempBmp.getHeight()) / tempBmp
								.getWidth());

						thumbnails[i] = Bitmap.createScaledBitmap(
								tempBmp, dstWidth, dstHeight, true);
						fs.close();
						imageIndex = i;
						addBitmapToCache(fileName, thumbnails[i]);
						publishProgress();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				} else {
					publishProgress();
				}
			}
			return null;
		}
	}

	/**
	 * Holder stored in a cell's tag so a recycled cell can find its ImageView again.
	 */
	class GridCellView {
		ImageView view;
		int id;
	}

}
