/*
 * Decrypts every file listed in EncryptMediaScreen.inputMediaFiles on a background AsyncTask. Each
 * result is written under resultFolder with its ".aes" ending removed, and the encrypted input is
 * then deleted. While it works, the screen shows a lock picture, then a preview of the decrypted
 * image or an icon for video or audio, with a "file N of M" status. Time in the cipher calls and
 * time for each file's whole read-decrypt-write pass are summed separately and returned as result
 * extras. The shared list is cleared before the activity finishes.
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

public class Decryption extends Activity {
	String	     out	                = "";
	String	     xmlResults	                = "";
	String	     PASSKEY	                = "PASSKEY_PLACEHOLDER";
	private String	imageFolder     		= BenchmarkUtils.getPeldeVikRootDir() + "content/PersonalMedia/";
	private String	resultFolder	 		= BenchmarkUtils.getPeldeVikRootDir() + "content/PersonalMedia/";
	boolean	     runByHarness	 = false;
	RunDecryption	workerTask	               = null;
	private int scaledWidth = 0;
	private int scaledHeight = 0;
	/**
	 * decryptionTime sums only the cipher calls, while decryptionTimeFileIO sums each file's span
	 * from opening the streams to closing them, so the second also takes in the stream work.
	 */
	long	     encryptionTime	     = 0, decryptionTime = 0;
	long	     encryptionTimeFileIO	= 0, decryptionTimeFileIO = 0;
	/**
	 * Each read takes at most 786432 bytes (768 KiB), which is also the most input passed to one
	 * update call.
	 */
	final int	bufferLength	= 786432;
	int	    encryptTestMode	 = 0, totalFileCount = 0;
	private ImageView media = null,arrow = null,encrypt = null;
	private ProgressBar bar = null;
	private TextView appTitle = null, appStatus = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encrypt_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		encryptTestMode = getIntent().getIntExtra("encryptTestMode", 0);
		runByHarness = getIntent().getBooleanExtra("RUN_BY_HARNESS", false);
		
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
		
		 // The picture is stretched to half the display width and the full height, for example 540
		 // x 1920 on a 1080 x 1920 display; every preview below uses the same size.
		 encrypt.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.encryption),(scaledWidth/2),scaledHeight, false));
		 arrow.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.left));
		 
		workerTask = new RunDecryption();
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
		
		// cancel(true) also interrupts the worker, so a sleep in progress ends early and the loop
		// stops at its next cancellation check.
		if(workerTask != null) {
			workerTask.cancel(true);
		}
		super.onDestroy();
	}

	public class RunDecryption extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			appTitle.setText("PeldeVik | " + getString(R.string.encrypt_personal_content));
			bar.setVisibility(View.VISIBLE);
			
		}
		Bitmap lock;
		@Override
		protected String doInBackground(Integer... unused) {
			File file = new File(resultFolder);
			if (!file.exists()) {
				file.mkdirs(); // Make directory if not present
			}

			lock = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
			
			long startTime = System.currentTimeMillis();

			totalFileCount = EncryptMediaScreen.inputMediaFiles.size();

			for (int fileIndex = 0; fileIndex < totalFileCount; fileIndex++) {
				
				// Checked only between files, so a cancelled run first completes the file it is
				// on; once cancelled, onPostExecute is not called and no result intent is set.
				if(isCancelled()) {
					finish();
					return null;
				}
				
				String encryptedFilePath = EncryptMediaScreen.inputMediaFiles.get(fileIndex);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inSampleSize = 8; // Downsample the decrypted image to save memory
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						media.setImageBitmap(Bitmap.createScaledBitmap(lock, (scaledWidth/2),scaledHeight, false));
					}
				});
				
				File encryptedFile = new File(encryptedFilePath);
				// Example: "/x/photo.jpg.aes" loses its last four characters and becomes
				// "/x/photo.jpg". The split leaves "photo.jpg" last, and that name is appended to
				// resultFolder.
				String[] fileNames = encryptedFilePath.substring(0,
						encryptedFilePath.length()
								- (".aes".length()))
						.split("/");
				String decryptFilePath = resultFolder + "/"
						+ fileNames[fileNames.length - 1];
				File decryptedFile = new File(decryptFilePath);

				publishProgress(fileIndex);
				try {
					/* Decryption Start */
					long startTimeFileIO = 0, endTimeFileIO = 0;
					Crypto crypto = new Crypto(PASSKEY);
					byte[] buffer = new byte[bufferLength];
					int readCount;
					startTimeFileIO = System.currentTimeMillis();

					BufferedInputStream istream = new BufferedInputStream(
							new FileInputStream(encryptedFile));

					BufferedOutputStream ostream = new BufferedOutputStream(
							new FileOutputStream(decryptedFile));


					while (-1 != (readCount = istream.read(buffer, 0,
							bufferLength))) {
						long stTime = System.currentTimeMillis();
						// Only the update call is timed; the read and the write count toward the
						// file I/O total alone.
						byte[] decryptedData = crypto.dcipher.update(buffer, 0, readCount);
						decryptionTime += System.currentTimeMillis() - stTime;
						ostream.write(decryptedData);
					}
					long sTime = System.currentTimeMillis();
					// The closing doFinal output is written after the loop's data, and its time is
					// added to decryptionTime as well.
					byte[] decryptedData = crypto.dcipher.doFinal();
					decryptionTime += System.currentTimeMillis() - sTime;
					ostream.write(decryptedData);
					
					istream.close();
					ostream.close();

					endTimeFileIO = System.currentTimeMillis();
					/* Decryption End */

					decryptionTimeFileIO += endTimeFileIO - startTimeFileIO;
					// The one-second pause comes after endTimeFileIO, so it falls outside both
					// timing totals.
					System.gc();
					Thread.sleep(1000);
				}

				catch (Exception e) {
					// A failed file is recorded in out, its encrypted file is kept, and the loop
					// moves on to the next file.
					out += "Error: " + e.getMessage() + "\n";
					e.printStackTrace();
					continue;
				}

				final Bitmap bitmap;
				// The choice goes by substring: a name with ".mp4" anywhere gets the video icon,
				// ".mp3" gets the audio icon, and anything else is decoded from disk as an image.
				if (decryptFilePath.contains(".mp4")) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video2);
				} else if (decryptFilePath.contains(".mp3")) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio);
				} else {
					InputStream is = null;
					try {
						is = new FileInputStream(decryptFilePath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// With inSampleSize 8 each side is cut to an eighth, so a 4000 x 3000 image
					// decodes as 500 x 375, using 64 times fewer pixels.
					bitmap = BitmapFactory.decodeStream(is, null, opt);
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A file that is not an image has no preview to show.
						if (bitmap != null)
							media.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (scaledWidth/2),scaledHeight, false));
					}
				});
				// Gives each preview a second on screen before the next file's lock picture
				// replaces it.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Deleting the encrypted file
				new File(encryptedFilePath).delete();
			}

			return "success";
		}



		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clearing the shared list means a later run decrypts nothing unless the list is
			// filled again.
			EncryptMediaScreen.inputMediaFiles.clear();
			bar.setVisibility(View.GONE);
			
			Intent intent = new Intent();
			intent.putExtra("DECRYPTION_TIME", decryptionTime);
			intent.putExtra("DECRYPTION_TIME_IO", decryptionTimeFileIO);
			setResult(RESULT_OK, intent);
			
			finish();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			int index = progress[0];
			// fileIndex is zero-based, so the first of five files reads as 1 of 5.
			String msg = getString(R.string.decrypting)+" "+(index + 1) +" "+getString(R.string.of)+" "+totalFileCount+" "+getString(R.string.files);
			appStatus.setText(msg);
		
		}

	}
}
