/*
 * Runs face detection over the images selected in ImageSelectPage and records how long detection
 * took. Each onResume starts a DetectFacesinBMPTask that acquires a wake lock and then, for each
 * selected entry, decodes the file from external storage with the shared opt. It shows the image,
 * runs android.media.FaceDetector on it and then draws squares around the faces on the UI thread.
 * Only the time inside findFaces is added to detectionTimeInMs. When the loop ends, onPostExecute
 * writes that total in seconds as an XML score to resultsFile and either shows an alert or, when
 * run by the harness, finishes with result code 222. The worker and the UI runnables share
 * imageBitmap, numFaces, faces and curImage through fields.
 */
package com.peldevik.scrollperf.facedetect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevik.scrollperf.R;
import com.peldevik.scrollperf.util.BenchmarkUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class ImageDisplay extends Activity {
	public static final String COMMA = ", ";
	/**
	 * Set by the worker for each index and read later by a UI runnable for the progress text.
	 */
	static int curImage;
	public static String TAG = "FaceDetect";
	Bitmap imageBitmap = null;
	String myImageName = "group.png";
	FileInputStream is = null;
	ImageView viewImage = null;
	BitmapFactory.Options opt = null;
	String resultsFile = null;
	long detectionTimeInMs = 0;
	private String wkldResults;
	int numImages;
	double pps;
	double prevPps;
	private boolean runByHarness;
	/**
	 * Sizes the faces array and is the limit passed to each FaceDetector.
	 */
	public final static int MAX_FACES = 45;
	public static Object itemLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.facedetect_activity_image_display);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.e(TAG, "In onCreate!!");

		opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inSampleSize = 1;
		opt.inPreferQualityOverSpeed = true;
		// FaceDetector works on RGB_565 bitmaps, and inMutable lets the Canvas later draw face
		// boxes onto the decoded bitmap.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inMutable = true;
		
		viewImage = (ImageView) findViewById(R.id.image);
		TextView tvTitle = (TextView)findViewById(R.id.benchmark_workload);
		tvTitle.setText(getString(R.string.benchmark_app_name)+ " | " + getString(R.string.face_detect));

		Intent paramIntent = getIntent();

		// When the launcher supplies no paths, fixed files under the app's external data folder
		// are used.
		resultsFile = paramIntent.getStringExtra("RESULTS_FILE");
		if (resultsFile == null) {
			resultsFile = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/com.peldevik/FaceDetect.xml";
		}


		wkldResults = paramIntent.getStringExtra("WKLD_RESULTS");
		if (wkldResults == null) {
			wkldResults = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/com.peldevik/FaceDetect.txt";
		} else {
			Log.e(TAG, "ResultsFile = " + wkldResults);

		}

		runByHarness = paramIntent.getBooleanExtra("RUN_BY_HARNESS", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageBitmap = null;

		// A new task runs on every resume; its constructor resets detectionTimeInMs to 0.
		new DetectFacesinBMPTask(ImageDisplay.this).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.facedetect_image_display, menu);
		return true;
	}

	class MyProgressDialog extends ProgressDialog {
		public MyProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			// do nothing
		}
	}

	/**
	 * Maps a duration to a color band. For example, 0.1 gives forest green, 0.5 green, 1.5 yellow,
	 * 3 brown and 5 or more red.
	 */
	public int getMOSColor(double mSec) {
		final double coloravg = 0.15;
		final double colormin = 1;
		final double colorbad = 2;
		final double colorterr = 5;

		int c;
		if (mSec <= coloravg) {
			c = Color.rgb(34, 139, 34);
		} else if (mSec < colormin) {
			c = Color.rgb(0, 255, 0);
		} else if (mSec < colorbad) {
			c = Color.rgb(255, 255, 0);
		} else if (mSec < colorterr) {
			c = Color.rgb(162, 82, 45);
		} else {
			c = Color.rgb(255, 0, 0);
		}
		return c;
	}

	class WriteResultsToFile extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The file's prior contents are replaced either way, because FileWriter opens it
			// fresh.
			File resFile = new File(resultsFile);
			try {
				if (!resFile.exists()) {
					resFile.createNewFile();
				} else {
					resFile.delete();
					resFile = new File(resultsFile);
				}

				Writer fileWriter = new BufferedWriter(new FileWriter(resultsFile));
				// With detectionTimeInMs of 2500, the score element reads 2.5.
				String resultStr = "<test>\n\t<name>Detect Faces to Organize Photos</name>\n\t<score>" + Double.toString(detectionTimeInMs/1000.0)
				+ "</score>\n\t<units>seconds</units>\n</test>";

				fileWriter.write(resultStr);
				fileWriter.flush();
				fileWriter.close();
			} catch (Exception e) {
				Log.e(TAG, "Caught an exception!!");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

	}

	class DetectFacesinBMPTask extends AsyncTask<Void, Integer, Void> {
		private FaceDetector myfd = null;
		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
		int numFaces;
		PowerManager.WakeLock wl = null;
		TextView myText;
		Activity activity;
		ProgressDialog detectProgressDialog;
		/**
		 * 2 × 1024 × 1024 bytes, the unit for choosing a sample size from file length.
		 */
		private final static long TWO_MB = 2097152;
		/**
		 * In milliseconds; used both as the pause between pictures and as the delay before the
		 * harness result is set.
		 */
		private final static long INTRA_PICTURE_TIME = 2000;

		DetectFacesinBMPTask(Activity activity) {
			detectionTimeInMs = 0;
			myfd = null;
			this.activity = activity;
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Acquired here and released at the end of onPostExecute, so the lock spans the whole
			// run.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoTrim");
			wl.acquire();
			detectProgressDialog = new MyProgressDialog(this.activity);
			detectProgressDialog.setCanceledOnTouchOutside(false);
			detectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			detectProgressDialog.setTitle("Face Detect");
			detectProgressDialog.setMessage("Detecting faces...");
			detectProgressDialog.setCancelable(true);
			myText = (TextView) findViewById(R.id.effect);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The count is images.length, which includes entries that were not selected.
			String message = "Time for detecting images in " + ImageSelectPage.images.length + " files = " + Double.toString(detectionTimeInMs/1000.0) +  " seconds";
			new WriteResultsToFile().execute();
			if (runByHarness == false) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("FaceDetect").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
			} else {
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The harness reads this custom result code rather than RESULT_OK.
						final int XPRT_RES_OK = 222;
						setResult(XPRT_RES_OK);
						finish();
					}

				}, INTRA_PICTURE_TIME);

			}

			BenchmarkUtils logsHelper = new BenchmarkUtils();
			logsHelper.dumpLogcatAndClear(true);
			wl.release();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.e(TAG, "Num files = " + ImageSelectPage.images.length);

				for (int i = 0; i < ImageSelectPage.images.length; i++) {
					curImage = i;

					// curImage is set before the skip check, so it always holds the loop index.
					if (ImageSelectPage.thumbnailSelected[i] == false) {
						continue;
					}

					File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.peldevik/"
							+ ImageSelectPage.images[i].fileName);
					InputStream is = new FileInputStream(file);
					Log.e(TAG, "File[" + i + "]=" + ImageSelectPage.images[i].fileName);

					// The previous image's pixels are released once the view shows the next one.
					final Bitmap previousBitmap = imageBitmap;
					imageBitmap = null;

					long fLength = file.length();
					// Larger files are decoded smaller. Above 8 MB the sample size is 8; above 2
					// MB up to 8 MB it is 4; otherwise it is 1. For example, 3,000,000 bytes gives
					// 4, a quarter of the width and height.
					if (fLength > (TWO_MB * 4)) {
						opt.inSampleSize = 8;
						opt.inScaled = true;
					} else if ((fLength > (TWO_MB)) && (fLength <= (TWO_MB * 4))) {
						opt.inSampleSize = 4;
						opt.inScaled = true;
					} else if ((fLength <= (TWO_MB)) && (fLength >= (TWO_MB/2))){
						opt.inSampleSize = 1;
						opt.inScaled = false;
					}else{
						opt.inSampleSize = 1;
						opt.inScaled = false;
					}

					Log.e(TAG, "File Length = " + fLength + " bytes." + "InSampleSize = " + opt.inSampleSize);
					imageBitmap = BitmapFactory.decodeStream(is, null, opt);
					is.close();
					// A file that does not decode is handled as one that cannot be read.
					if (imageBitmap == null)
						throw new IOException("Cannot decode " + file);

					// The runnable reads the imageBitmap field when it runs, not when it is
					// posted.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							viewImage.setImageBitmap(imageBitmap);
							if (previousBitmap != null)
								previousBitmap.recycle();
							myText.setText(getString(R.string.face_detection_in_progress) + ": " + (curImage + 1)+" "+ getString(R.string.of)+" "+ ImageSelectPage.images.length);
							viewImage.invalidate();

						}
					});


					// Each image gets a new detector sized to its own decoded width and height.
					myfd = new FaceDetector(imageBitmap.getWidth(), imageBitmap.getHeight(), MAX_FACES);


					long startDetect = System.currentTimeMillis();
					numFaces = myfd.findFaces(imageBitmap, faces);
					long endDetect = System.currentTimeMillis();

					detectionTimeInMs += (endDetect - startDetect);
					prevPps = pps;
					
					// For example, 250 ms gives 4.0 pictures per second; a 0 ms detection gives
					// Infinity, since the division is in double.
					pps =  (1000.0 / (endDetect - startDetect));
					// This holds the loop index of the last processed image, not a count.
					numImages = i;
					Log.e(TAG, "Expected " + ImageSelectPage.images[i].numFaces + " faces. Got " + numFaces + " faces. pps = " + pps);

					for (int j = 0; j < numFaces; j++) {
						PointF point = new PointF();
						faces[j].getMidPoint(point);
						Log.e(TAG, "Face[" + j + "] can be found at " + point.x + ", " + point.y);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (numFaces > 0) {
								myText.setText(getString(R.string.faces_detected));
							} else {
								myText.setText(getString(R.string.faces_not_detected));
							}
							Canvas cs = new Canvas(imageBitmap);
							Paint paint = new Paint();
							paint.setColor(Color.WHITE);
							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(3);

							for (int i = 0; i < numFaces; i++) {
								PointF point = new PointF();

								faces[i].getMidPoint(point);
								// Each box is a square of side twice eyesDistance, centred on the
								// midpoint. A midpoint of (100, 80) with distance 20 gives the box
								// from (80, 60) to (120, 100).
								float maxDim = faces[i].eyesDistance();
								float left = point.x - maxDim;
								float right = point.x + maxDim;
								float top = point.y - maxDim;
								float bottom = point.y + maxDim;
								cs.drawRect(left, top, right, bottom, paint);
								Log.e(TAG, "Drew Face " + i);
							}
							viewImage.invalidate();
						}
					});

					// The detector reference is dropped before requesting a collection, so the
					// next image's detector can reuse the memory.
					myfd = null;
					System.gc();
					
					
					try {
						Thread.sleep(INTRA_PICTURE_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

}
