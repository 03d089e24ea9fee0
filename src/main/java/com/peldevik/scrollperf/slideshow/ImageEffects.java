/*
 * Turns a folder of photos into a timed slideshow video. Each selected image is decoded at reduced
 * size, shown on screen and put through a filter, rotation or collage sequence, and every
 * resulting frame is saved as a numbered JPEG. A bundled ffmpeg executable then encodes the frames
 * with an audio track into an MP4. onCreate reads the run settings from the launching Intent,
 * clears the frame folder and extracts ffmpeg; the first onResume starts ConvertImages, whose
 * completion calls generateVideo, which runs GenerateSlideShowVideo. The worker thread and the UI
 * thread hand off each frame through viewSet and itemLock. The accumulated static timings become
 * an XML score, written as 0 unless the video has the expected size.
 */
package com.peldevik.scrollperf.slideshow;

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
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevik.scrollperf.R;
import com.peldevik.scrollperf.util.BenchmarkUtils;
import com.peldevik.scrollperf.util.ImageTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Random;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ImageEffects extends Activity {

    /**
     * Result codes passed to setResult: XPRT_RES_OK when the run was launched by the harness,
     * MANUAL_RUN when a user confirms the closing dialog.
     */
    public static final int XPRT_RES_OK = 222;
    public static final int MANUAL_RUN = 111;
    /**
     * Output size passed to ffmpeg as -s 1280X720, and the only dimensions isGeneratedVideoOK
     * accepts.
     */
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    /**
     * These three initial values are replaced from Intent extras in every onCreate, so without
     * extras a run uses 5 fps, 20 seconds and seed 0.
     */
    public static int targetFPS = 2;
    public static int targetVideoDurationSeconds = 20;
    public static long seed = 1193046;
    public static String TAG = "Slideshow";
    public static String audioClipLocation;
    private Bitmap bm;
    /**
     * Decodes at one eighth of the width and height, so a 4000x3000 photo becomes 500x375, which
     * keeps effects and collages small.
     */
    private static final int INSAMPLE_SIZE = 8;
    /**
     * Poll interval in milliseconds; the worker sleeps at least this long after each published
     * frame, so every frame stays on screen for at least half a second.
     */
    public static final int displayTime = 500;
    /**
     * Reading EffectMap.upperbound here initializes EffectMap, whose static block also assigns
     * these three fields. With six constants both paths give COLLAGE_MULTI 6, ROTATE_MULTI 7 and
     * numberEffects 8.
     */
    public static int ROTATE_MULTI = EffectMap.upperbound + 2;
    public static int COLLAGE_MULTI = EffectMap.upperbound + 1;
    public static int numberEffects = COLLAGE_MULTI + 2;
    //This will be used to sync internal functions with what's actually displayed
    public static Object itemLock = new Object();
    /**
     * Volatile because the worker reads it in its sleep loop without taking itemLock, while
     * onProgressUpdate sets it on the UI thread.
     */
    public static volatile boolean viewSet = false;
    private ImageView viewImage;
    private BitmapFactory.Options options;
    /**
     * Both paths are overwritten in onCreate, from the IMAGE_FOLDER and RESULTS_FILE extras or
     * their fallbacks.
     */
    private String imageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/content/Album";
    private String xmlFileName = Environment.getExternalStorageDirectory() + "/Android/data/com.peldevik/PeldeVik/";
    private File folder;
    private File output;
    private File[] fileList;
    private String resultsFile;
    final Handler h = new Handler();
    /**
     * Seeded in onCreate, so a given seed always yields the same sequence of effect labels shown
     * before each image.
     */
    Random myRandom = null;
    private boolean runByHarness;
    /**
     * Keeps a later onResume, for example after the screen turns back on, from starting a second
     * conversion pass.
     */
    private boolean conversionStarted = false;

    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    /**
     * Frames per second of the latest frame, computed as 1000 divided by its measured
     * milliseconds; prevPps holds the value it replaced.
     */
    double prevPps = 0;
    double pps = 0;
    /**
     * Static so the two AsyncTasks and onPostExecute share them; onCreate resets both timings to
     * zero.
     */
    public static long imageConversionTime = 0;
    public static long videoGenerationTime = 0;
    /**
     * Set by generateVideo and read back by isGeneratedVideoOK to inspect the encoded file.
     */
    public static String outputFilePath = null;
    /**
     * Indices 0 to 5 follow the EffectMap order, and 6 and 7 match COLLAGE_MULTI and ROTATE_MULTI.
     * The English name is then used as the key for BenchmarkUtils.getTranslationForResourceValue,
     * and any other value gives Invalid.
     */
    String getEffectString(int value) {
    	String retVal;
    	switch(value) {
    	case 0:
    		retVal = "Invert";
    		break;
    	case 1:
    		retVal = "Grayscale";
    		break;
    	case 2:
    		retVal = "Sepia";
    		break;
    	case 3:
    		retVal = "Snow";
    		break;
    	case 4:
    		retVal = "Vignette";
    		break;
    	case 5:
    		retVal = "Tint Brightness";
    		break;
    	case 6:
    		retVal = "Collage";
    		break;
    	case 7:
    		retVal = "Rotation";
    		break;
    	default:
    		retVal = "Invalid";
    		break;
    	}
    	return retVal;
    }

    /**
     * Appends one stepped segment: the line starts at preValue at xValue, jumps to curValue at
     * xValue + 0.5 and holds it to xValue + 1. The segment is coloured by getMOSColor of 1 /
     * curValue, so a rate of 4 per second becomes 0.25 s and is drawn lime.
     */
    void drawContinuousChart(double xValue, double preValue, double curValue) {
        int mosColor = getMOSColor(1.0/curValue);
        XYSeries mLocalCurrentSeries = new XYSeries("");

        mLocalCurrentSeries.add(xValue, preValue);
        mLocalCurrentSeries.add(xValue + 0.5, curValue);
        mLocalCurrentSeries.add(xValue + 1, curValue);

        mDataset.addSeries(mLocalCurrentSeries);

        XYSeriesRenderer mLocalCurrentRenderer = new XYSeriesRenderer();
        mLocalCurrentRenderer.setColor(mosColor);
        mLocalCurrentRenderer.setLineWidth(7.0f);
        mLocalCurrentRenderer.setFillPoints(true);

        mRenderer.addSeriesRenderer(mLocalCurrentRenderer);

        mChart.repaint();
    }

    /**
     * Maps a duration in seconds to a colour band: up to 0.15 forest green, below 1 lime, below 2
     * yellow, below 5 sienna, otherwise red; 1.5 s falls in yellow.
     */
    public int getMOSColor(double mSec) {
        int nColor = 0;

        if (mSec <= 0.15)
            nColor = Color.rgb(34, 139, 34); // forest green
        else if (mSec < 1.0)
            nColor = Color.rgb(0, 255, 0); // lime
        else if (mSec < 2.0)
            nColor = Color.rgb(255, 255, 0);// yellow
        else if (mSec < 5.0)
            nColor = Color.rgb(162, 82, 45); // sienna
        else
            nColor = Color.rgb(255, 0, 0); // red

        return nColor;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow_main);
        // Keeps the screen on for the whole run, because each frame waits on the UI thread to
        // display it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		viewImage = (ImageView) findViewById(R.id.image);

        
        TextView tvTitle = (TextView) findViewById(R.id.benchmark_workload);
        tvTitle.setText(getString(R.string.benchmark_app_name) + " | " + getString(R.string.create_slideshow));

        // Description from activity
        Intent paramIntent = getIntent();
        imageFolder = paramIntent.getStringExtra("IMAGE_FOLDER");
        if (imageFolder == null)
            imageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/content/Album" ;
        resultsFile = paramIntent.getStringExtra("RESULTS_FILE");
        if (resultsFile == null)
            resultsFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/SlideshowResults.txt" ;
        else
        	Log.e(TAG,"ResultsFile = " + resultsFile);
        
        // Read and logged, but the XML score below is written to xmlFileName, which is
        // resultsFile.
        wkldResults = paramIntent.getStringExtra("WKLD_RESULTS");
        if (wkldResults == null)
            wkldResults = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/SlideshowResults.txt"; 
        else
        	Log.e(TAG,"ResultsFile = " + wkldResults);
        
        imageConversionTime = 0;
        videoGenerationTime = 0;
        targetFPS = paramIntent.getIntExtra("TARGET_FPS", 5);
        targetVideoDurationSeconds = paramIntent.getIntExtra("CLIP_TIME_IN_SECONDS", 20);
        seed = paramIntent.getIntExtra("RANDOM_NUMBER_SEED", 0);
        audioClipLocation = paramIntent.getStringExtra("AUDIO_CLIP_PATH");
        runByHarness = paramIntent.getBooleanExtra("RUN_BY_HARNESS", false);
        // The logging tag comes from an extra whose key is SlideShow, with SlideShow as the
        // fallback.
        TAG = paramIntent.getStringExtra("SlideShow");
        if (TAG == null)
        	TAG = "SlideShow";
        
        xmlFileName = resultsFile;
        
        folder = new File(imageFolder);
        // Old frames are deleted so that none from an earlier, longer run can join the
        // image-NNN.jpg sequence that ffmpeg reads.
        output = new File(BenchmarkUtils.getPeldeVikRootDir() + "content/filesforvideo/");
        if (!output.exists()) {
        	output.mkdirs();
        } else { // Need to clear out the files in here
        	String [] children = output.list();
        	for (int i = 0; i < children.length; i++)
        	{
        		Log.e(TAG,"Deleting " + children[i]);
        		new File(output,children[i]).delete();
        	}
        }
        	
        // A path that is not a directory is treated as a one-element list containing that single
        // file.
        if (folder.isDirectory()) {
            fileList = folder.listFiles();
            Log.e("Slideshow","Num of files = " + fileList.length);
        } else {
            fileList = new File[1];
            fileList[0] = folder;
        }
        if (fileList.length != 0)
            Arrays.sort(fileList, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return String.valueOf(f1.getName()).compareTo(f2.getName());
                }
            });
        for (int i=0; i < fileList.length; i++) {
        	Log.i(TAG, "file[" + i + "]=" + fileList[i]);
        }
        // The same options object decodes both the main images and the collage neighbours, so all
        // of them share the sample size and ARGB_8888 config.
        options = new BitmapFactory.Options();
        options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize=INSAMPLE_SIZE;
		myRandom = new Random();
		myRandom.setSeed(seed);

		/*
		 * Extract the native application ffmpeg_mt from assets.
		 */
	      final String fromArch;
	      String curArch = System.getProperty("os.arch").toLowerCase();
		Log.e(TAG,"Arch=" + curArch);
	      // Picks the ffmpeg asset for the CPU: 64-bit ARM and x86 builds, 32-bit builds on API 21
	      // and later, and the mt builds on older releases.
	      if (curArch.contains("aarch64")) {
	        fromArch = "ffmpeg_arm_64";
	      } else if (curArch.contains("arm")) {
	        if (Build.VERSION.SDK_INT >= 21) {
	          fromArch = "ffmpeg_arm_32";
	        } else {
	          fromArch = "ffmpeg_mt_arm";
	        }
	      } else if (curArch.contains("86")) {
	        if (Build.CPU_ABI.contains("86_64")) {
	          fromArch = "ffmpeg_x86_64";
	        } else if (Build.VERSION.SDK_INT >= 21) {
	          fromArch = "ffmpeg_x86_32";
	        } else {
	          fromArch = "ffmpeg_x86_mt";
	        }
	      } else {
	        // On an unknown architecture the activity finishes and returns before any extraction
	        // is started.
	        Toast.makeText(getApplicationContext(), "Architecture not supported", Toast.LENGTH_SHORT).show();
	        finish();
	        return;
	      } 
		// With AsyncTask's default serial executor, this extraction runs before the ConvertImages
		// task started from onResume.
		new ExtractNativeAppFromAssets(fromArch,"ffmpeg_mt").execute();
	}

	/**
	 * The first resume starts the conversion pass, which runs on through later pauses.
	 */
	@Override
    public void onResume() {
        super.onResume();
        //Do actual processing here
        if (!conversionStarted) {
            // The flag is set before execute, so only the first resume ever creates the task.
            conversionStarted = true;
            new ConvertImages().execute();
        }
    }
	
	/**
	 * Deletes any previous XPRTSlideShow.mp4 first, so the later size check can only pass for a
	 * file written by this run. The View is passed along only to build the closing dialog.
	 */
	protected boolean generateVideo(View v) {
		// Create the path
		File actPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if (!actPath.exists())
			actPath.mkdirs();
		outputFilePath = actPath.getAbsolutePath() + File.separator + "XPRTSlideShow.mp4";
		File f = new File(outputFilePath);
		if (f.exists())
			f.delete();
		Log.e(TAG,"outputFilePath = " + outputFilePath);
		String sAudioPath = Environment.getExternalStorageDirectory() + "/Android/data/com.peldevik/PeldeVik/content/slideshow_audio.mp4";
		String resString = Integer.toString(VIDEO_WIDTH) + "X" + Integer.toString(VIDEO_HEIGHT);
		// ffmpeg reads the frames at targetFPS, adds the fixed audio file and cuts the output at
		// targetVideoDurationSeconds. It scales to 1280X720 with libx264, using one thread per CPU
		// counted by getNumProcessors.
		String [] commandArray = {
			"/data/data/" + getPackageName() + "/ffmpeg_mt",
			"-r",
			Integer.toString(targetFPS),
			"-i",
			output.getAbsolutePath() + "/image-%3d.jpg",
			"-i",
			sAudioPath,
			"-t",
			String.valueOf(targetVideoDurationSeconds),
			"-strict",
			"experimental",
			"-y",
			"-s",
			resString,
			"-vcodec",
			"libx264",
			"-threads",
			Integer.toString(getNumProcessors()),
			outputFilePath
			};
		new GenerateSlideShowVideo(commandArray, v).execute((Void[])null);
		return true;
	}

	private String wkldResults;
	private GraphicalView mChart;
	/**
	 * Replaces the file's contents with resultString; a write failure is only logged, and the
	 * caller continues.
	 */
	private void WriteResultsFile(String wkldResultsPath,
									String resultString) {
        //Write the file out.
        try {
        	Log.e(TAG,"Name of file = " + wkldResultsPath);
            File opFile = new File(wkldResultsPath);
            Log.e(TAG,"File to write to = " + opFile);
            FileOutputStream fos = new FileOutputStream(opFile);
            fos.write(resultString.getBytes());
            fos.close();
        }
        catch (IOException e) {
            Log.e(TAG, "Unable to write to file", e);
        }

	}
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	/**
	 * Runs the frame loop off the UI thread, publishing each frame and blocking until the UI has
	 * shown it. Its completion starts video encoding.
	 */
	private class ConvertImages extends AsyncTask<String, Integer, String> {
		FileInputStream currentImage;
		Bitmap bitmap = null;
		Bitmap newBitmap = null;
		Bitmap currentBitmap = null;
		/**
		 * maxImages is fixed when the task is created, which happens after onCreate has filled
		 * fileList.
		 */
		int imageNum = 0, maxImages = fileList.length, imageIndex = 0;

        @Override
        protected void onProgressUpdate(Integer... values) {
        	int effectId = values[0];
        	Log.e("Slideshow","in onProgressUpdate");

            if(currentBitmap != null && !currentBitmap.isRecycled()) {
            	viewImage.setImageBitmap(currentBitmap);
            }
            TextView tv = (TextView) findViewById(R.id.effect);
            tv.setText(getString(R.string.applying) + " " + BenchmarkUtils.getTranslationForResourceValue(getEffectString(effectId),ImageEffects.this));
            synchronized(itemLock) {
            	ImageEffects.viewSet = true;
            }
        }

		@Override
		protected String doInBackground(String... params) {
			//This basically means run through all the images,
			//get next image, apply effect, push out a progress, wait for UI to push out progress
	        int effectIndex, nEffectsCompleted = 0;
	        long fileReadTime = 0, preConversionTime;
	        long postConversionTime ,startReadTime = 0, writeStartTime, writeEndTime;
	        Log.e("Slideshow","in doInBackground");
	        int totalImages = ImageEffects.targetVideoDurationSeconds * ImageEffects.targetFPS;
	        imageNum = 0;
	        // imageNum only advances for each frame actually written
	        while (imageNum < totalImages) {
	        	// The index is advanced before use, so with five files the visit order is 1, 2, 3,
	        	// 4, 0, 1 and so on.
	        	imageIndex = (imageIndex + 1) % maxImages;
                // Files whose entry is false give no frame, and the loop keeps cycling until
                // enough frames come from the selected ones.
                if(FirstScreen.thumbnailSelected[imageIndex])
		        {
		            try {
		            	Log.e("Slideshow","New File input stream, imageIndex = " +  imageIndex);
		            	Log.e("Slideshow","Name of file =" + fileList[imageIndex].getName());
		            	startReadTime = System.currentTimeMillis();
		                currentImage = new FileInputStream(fileList[imageIndex]);
		                // Dropping the previous reference and requesting a collection before
		                // decoding lets the old image be reclaimed before the next one is
		                // allocated.
		                if(bitmap != null) {
		                	bitmap = null;
		                	System.gc();
		                }
		                bitmap = BitmapFactory.decodeStream(currentImage, null, options);
		                currentImage.close();
		                // A file that does not decode gives no frame.
		                if (bitmap == null)
		                	continue;
		                currentBitmap = bitmap;
		            	fileReadTime = System.currentTimeMillis();
		            	// Only the read time is counted; none of the sleeps in the wait loops are
		            	// added to imageConversionTime.
		            	imageConversionTime += fileReadTime - startReadTime;
		                synchronized(itemLock) {
		                	ImageEffects.viewSet = false;
		                }
		                // Shows the undecoded original with a random effect label; this label need
		                // not match the effect chosen below.
		                effectIndex = Math.abs(myRandom.nextInt()) % numberEffects;
		                publishProgress(effectIndex);
		                // Sleeps at least once, then keeps sleeping until onProgressUpdate has set
		                // viewSet, so the worker never overwrites a frame before it is shown.
		                do {
		                	try {
		                		Thread.sleep(displayTime);
		                	} catch (InterruptedException e) {
		                		e.printStackTrace();
		                	}
		                } while(ImageEffects.viewSet == false);

		            } catch (IOException e) {
		                e.printStackTrace();
		            }
                	// The applied effect cycles with the count of processed images: counts 0 to 5
                	// apply single filters, 6 makes a collage, 7 a rotation, and 8 starts over at
                	// 0.
                	effectIndex = (nEffectsCompleted % numberEffects);
	                nEffectsCompleted++;
		            // A single filter yields exactly one frame and one imageNum step.
		            if(effectIndex <= EffectMap.upperbound) {
		            	preConversionTime = System.currentTimeMillis();
		            	newBitmap = applyEffect(EffectMap.values()[effectIndex], bitmap);
		            	postConversionTime = System.currentTimeMillis();
		            	imageConversionTime += postConversionTime - preConversionTime;
		            	currentBitmap = newBitmap;
		            	synchronized(itemLock) {
		                	ImageEffects.viewSet = false;
		                }
	                    publishProgress(effectIndex);
	                    writeStartTime = System.currentTimeMillis();
		                writeBitmapToFile(newBitmap,imageNum);
		                writeEndTime = System.currentTimeMillis();
		                imageConversionTime += writeEndTime - writeStartTime;
		                do {
		                	try {
		                		Thread.sleep(displayTime);
		                	} catch (InterruptedException e) {
		                		e.printStackTrace();
		                	}
		                } while(ImageEffects.viewSet == false);
		                prevPps = pps;
		                // Rate for this frame from read, effect and write milliseconds; for
		                // example 40 + 60 + 100 = 200 ms gives 5.0.
		                pps = 1000.0/((fileReadTime - startReadTime) + (postConversionTime - preConversionTime) + (writeEndTime - writeStartTime));
	                    Log.e(TAG,"pps = " + pps);
		                newBitmap = null;
		                System.gc();
		                imageNum++;
		            }
		            else if (effectIndex == ROTATE_MULTI) {
		            	int rotationSteps = 30;
		            	int rotationDegree = 360;
		            	int numPics = rotationDegree/rotationSteps;
		            	int finalWidth = bitmap.getWidth(), finalHeight = bitmap.getHeight();
		            	int newWidth, newHeight;
		            	for(int im = 0; im < numPics; im++) {
		            		Log.e(TAG,"Before calling rotate. im = " + im);
		            		// The frames grow from 1/12 to full size, so for a 500x375 image frame
		            		// 0 is 41x31 and frame 11 is 500x375.
		            		newWidth = (int)(finalWidth*((float)(im + 1)/(float)numPics));
		            		newHeight = (int)(finalHeight*((float)(im + 1)/(float)numPics));
		            		Log.e(TAG,"newWidth,newHeight = " + newWidth + "," + newHeight);
		            		long rotateStartTime = System.currentTimeMillis();
		            		newBitmap = new ImageTransformer().rotate(bitmap, im*rotationSteps, newWidth, newHeight);
		            		long rotateEndTime = System.currentTimeMillis();
		            		imageConversionTime += rotateEndTime - rotateStartTime;
			            	currentBitmap = newBitmap;
			            	synchronized(itemLock) {
			                	ImageEffects.viewSet = false;
			                }
		                    publishProgress(effectIndex);
		                    writeStartTime = System.currentTimeMillis();
			                writeBitmapToFile(currentBitmap,imageNum);
			                writeEndTime = System.currentTimeMillis();
			                imageConversionTime += writeEndTime - writeStartTime;
			                do {
			                	try {
			                		Thread.sleep(displayTime);
			                	} catch (InterruptedException e) {
			                		e.printStackTrace();
			                	}
			                } while(ImageEffects.viewSet == false);
			                prevPps = pps;
			                pps = 1000.0/((writeEndTime - writeStartTime) + (rotateEndTime - rotateStartTime));
		                    Log.e(TAG,"pps = " + pps);
			                newBitmap = null;
			                System.gc();
			                imageNum++;
			                // Stops the sequence as soon as the frame target is reached, even
			                // partway through the twelve frames.
			                if(imageNum >= totalImages)
			                	break;
		            	}
		            }
		            else if (effectIndex == COLLAGE_MULTI) {
		            	int numPics = 4;
		            	// imageIndex is already below fileList.length, so startIndex equals it,
		            	// and the neighbouring files are taken in list order whether or not they
		            	// are selected.
		            	int startIndex = imageIndex%fileList.length;
		            	for(int im = 1; im <= numPics; im++) {
		            		long collageStartTime = System.currentTimeMillis();
		            		currentBitmap = createCollage(bitmap, im, startIndex);
		            		long collageEndTime = System.currentTimeMillis();
		            		imageConversionTime += collageEndTime - collageStartTime;
			            	newBitmap = currentBitmap;
			            	synchronized(itemLock) {
			                	ImageEffects.viewSet = false;
			                }
		                    Log.e(TAG,"COLLAGE_MULTI = " + COLLAGE_MULTI);
		                    publishProgress(COLLAGE_MULTI);
		                    writeStartTime = System.currentTimeMillis();
			                writeBitmapToFile(currentBitmap, imageNum);
			                writeEndTime = System.currentTimeMillis();
			                imageConversionTime += writeEndTime - writeStartTime;
			                do {
			                	try {
			                		Thread.sleep(displayTime);
			                	} catch (InterruptedException e) {
			                		e.printStackTrace();
			                	}
			                } while(ImageEffects.viewSet == false);
			                prevPps = pps;
			                pps = 1000.0/((collageEndTime - collageStartTime) + (writeEndTime - writeStartTime));
		                    Log.e(TAG,"pps = " + pps);
			                newBitmap = null;
			                System.gc();
			                imageNum++;
		            	}

		            	for(int im = 3; im > 0; im--) {
		            		long collageStartTime = System.currentTimeMillis();
		            		currentBitmap = createCollage(bitmap, im, startIndex);
		            		long collageEndTime = System.currentTimeMillis();
		            		imageConversionTime += collageEndTime - collageStartTime;
			            	newBitmap = currentBitmap;
			            	synchronized(itemLock) {
			                	ImageEffects.viewSet = false;
			                }
		                    publishProgress(COLLAGE_MULTI);
		                    writeStartTime = System.currentTimeMillis();
			                writeBitmapToFile(currentBitmap, imageNum);
			                writeEndTime = System.currentTimeMillis();
			                imageConversionTime += writeEndTime - writeStartTime;
			                prevPps = pps;
			                pps = 1000.0/((collageEndTime - collageStartTime) + (writeEndTime - writeStartTime));
		                    Log.e(TAG,"pps = " + pps);
			                do {
			                	try {
			                		Thread.sleep(displayTime);
			                	} catch (InterruptedException e) {
			                		e.printStackTrace();
			                	}
			                } while(ImageEffects.viewSet == false);
			                newBitmap = null;
			                System.gc();
			                imageNum++;

		            	}
		            }
		        }
	        }
	        // The total covers reading, effects and JPEG writes, but not the display waits.
	        Log.i(TAG,"Conversion time = " + imageConversionTime);
	        return null;
		}
		
		/**
		 * Builds a canvas three times the width and height of inpMap and places up to four photos,
		 * starting at fileList[startIndex], one per quadrant. Each photo gets its own filter and
		 * tilt. inpMap is used only for size and config; numPictures must be 1 to 4 because of the
		 * four-entry arrays.
		 */
		public Bitmap createCollage(Bitmap inpMap, int numPictures, int startIndex) {
			int[] effects = new int[4];
			effects[0] = 1;
			effects[1] = 2;
			effects[2] = 3;
			effects[3] = 4;
			float[] angles = {-20.0f, -10.0f,15.0f, 5.0f };
			Bitmap[] bmp = new Bitmap[numPictures];
			Bitmap cs = null;
			try {
				// Opening and closing the first file means that one which cannot be opened throws
				// before the canvas exists, and the method returns null.
				InputStream is = new FileInputStream(fileList[startIndex]);
				is.close();
				int wi = inpMap.getWidth();
				int hi = inpMap.getHeight();
				Bitmap.Config config = inpMap.getConfig();
				// For a 500x375 input, the canvas is 1500x1125 and each quadrant starts at 750
				// across or 562.5 down.
				int wo = wi * 3;
				int ho = hi * 3;
				Bitmap newbitmap;

				cs = Bitmap.createBitmap(wo, ho, config);
				Canvas canvas = new Canvas(cs);
				float left = 0.0f;
				float top = 0.0f;
				for (int i = 0; i < numPictures; i++)
				{
					//Apply an effect to the next image from the folder
					InputStream is1;
					// The modulo wraps past the end of the list, so a start at the last file
					// continues with file 0.
					is1 = new FileInputStream(fileList[(startIndex + i)%(fileList.length)]);
					Bitmap bitmap = BitmapFactory.decodeStream(is1, null, options);
					is1.close();
					// A file that does not decode leaves its quadrant empty.
					if (bitmap == null)
						continue;
					// Photo i gets effect effects[i] (grayscale, sepia, snow, vignette) and tilt
					// angles[i].
					newbitmap = applyEffect(EffectMap.values()[effects[i]], bitmap);
					Matrix matrix = new Matrix();
					matrix.postRotate(angles[i], wi/2, hi/2);
					Log.e(TAG, "Bitmap #" + i +"bitmap width = " + newbitmap.getWidth() + ",wi = " + wi);
					// The crop to wi by hi assumes each filtered photo is at least as large as
					// inpMap. With filtering on, the rotated result is the bounding box of the
					// tilted image.
					bmp[i] = Bitmap.createBitmap(newbitmap,0,0, wi, hi, matrix, true);
					// Because i is always below numPictures, i % numPictures is just i.
					switch (i % numPictures)
					{
					case 0:
						//Top left quadrant
						left = 0.0f;
						top = 0.0f;
						break;
					case 1:
						//Top right quadrant
						left = wo/2.0f;
						top = 0.0f;
						break;
					case 2:
						//Bottom left quadrant
						left = 0.0f;
						top = ho/2.0f;
						break;
					case 3:
						//Bottom right quadrant
						left = wo/2.0f;
						top = ho/2.0f;
						break;
					}
					// Each photo is drawn at its quadrant's top-left corner, leaving the unused
					// quadrants blank.
					canvas.drawBitmap(bmp[i], left, top, null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.e(TAG,"returning a bitmap from create canvas!, cs = " + cs);
			return cs;
		}

		/**
		 * Writes frame fileIndex as a JPEG at quality 100. A failure is only logged, which leaves
		 * a gap or a broken file in the numbered sequence.
		 */
		private void writeBitmapToFile(Bitmap bitmap, int fileIndex) {
			OutputStream fout=null;
			// Pads to at least three digits, so 7 becomes image-007.jpg and 1234 becomes
			// image-1234.jpg.
			DecimalFormat df = new DecimalFormat("#000");
			String opfileName = "image-" + df.format(fileIndex) + ".jpg";
			Log.e("Slideshow","Writing bitmap to " + opfileName);
			File file = new File(output, opfileName);
			try {
		       fout = new FileOutputStream(file);
		       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
		       fout.flush();
		       fout.close();

			} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			} catch(IOException e2) {
			e2.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG, "Caught exception " + e);
				Log.e(TAG, "bitmap = " + bitmap + ", fout = " + fout);
			}
		}
		
		/**
		 * Maps each of the six constants to one ImageTransformer call that returns a new bitmap.
		 */
		private Bitmap applyEffect(EffectMap effectIndex, Bitmap bitmap) {
			Log.e("Slidshow","Applying effect #" + effectIndex);
			Bitmap newBitmap;
			switch(effectIndex) {
				case INVERT_NDK:
					newBitmap = new ImageTransformer().doInvertNDK(bitmap);
					break;
				case GRAY_SCALE_NDK:
					newBitmap = new ImageTransformer().applyGrayscaleNDK(bitmap);
					break;
									
				case SEPIA_NDK:
					newBitmap = new ImageTransformer().applySepiaNDK(bitmap);
					break;
				case SNOW_EFFECT_NDK:
					newBitmap = new ImageTransformer().applySnowEffectNDK(bitmap);
					break;
				case VIGNETTE_NDK:
					newBitmap = new ImageTransformer().applyVignetteNDK(bitmap);
					break;
				case TINT_BRIGHTNESS_NDK:
					newBitmap = new ImageTransformer().applyTintWithBrightness(bitmap);
					break;

				default:
					newBitmap = null;
			}
			return newBitmap;
		}

		protected void onPostExecute(String result) {
            super.onPostExecute(result);
			// Then encoding is started from the UI thread with the content root view as the anchor
			// for the final dialog.
			viewImage.setImageBitmap(bm);
			generateVideo(findViewById(android.R.id.content));	
		}
	}
	/**
	 * Runs the ffmpeg command while holding a wake lock, validates the output and deletes the
	 * frames. It then writes the score and closes the activity.
	 */
	private class GenerateSlideShowVideo extends AsyncTask<Void,Void,Void> {
		PowerManager.WakeLock wl;
		long startEncodeTime = 0;
		int exitCode = 0;
		String[] commandArray;
		View parentView;
		public GenerateSlideShowVideo(String[] myCommandArray, View v)
		{
			commandArray = myCommandArray;
			parentView = v;
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // A screen-dim wake lock acquired here is released in onPostExecute, so the device
	        // stays awake for the entire encode.
	        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoTrim");            
	        wl.acquire();
	        startEncodeTime = System.currentTimeMillis(); 
	        tv = (TextView) findViewById(R.id.effect);
	        tv.setText(getString(R.string.generating_video) + "...");
	        viewImage.setImageResource(R.drawable.video_reel);
	        progressBar = (ProgressBar)findViewById(R.id.progressBar);
	        progressBar.setVisibility(View.VISIBLE);
	        df = new DecimalFormat("0.0");
		}
		ProgressBar progressBar;
		TextView tv;
		DecimalFormat df;
		/**
		 * Shows the elapsed encode time with one decimal, such as 12.3 s, for each published
		 * progress update.
		 */
		protected void onProgressUpdate(Void ... values)
		{
			super.onProgressUpdate(values);
			double timeInSec= ((double) (System.currentTimeMillis() - startEncodeTime))/1000;
			tv.setText(getString(R.string.encoding_video_elapsed_time) + " = " + df.format(timeInSec) + " s");

		}
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
	        progressBar.setVisibility(View.INVISIBLE);
	        String resultString;
	        // The score is whole seconds by integer division: 45300 + 12800 ms gives 58.
	        if(exitCode == 0)
				resultString = "<test>\n" + "\t<name>Create Slideshow</name>\n" + 
								"\t<score>" + (imageConversionTime + videoGenerationTime)/1000 + "</score>\n" + 
								"\t<units>seconds</units>\n" + "</test>\n" ;
	        else
	        	resultString = "<test>\n" + "\t<name>Create Slideshow</name>\n" + 
	        					"\t<score>0</score>\n" + "\t<units>" + "seconds" + "</units>\n" + "</test>\n" ;
	        // Any old results file is deleted first, then the new XML is written to the same path.
	        File xmlFile = new File(xmlFileName);
	        if(xmlFile.exists())
	        	xmlFile.delete();
	        WriteResultsFile(xmlFileName,resultString);
			wl.release();
	        // Unlike the score, the message keeps fractions, so the same timings read 58.1
	        // seconds.
	        String message = "Generated slide show in " + (((double)videoGenerationTime + (double)imageConversionTime)/1000) + " seconds";
	        // For a manual run the dialog's OK button finishes the activity and kills the process;
	        // for a harness run it finishes at once with XPRT_RES_OK.
	        if(runByHarness == false) {
		        new AlertDialog.Builder(parentView.getContext()).
				setTitle("SlideShow Generator").setMessage(message).
				setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if(runByHarness == false)
							setResult(MANUAL_RUN);
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
	        } else {
	        	setResult(XPRT_RES_OK);
	        	finish();
	        }
			// show is not modal, so this runs right after the dialog appears, before OK is
			// pressed.
			new BenchmarkUtils().dumpLogcatAndClear(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String commandStr = "";
				for (int i = 0; i < commandArray.length; i++) {
					commandStr = commandStr + commandArray[i] + " ";
				}
	    	    
				Log.i(TAG, "in running command: " + commandStr);
	    	    long startTime = System.currentTimeMillis();
				ProcessBuilder pb = new ProcessBuilder(commandArray);
	    	    pb.redirectErrorStream(true);
	    	    Process process = pb.start();
	    	    // The output is read to its end, so a full pipe never blocks the child.
	    	    byte[] outputBuffer = new byte[4096];
	    	    while (process.getInputStream().read(outputBuffer) != -1) {
	    	    }
	    	    
	    	    // Only an empty file is created if absent; this method writes nothing to it.
	    	    File myFile = new File(Environment.getExternalStorageDirectory() + "/opfile");
	    	    if (!myFile.exists())
	    	    	myFile.createNewFile();

    			exitCode = process.waitFor();
				long curTime = System.currentTimeMillis();
    			Log.e(TAG,"exitCode = " + exitCode);
    	    	// A nonzero exit returns early with videoGenerationTime -1, skipping validation
    	    	// and frame deletion. exitCode stays nonzero, so the score is 0.
    	    	if (exitCode != 0) {
    	    		videoGenerationTime = -1;
    	    		return null;
    	    	} else {
    	    		videoGenerationTime = curTime - startTime;
    	    		Log.e(TAG,"VideoEncode time = " + videoGenerationTime);
    	    	}
	    	} catch (IOException e) {
	    	    Log.e(TAG, "RunVideoTrimCommand failed", e);
	    	} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The final exitCode comes from the file check, so if ffmpeg could not even be started
			// and no video exists, the result is 1.
			if (isGeneratedVideoOK())
			{
				exitCode = 0;
			}
			else
			{
				exitCode = 1;
			}
			// Frames are removed only on this path, which is reached after a zero exit or a caught
			// exception.
			deleteGeneratedFiles();
			return null;
		}
		private void deleteGeneratedFiles() {
        	String [] children = output.list();
        	for (int i = 0; i < children.length; i++)
        	{
        		Log.e(TAG,"Deleting " + children[i]);
        		new File(output,children[i]).delete();
        	}
		}

		/**
		 * Passes only when the encoded file reports exactly 1280 width and 720 height. The audio
		 * flag is logged but not checked, and a missing file makes setDataSource throw and yields
		 * false.
		 */
		private boolean isGeneratedVideoOK() {
			boolean retBool;
			retBool = false;	
			MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
			try {
				mediaRetriever.setDataSource(outputFilePath);
				String height = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				String width = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String hasAudio = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
				Log.e(TAG,"retBool, width, height = " + hasAudio + "," + width + "," + height);	
				// A missing height or width makes Integer.parseInt throw NumberFormatException,
				// which yields false.
				if ((Integer.parseInt(height) == VIDEO_HEIGHT)) {
					Log.e(TAG,"Height matched");
					if ((Integer.parseInt(width) == VIDEO_WIDTH)){
						Log.e(TAG,"Width matched");
				    	retBool = true;
					} else
						Log.e(TAG,"Width didn't match");
				}
				else
					Log.e(TAG,"Height didn't match");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e2) {
				e2.printStackTrace();
				Log.e(TAG,outputFilePath + " was not generated?");
			}
			try {
				mediaRetriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return retBool;
	}
	}
	/**
	 * Its empty onBackPressed keeps the back key from dismissing the dialog.
	 */
	class MyProgressDialog extends ProgressDialog
	{

		public MyProgressDialog(Context context) {
			super(context);
		}
		@Override
		public void onBackPressed() {
			//Intentionally empty
		}
		
	}
	
    /**
     * Copies a stream line by line into a file under external storage named error_ plus the type,
     * such as error_OUTPUT, until the stream ends.
     */
    public static class StreamGobbler extends Thread
    {
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type)
        {
            this.is = is;
            this.type = type;
        }

        public void run()
        {
            try
            {
               	FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory() + "/error_" + type);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                Log.e(TAG,"Coming inside streamgobbler");
                while ( (line = br.readLine()) != null)
                    fw.write(line + "\n");
                fw.close();
                
            } catch (Exception ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

	/**
	 * Copies the named asset to /data/data/<package>/<appName> and makes it executable. An
	 * existing file is kept as is, so the architecture is only chosen on the first extraction.
	 */
	private class ExtractNativeAppFromAssets extends AsyncTask<Void, Void, Void> {
		String myAssetName, myAppName;
		ExtractNativeAppFromAssets(String assetName, String appName)
		{
			myAssetName = assetName;
			myAppName = appName;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			byte[] buffer = new byte[1024]; 
			InputStream in;
			OutputStream out = null;
			File appFile = new File("/data/data/" + getPackageName() + "/" + myAppName);
			//Check if application exists, if not, proceed with writing it out and setting it as executable
			if(!appFile.exists()) {
				//Extract application from assets and set it up as executable
				try {
					// Copies in 1 KB chunks until read returns -1; any exception, including a
					// RuntimeException from runCommand, is logged and ends the task with nothing
					// else done.
					out = new FileOutputStream("/data/data/" + getPackageName() + "/" + myAppName);
					in = getAssets().open(myAssetName);
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					//Also need to chmod to 755
					String [] commandArray = {
							"/system/bin/chmod",
							"755",
							"/data/data/" + getPackageName() + "/" + myAppName
							};
					// chmod 755 is what lets generateVideo start the binary directly by its path.
					ImageEffects.runCommand(commandArray);
				} catch (FileNotFoundException e1) {
					Log.e(TAG,"Could not find asset ffmpeg"); //This is pretty fatal
					return null;
				} catch (IOException e2) {
					Log.e(TAG,"Error in writing to file");
					return null;
				} catch (Exception e3) {
					Log.e(TAG, "General exception " + e3.toString());
					return null;
				}
				Log.e(TAG, "No exception! Extracted file!");
			}
			return null;
		}
		
	}
	/**
	 * Starts the command and waits for it to exit, with two gobbler threads draining its streams
	 * so the child cannot block on a full pipe. IO and interrupt failures are rethrown as
	 * RuntimeException.
	 */
	public static void runCommand(String[] commandArray) {
		try {
			String commandStr = "";
			for (int i = 0; i < commandArray.length; i++) {
				commandStr = commandStr + commandArray[i] + " ";
			}
			Log.i(TAG, "in running command: " + commandStr);

			
			ProcessBuilder pb = new ProcessBuilder(commandArray);
    	    // With stderr merged into stdout, the ERROR gobbler's stream carries nothing, and all
    	    // output goes to the OUTPUT file.
    	    pb.redirectErrorStream(true);
    	    Process process = pb.start();
    	    
    	    // any error message?
    	    StreamGobbler errorGobbler = new 
    	        StreamGobbler(process.getErrorStream(), "ERROR");            
    	    
    	    // any output?
    	    StreamGobbler outputGobbler = new 
    	        StreamGobbler(process.getInputStream(), "OUTPUT");
    	        
    	    // kick them off
    	    errorGobbler.start();
    	    outputGobbler.start();
    	    Log.e(TAG,"Waiting for process to finish");
    	    // The gobbler threads are not joined, so their files may still be written after this
    	    // returns.
    	    int retval = process.waitFor();
    	    Log.e(TAG,"Process is done. Retval = " + retval + "Exit value: " + process.exitValue());
		} catch(IOException e3) {
			Log.e(TAG, "Caught IOException " + e3.toString());
			throw new RuntimeException(e3);
		} catch(InterruptedException e4) {
			Log.e(TAG, "Caught RuntimeException " + e4.toString());
			throw new RuntimeException(e4);
		}
		
		Log.e(TAG,"Finished without exception");
	}
	
	/**
	 * Counts entries named cpu followed by one digit, so cpu0 to cpu7 give 8. Names like cpu10 or
	 * cpufreq do not match, and twelve CPUs count as 10.
	 */
	private int getNumProcessors() {
		int numProcessors = 0;
		File cpuDir = new File("/sys/devices/system/cpu");
		File [] fileList = cpuDir.listFiles();
		for (int i = fileList.length; i > 0; i--) {
			if (fileList[i - 1].getName().matches("cpu[0-9]"))
				numProcessors++;
		}
		return numProcessors;
	}
	
    /**
     * The six single-image effects applied by applyEffect, in the order getEffectString and the
     * effect cycle use.
     */
    public enum EffectMap
    {
        INVERT_NDK,
        GRAY_SCALE_NDK,
        SEPIA_NDK,
        SNOW_EFFECT_NDK,
        VIGNETTE_NDK,
        TINT_BRIGHTNESS_NDK;
        
        /**
         * Set by the static block to the constant's position, which equals ordinal().
         */
        int value;
        private void setVal(int newValue)
        {
        	value = newValue;
        }
        
        int getValue()
        {
        	return value;
        }
        static int curVal;
        public static int upperbound;
        static {
        	curVal = 0;
        	// EnumSet.allOf iterates in declaration order, so the values run 0 to 5.
        	for(EffectMap obj : EnumSet.allOf(EffectMap.class)) {
        		obj.setVal(curVal);
        		curVal++;
        	}
        	// With six constants upperbound is 5, the highest index that applyEffect can handle.
        	upperbound = curVal - 1;
        	// The multi-frame effects follow the single-image effects
        	ImageEffects.COLLAGE_MULTI = upperbound + 1;
        	ImageEffects.ROTATE_MULTI = ImageEffects.COLLAGE_MULTI + 1;
        	ImageEffects.numberEffects = ImageEffects.ROTATE_MULTI + 1;
        }
    } 

}
