/*
 * Encrypts each media file listed in the shared static EncryptMediaScreen.inputMediaFiles and
 * reports the time spent to the caller. A background task handles one path at a time. It shows a
 * thumbnail of the file and an "n of total" status, then streams the file in chunks through a
 * Crypto object into resultFolder under its own name plus ".aes". After the loop the task deletes
 * every listed input. On the UI thread it then clears the list and finishes with the accumulated
 * times as result extras.
 */
package com.peldevik.scrollperf.encrypt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldevik.scrollperf.R;
import com.peldevik.scrollperf.util.BenchmarkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Encryption extends Activity {
	String PASSKEY = "PASSKEY_PLACEHOLDER";
	private String resultFolder = BenchmarkUtils.getPeldeVikRootDir() + "content/PersonalMedia/";
	boolean runByHarness = false;
	RunEncryption workerTask = null;
	private int scaledWidth = 0;
	private int scaledHeight = 0;
	long encryptionTime = 0;
	/**
	 * Field initializers run in order, so this starts at 0. It accumulates open, read, cipher,
	 * write and close time, while encryptionTime counts only the cipher calls.
	 */
	long encryptionTimeFileIO = encryptionTime;
	long decryptionTime = 0;
	long decryptionTimeFileIO = decryptionTime;
	/**
	 * 786432 bytes is 768 × 1024, the most read and passed to the cipher per loop pass.
	 */
	final int bufferLength = 786432;
	int encryptTestMode = 0;
	int totalFileCount = 0;

	private ImageView media = null;
	private ImageView arrow = null;
	private ImageView encrypt = null;
	private String resultsFile = null;
	private ProgressBar bar = null;
	private TextView appTitle = null;
	private TextView appStatus = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encrypt_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent paramIntent = getIntent();

		encryptTestMode = paramIntent.getIntExtra("encryptTestMode", 0);

		runByHarness = paramIntent.getBooleanExtra("RUN_BY_HARNESS", false);

		media = (ImageView) findViewById(R.id.media);
		arrow = (ImageView) findViewById(R.id.arrow);
		encrypt = (ImageView) findViewById(R.id.encryption);
		bar = (ProgressBar) findViewById(R.id.progressBar);
		appTitle = (TextView) findViewById(R.id.app_title);
		appStatus = (TextView) findViewById(R.id.app_status);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		scaledWidth = size.x;
		scaledHeight = size.y;

		// scale images
		BitmapFactory.Options opt;
		Bitmap btmap;

		opt = new BitmapFactory.Options();
		// A sample size of 4 decodes at a quarter of the width and height before the image is
		// stretched to half the screen width and the full screen height.
		opt.inSampleSize = 4;
		btmap = BitmapFactory.decodeResource(getResources(), R.drawable.encryption, opt);
		encrypt.setImageBitmap(Bitmap.createScaledBitmap(btmap, scaledWidth/2, scaledHeight, false));

		btmap = BitmapFactory.decodeResource(getResources(), R.drawable.right);
		arrow.setImageBitmap(btmap);

		// Kept in a field so onDestroy can cancel it.
		workerTask = new RunEncryption();
		workerTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		media = null;
		arrow = null;
		encrypt = null;
		System.gc();
		if (workerTask != null)
			workerTask.cancel(true);
		super.onDestroy();
	}

	public class RunEncryption extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			appTitle.setText("PeldeVik | " + getString(R.string.encrypt_personal_content));
			bar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Integer... params) {
			Crypto crypto;

			File dir = new File(resultFolder);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			int imageFileIndex = 0;

			totalFileCount = EncryptMediaScreen.inputMediaFiles.size();
			// Skipped ".aes" files are not counted, so the progress text reaches the total.
			for (String inputFile : EncryptMediaScreen.inputMediaFiles)
				if (inputFile.contains(".aes"))
					totalFileCount--;

			for (int i = 0; i < EncryptMediaScreen.inputMediaFiles.size(); i++) {
				// Cancellation is checked only at the start of each file, so a file already being
				// encrypted runs to the end of its iteration.
				if (isCancelled()) {
					finish();
					return null;
				}

				String inputFile = EncryptMediaScreen.inputMediaFiles.get(i);
				File file = new File(inputFile);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inSampleSize = 8;

				Bitmap bitmap = null;
				InputStream is = null;
				// The stream is opened for every entry, including skipped ones, and closed at the
				// end of the loop body.
				try {
					is = new FileInputStream(inputFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				if (inputFile.contains(".aes")) {
					System.out.println("skipping file " + inputFile);
				} else {
					System.out.println("encrypting file " + inputFile);
					// The icon is chosen by substring, not by extension. For example
					// "clip.mp4.jpg" contains ".mp4" and gets the video icon, while any other name
					// is decoded from the file at 1/8 scale.
					if (inputFile.contains(".mp4")) {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video2);
					} else if (inputFile.contains(".mp3")) {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio);
					} else {
						bitmap = BitmapFactory.decodeStream(is, null, opt);
					}

					// A final copy is needed for the anonymous Runnable to capture the bitmap.
					final Bitmap tempbitmap = bitmap;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Display display = getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							// A file that is not an image has no thumbnail to show.
							if (tempbitmap != null)
								media.setImageBitmap(Bitmap.createScaledBitmap(tempbitmap, scaledWidth / 2, scaledHeight, false));
						}
					});

					try {
						// Pauses so each thumbnail stays visible; this time falls outside both
						// timers.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Only the last path segment is kept, so "/sdcard/a/photo.jpg" becomes
					// resultFolder + "photo.jpg.aes".
					String fileName[] = inputFile.split("/");
					File encFile = new File(resultFolder + fileName[fileName.length-1] + ".aes");

					// The index is published before encryption starts; onProgressUpdate adds one,
					// so index 0 shows "1 of N".
					publishProgress(imageFileIndex);

					try {
						crypto = new Crypto(PASSKEY);

						long encStartTime;

						byte[] mybuffer = new byte[bufferLength];
						// The timer starts before the streams open, so opening and closing them
						// count toward encryptionTimeFileIO.
						long startTimeFileIO = System.currentTimeMillis();
						BufferedInputStream istream = new BufferedInputStream(new FileInputStream(file));
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(encFile));

						while (true) {
							int readCount = istream.read(mybuffer, 0, bufferLength);
							if (readCount == -1) {
								break;
							}
							encStartTime = System.currentTimeMillis();
							// Only the cipher call is inside the encryptionTime window; reading
							// and writing are not.
							byte[] encdata = crypto.ecipher.update(mybuffer, 0, readCount);
							encryptionTime += (System.currentTimeMillis() - encStartTime);
							ostream.write(encdata);
						}
						encStartTime = System.currentTimeMillis();
						// The final call returns any output still held after the last chunk and
						// must be written before the stream is closed.
						byte[] encdata = crypto.ecipher.doFinal();
						encryptionTime += (System.currentTimeMillis() - encStartTime);
						ostream.write(encdata);
						istream.close();
						ostream.close();

						encryptionTimeFileIO += (System.currentTimeMillis() - startTimeFileIO);
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}

					imageFileIndex++;
				}
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Every listed path is deleted here, including skipped ".aes" entries and files whose
			// encryption threw.
			for (int i = 0; i < EncryptMediaScreen.inputMediaFiles.size(); i++) {
				try {
					new File(EncryptMediaScreen.inputMediaFiles.get(i)).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return "success";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			bar.setVisibility(View.GONE);
			// Clearing the shared list on the UI thread, after the background loop, means a later
			// run starts from an empty list.
			EncryptMediaScreen.inputMediaFiles.clear();

			Intent resultIntent = new Intent();
			// Both totals are returned in milliseconds as long extras with RESULT_OK.
			resultIntent.putExtra("ENCRYPTION_TIME", encryptionTime);
			resultIntent.putExtra("ENCRYPTION_TIME_IO", encryptionTimeFileIO);
			setResult(RESULT_OK, resultIntent);
			finish();
		}

		@Override
		protected void onProgressUpdate(Integer... progressID) {
			super.onProgressUpdate(progressID);
			int index = progressID[0];
			// With index 2 and 5 counted files, this reads "<encrypting> 3 <of> 5 <files>".
			String msg = getString(R.string.encrypting) + " " + (index+1) + " " + getString(R.string.of) + " " + totalFileCount + " " + getString(R.string.files);
			appStatus.setText(msg);
		}
	}
}
