/*
 * Benchmarks photo processing: each photo chosen on the first screen is decoded, given an effect
 * through ImageTransformer, saved to an output folder, and its decode, apply and save times are
 * summed and plotted as photos per second on a chart whose dataset and renderer live in static
 * fields of FirstScreen. onCreate reads the intent extras and builds the photo list, and onResume
 * then starts one of two chains: ConvertImages tasks linked by one-second Handler posts, one photo
 * each, or CreateCollage tasks that each merge four photos into one image. The tasks share this
 * activity's bitmap, index and timing fields, and the last task of a chain starts FirstScreen with
 * the totals and finishes.
 */
package com.peldevik.scrollperf.imagingeffects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldevik.scrollperf.R;
import com.peldevik.scrollperf.util.BenchmarkUtils;
import com.peldevik.scrollperf.util.ImageTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;

public class ImageEffects extends Activity 
{
	/**
	 * Full-size working bitmap of the current photo: decoded on the UI thread, replaced by the
	 * effect result in the background, then compressed to disk in onPostExecute.
	 */
	private Bitmap bm;
	private ImageView viewImage;
	private String effect;
	/**
	 * Only the photos flagged in FirstScreen.thumbnailSelected, kept in their original order.
	 */
	private File[] fileList;
	private String formatSelected = "JPEG";
	private boolean backPressed = false;
	private ProgressDialog progressdialog;
	/**
	 * timePerPhoto sums the decode, apply and save milliseconds of the photo in progress and is
	 * reset to 0 once that photo is charted; nPrevtimePerPhoto keeps the last finished total,
	 * which starts the next chart segment and feeds the photos-per-second text.
	 */
	private double  timePerPhoto = 0, nPrevtimePerPhoto =0;
	private ProgressBar bar = null;
	BitmapFactory.Options options;
	private File output;
	/**
	 * image indexes both fileList and effectList for the photo in progress; nstartIndex comes from
	 * the intent and shifts chart x positions so a new run continues the plot where an earlier one
	 * stopped.
	 */
	private int image = 0, nstartIndex; 
	private double totalTime = 0; 
	/**
	 * Set on the first onResume so that later resumes do not start a second processing chain.
	 */
	private boolean processingStarted = false;
	/**
	 * Schedules the delayed load of the next photo from ConvertImages.onPostExecute on the UI
	 * thread.
	 */
	final Handler h = new Handler();
	private  String[] effectList ; 
	boolean bIsAlbum = false;
	boolean isCollage = false;			
	/**
	 * Read from the IMG_COUNT extra, default 10; it sets where the photo chain stops and how many
	 * album effects are prepared.
	 */
	private int nImageCount = 0;
	
	/**
	 * Phase totals in milliseconds over the whole run; they are divided by 1000 only when the
	 * result string is built.
	 */
	private double nTotalDecodeDur = 0 ;
	private double nTotalApplyDur = 0;
	private double nTotalSaveDur = 0;
	
	public String TAG = "ImageEffects";
	/**
	 * Number of photos or collages finished by this activity instance; it is added to nstartIndex
	 * to place each new chart segment.
	 */
	int photocount =0;
	private GraphicalView mChart;

	/**
	 * Resets the current series and renderer fields on FirstScreen and styles the shared
	 * multi-series renderer. The x range is one unit per photo, or one per four photos in collage
	 * mode, e.g. 20 files give 20, or 5 for collages. The y range stays fixed from -1 to 5, with
	 * axes, grid, legend and labels hidden.
	 */
	private void initChart() {
		  
	    FirstScreen.mCurrentSeries = new XYSeries("Time taken");
	    
	    FirstScreen.mCurrentRenderer = new XYSeriesRenderer();
	    FirstScreen.mCurrentRenderer.setFillPoints(true);  

	    
	    FirstScreen.mCurrentRenderer.setColor(Color.GREEN);
	    FirstScreen.mCurrentRenderer.setLineWidth(8);
	    
	    FirstScreen.mRenderer.setApplyBackgroundColor(true);
	    FirstScreen.mRenderer.setMarginsColor(Color.TRANSPARENT);  // transparent graph
	    FirstScreen.mRenderer.setAxesColor(Color.CYAN);
	    FirstScreen.mRenderer.setPointSize(8.0f); 
	    
	    
	    int i = isCollage? (FirstScreen.fileList.length / 4) : FirstScreen.fileList.length;
	    FirstScreen.mRenderer.setXAxisMax(i);
	    FirstScreen.mRenderer.setXAxisMin(0);
	    FirstScreen.mRenderer.setYAxisMax(5);
	    FirstScreen.mRenderer.setYAxisMin(-1);

	    
	    FirstScreen.mRenderer.setShowLegend(false);
	    FirstScreen.mRenderer.setShowAxes(false);
	    FirstScreen.mRenderer.setShowGridY(false);
	    FirstScreen.mRenderer.setShowGridX(false);
	    
	    FirstScreen.mRenderer.setXLabels(0);
	    FirstScreen.mRenderer.setYLabels(0);
	  }
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		System.out.println("imageeffects 1");
        super.onCreate(savedInstanceState);
	
        setContentView(R.layout.image_effects_main);

        // Keeps the display on so the device does not sleep during a long run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before the views are used, since it sets effect, nImageCount and, in album
        // mode, the per-photo effect list.
        InitializeParams();
        	 
        viewImage = (ImageView) findViewById(R.id.image);
        
        TextView titleText = (TextView) findViewById(R.id.Product);
		titleText.setText(getString(R.string.benchmark_app_name) + " | " + getString(R.string.apply_photo_effects));
		
		formatSelected = getIntent().getStringExtra("SAVE_FORMAT");
		
		effect = getIntent().getStringExtra("EFFECT");
		if ((effect != null) && (effect.equalsIgnoreCase("collage"))) {
			isCollage = true;
			titleText.setText(getString(R.string.benchmark_app_name) + " | " + getString(R.string.create_photo_collages));
		}

		totalTime = 0;
		
		nstartIndex = getIntent().getIntExtra("START_INDEX", 0);
		nPrevtimePerPhoto = getIntent().getDoubleExtra ("timePerPhoto", -1);
		// A previous photo time is shown as photos per second, e.g. 250 ms gives 1000/250 = 4,
		// formatted with at most two decimals; only a value of exactly 0 takes the else branch,
		// which hides the label.
		if (nPrevtimePerPhoto != 0)
		{
			
			double nFramesPerSec = (1000/nPrevtimePerPhoto);
			DecimalFormat df = new DecimalFormat("#.##");
			TextView tv = (TextView) findViewById(R.id.photosPerSec);
			tv.setText(df.format(nFramesPerSec));
			TextView tv1 = (TextView) findViewById(R.id.staticPhotosPerSec);
			tv1.setText(getString(R.string.photos_persec)); 
			tv1.setVisibility(TextView.VISIBLE);
			
		}
		else
		{	
			TextView tv = (TextView) findViewById(R.id.staticPhotosPerSec);
			if (isCollage)
				tv.setText(getString(R.string.collage_persec));
			else
				tv.setText(getString(R.string.photos_persec));
			tv.setVisibility(TextView.INVISIBLE);
		}
		System.out.println("reading from intent: timePerPhoto " + nPrevtimePerPhoto);
		
		// Collages and single-photo effects are written to separate folders under the benchmark
		// root, and the folder is created when it does not exist yet.
		if(isCollage)
			output = new File(BenchmarkUtils.getPeldeVikRootDir()+"output/Collage");
	      else
	         output = new File(BenchmarkUtils.getPeldeVikRootDir()+"output/ImageEffects");

	      if (!output.isDirectory()) 
	      {
	    	  output.mkdirs();
	      }
	    
	      // get the files to process only
	      List<File> files = new ArrayList<File>();
	      for(int i=0;i<FirstScreen.thumbnailSelected.length;i++)
	      {
	    	  if(FirstScreen.thumbnailSelected[i])
	    	  {
	    		  files.add(FirstScreen.fileList[i]); 
	    		  // Each flag is cleared as it is read, so the next launch only processes photos
	    		  // that are selected again.
	    		  FirstScreen.thumbnailSelected[i] = false;
	    	  }
	      }
	      fileList = files.toArray(new File[files.size()]);
	      
	      options = new BitmapFactory.Options();
	      options.inPurgeable = true;	      
	      // A sample size of 2 decodes at half width and half height, a quarter of the pixels,
	      // which bounds memory for large photos.
	      options.inSampleSize = 2;
	 
	    
	      LinearLayout layout = (LinearLayout) findViewById(R.id.graphrow);
	      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) ;
	      
	

	      // mChart starts as null on each new instance, so the chart is reset and attached once,
	      // as a cubic line chart over the shared dataset with smoothing 0.3.
	      if (mChart == null) {
		        initChart(); 
		        // Pass it to GraphicalView
		        mChart = ChartFactory.getCubeLineChartView(getApplicationContext(), FirstScreen.mDataset, FirstScreen.mRenderer, 0.3f);
		        
		        layout.addView(mChart, layoutParams);
		        
		      }

	      bar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected void onDestroy() 
    {
    	if(progressdialog != null)
    		progressdialog.dismiss();
    	
    	super.onDestroy();
    }

	/**
	 * Requires the EFFECT extra to be present, since equalsIgnoreCase is called on it directly;
	 * only AlbumEffect mode builds a list with a different effect per photo.
	 */
	void InitializeParams()
    {
    	effect = getIntent().getStringExtra("EFFECT");
    	nImageCount = getIntent().getIntExtra("IMG_COUNT", 10);
    	if (effect.equalsIgnoreCase ("AlbumEffect"))
    	{
    		InitEffectList (nImageCount);
    		bIsAlbum = true;
    		
    	}
    	
    }

    /**
     * Fills nCount entries by cycling through four effect names, e.g. nCount 6 gives indexes 4 and
     * 5 the same effects as 0 and 1. The remainder of a non-negative counter is always 0 to 3, so
     * the default branch is never taken.
     */
    private void InitEffectList (int nCount)
    {
    	effectList = new String[nCount];
    	for (int nCounter = 0; nCounter < nCount; nCounter ++)
    	{
    		switch (nCounter % 4)
    		{
    			case 0:
    				effectList[nCounter] = "sepia_ndk";
    				break;
    			case 1:
    				effectList[nCounter] = "sepia_with_vignette_with_sharpen_ndk";
    				break;
    			case 2:
    				effectList[nCounter] = "sharpen_with_vignette_ndk";
    				break;
    			case 3:
    				effectList[nCounter] = "grayscale_with_vignette_with_sharpen_ndk";
    				break;
    			default:
    				effectList[nCounter] = "sepia_ndk";
    				break;
    		}
    	}
    }
    /**
     * In album mode this looks up the effect for the current image index and also stores it in
     * effect, so it needs image below nImageCount; in any other mode the intent's effect is
     * returned unchanged.
     */
    private String GetEffect()
    {
    	if (bIsAlbum)
    	{
    		effect = effectList[image];
    		Log.i(TAG, "Effect Name in GetEffect = " + effect);
    	}
    	return effect;
    }
    /**
     * Matches lower-cased substrings against the four album effect names; none of the four names
     * contains another, so each maps to one label, and any unmatched name is returned unchanged.
     */
    public String getDisplayNameForEffect (String effectName)
    {
    	String displayName = effectName;
    	if (effectName.toLowerCase().contains("sepia_ndk"))
    	{
    		displayName = "Sepia";
    	}
    	else if (effectName.toLowerCase().contains("sepia_with_vignette_with_sharpen_ndk"))
    	{
    		displayName = "Vintage";
    	}
    	else if (effectName.toLowerCase().contains("sharpen_with_vignette_ndk"))
    	{
    		displayName = "Vignette";
    	}
    	else if (effectName.toLowerCase().contains("grayscale_with_vignette_with_sharpen_ndk"))
    	{
    		displayName = "GrayScale";
    	}
    	
    	return displayName;
    }
    
    
    @Override
	public void onResume()
	{
    
        super.onResume();
        // Processing starts on the first resume only and runs on through later pauses. Collages
        // always begin at index 0 with four images.
        if(processingStarted)
            return;
        processingStarted = true;
        if(isCollage)
       	{
       		totalTime = 0;
       		CreateCollage col = new CreateCollage();
       		col.execute(0, 4);
       	}
        else
        {
	        // The first photo is decoded on the UI thread, and that time counts toward the decode
	        // total, the run total and this photo's time.
	        try {
	            long start = System.currentTimeMillis();
	            InputStream currentImage = new FileInputStream(fileList[image]);
	            bm = BitmapFactory.decodeStream(currentImage, null, options);
	            long stop = System.currentTimeMillis();
	            currentImage.close();
	            
	            totalTime += stop - start;
	            timePerPhoto = timePerPhoto + (stop - start);
				nTotalDecodeDur+=(stop - start);
	        } catch (IOException e2) {
	            e2.printStackTrace();
	        }
	        // A half-size copy is what gets displayed, so the ImageView never holds the full
	        // working bitmap.
	        Bitmap displayBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth()/2,
	        		bm.getHeight()/2, true);
	        viewImage.setImageBitmap(displayBitmap);

	        Handler h = new Handler();
	        // Waits one second before naming the effect and starting the first ConvertImages task;
	        // the wait falls outside every timed span.
	        h.postDelayed(new Runnable()
	        {
	            @Override  
	            public void run() 
	            {
	            	effect = GetEffect();
	            	Log.i (TAG, "Conversion Effect Name = " + effect);
	            	TextView effectText = (TextView) findViewById(R.id.effect);
	            	String nextEffectName = getDisplayNameForEffect (GetEffect());
					effectText.setText(getString(R.string.applying)+" "+BenchmarkUtils.getTranslationForResourceValue(nextEffectName, ImageEffects.this));
	            	            	           	
	            	ConvertImages c = new ConvertImages();
	    			c.execute();
	            }
	        }, 1000);
        }
    }
    
    /**
     * super is not called, so back never closes the screen directly; it only sets a flag that both
     * chains check after each item, and the run then ends with the usual results.
     */
    @Override
	public void onBackPressed()
	{
    	backPressed = true;
    }
    /**
     * Handles a single photo: onPreExecute shows the effect name, doInBackground applies the
     * effect, and onPostExecute saves, charts and either schedules the next photo or ends the run.
     */
    private class ConvertImages extends AsyncTask<String, Integer, String> 
    {


        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            TextView effectText = (TextView) findViewById(R.id.effect);
            String nextEffectName = getDisplayNameForEffect (GetEffect());
			effectText.setText(getString(R.string.applying)+" "+BenchmarkUtils.getTranslationForResourceValue(nextEffectName, ImageEffects.this));
        	
			bar.setVisibility (ProgressBar.VISIBLE);
        }

		/**
		 * Replaces bm with the transformed bitmap in the background, adding the elapsed time to
		 * the apply total, the run total and this photo's time.
		 */
		@Override
        protected String doInBackground(String... arg0) 
        {
            long start = System.currentTimeMillis();
            bm = new ImageTransformer().applyEffect(bm, effect);
            long stop = System.currentTimeMillis();
            nTotalApplyDur += stop-start;
            totalTime += stop - start;
            timePerPhoto = timePerPhoto + (stop - start);
            System.out.println("calculated : timePerPhoto "+ timePerPhoto + ", totalTime = " + totalTime );
            
			return null;
        }

        @Override
        protected void onPostExecute(String result) 
        {
            super.onPostExecute(result);
            publishProgress(image);
            Bitmap displayBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth()/2,
            		bm.getHeight()/2, true);
            viewImage.setImageBitmap(displayBitmap);
            long start = System.currentTimeMillis();
            FileOutputStream fout = null;
            // The output file keeps the input name; for WEBP a ".jpg" part is replaced, so "a.jpg"
            // becomes "a.webp", while any other name is kept as it is.
            String outputFileName = fileList[image].getName();
            if(formatSelected.equalsIgnoreCase("WEBP"))
            	outputFileName = outputFileName.replace(".jpg", ".webp");
            System.out.println("formatSelected "+formatSelected+" output "+outputFileName);
            File file = new File(output, outputFileName);
			try {
				fout = new FileOutputStream(file);
			} catch (FileNotFoundException e1) {
				
				e1.printStackTrace();
			}
            // valueOf needs formatSelected to match a Bitmap.CompressFormat constant name exactly,
            // such as JPEG; quality is fixed at 75.
            bm.compress(Bitmap.CompressFormat.valueOf(formatSelected), 75, fout);
            FirstScreen.filesProcessed.add(fileList[image]);
            try {
                fout.flush();
                fout.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Everything from the display copy to the closed stream counts as save time.
            long stop = System.currentTimeMillis();

            totalTime += stop - start;
            timePerPhoto = timePerPhoto + (stop - start);
            nTotalSaveDur = nTotalSaveDur + (stop - start);
            
            int localColor = GetMOSFromDuration (timePerPhoto);
            XYSeries mLocalCurrentSeries = new XYSeries("Time taken");
            Log.e(TAG,"start index, photocount = "+nstartIndex+" "+photocount);
            // With no series plotted yet there is no earlier photo, so the current time is also
            // used as the previous one and the first segment is flat.
            if (FirstScreen.mDataset.getSeries().length==0)
        	{
        		nPrevtimePerPhoto = timePerPhoto;
        		
        	}
            // Each photo adds its own three-point series: previous rate at x, current rate at
            // x+0.5 and x+1. Example: previous 500 ms, current 250 ms, nstartIndex 0, photocount 2
            // gives (2,2), (2.5,4), (3,4), drawn in the colour for 250 ms.
            mLocalCurrentSeries.add(nstartIndex+photocount, 1/(nPrevtimePerPhoto/1000));    
            mLocalCurrentSeries.add(nstartIndex+photocount+ 0.5, 1/(timePerPhoto/1000));
            mLocalCurrentSeries.add(nstartIndex+photocount+ 1, 1/(timePerPhoto/1000));
            FirstScreen.mDataset.addSeries(mLocalCurrentSeries);
            XYSeriesRenderer mLocalCurrentRenderer = new XYSeriesRenderer();
            mLocalCurrentRenderer.setColor(localColor);
            mLocalCurrentRenderer.setLineWidth(8);
            mLocalCurrentRenderer.setFillPoints(true);
            FirstScreen.mRenderer.addSeriesRenderer(mLocalCurrentRenderer);
            mChart.repaint();
            
            
            // The finished photo's time becomes the previous value for the next segment and for
            // the text, and timePerPhoto restarts at 0.
            nPrevtimePerPhoto = timePerPhoto;
            
            photocount++;
            timePerPhoto = 0;
            
            if (nPrevtimePerPhoto != 0)
    		{
    			double nFramesPerSec = (1000/nPrevtimePerPhoto);
    			DecimalFormat df = new DecimalFormat("#.##");
    			TextView tv = (TextView) findViewById(R.id.photosPerSec);
    			tv.setText(df.format(nFramesPerSec));
    			TextView tv1 = (TextView) findViewById(R.id.staticPhotosPerSec);
    			tv1.setText(getString(R.string.photos_persec));
    			tv1.setVisibility(TextView.VISIBLE);
    		}

            Log.i(TAG, "Photo time = " + nPrevtimePerPhoto);
            // Continues while a next index exists, e.g. nImageCount 10 processes images 0 through
            // 9 and stops after image 9, or earlier once back has been pressed.
            if(image < nImageCount - 1 && backPressed == false && effect.equals("collage")==false)
            {
               	// Two chained one-second posts: the first decodes the next photo, the second
               	// starts a new ConvertImages task. The decode timer starts before the recycle and
               	// System.gc call, so their time counts as decode time.
               	h.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        image++;
                        try 
                        {
                        	long start = System.currentTimeMillis();
                        	InputStream currentImage = new FileInputStream(fileList[image]);
                        	bm.recycle();
                            bm = null;
                            System.gc();
                            bm = BitmapFactory.decodeStream(currentImage, null,
                                    options);
                            long stop = System.currentTimeMillis();
                            currentImage.close();
                            totalTime += stop - start;
                            timePerPhoto = timePerPhoto + (stop - start);
                            nTotalDecodeDur+=(stop - start);
                        } catch (IOException e) {
                             e.printStackTrace();
                        }
                        Bitmap displayBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth()/2,
                        		bm.getHeight()/2, true);
                        viewImage.setImageBitmap(displayBitmap);
                        
                        
                        Handler h  = new Handler();
                        h.postDelayed(new Runnable()
				        {
				            @Override  
				            public void run() 
				            {
				            	effect = GetEffect();
				            	Log.i (TAG, "Conversion Effect Name = " + effect);
				            	ConvertImages c = new ConvertImages();
				    			c.execute();
				            }
				        }, 1000);
                    }
                }, 1000);
            } 
            else
            {
            	try
            	{
            		if(progressdialog!=null)
            			progressdialog.dismiss();
            		
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}

			    // Ends the run by starting FirstScreen with the totals and a seconds string of
			    // decode:apply:save, e.g. 1500, 3000 and 750 ms give "1.5:3.0:0.75", then finishes
			    // this activity.
			    Intent resultIntent = new Intent();
			    resultIntent.setClass(ImageEffects.this, FirstScreen.class);
			    resultIntent.putExtra("totalTime", totalTime);                		                
			    resultIntent.putExtra("timePerPhoto", nPrevtimePerPhoto);
			    
			    double nDecodeTime = nTotalDecodeDur / 1000;
			    double nApplyTime = nTotalApplyDur/1000;
			    double nSaveTime = nTotalSaveDur / 1000;

				String sResData = Double.toString(nDecodeTime) + ":" + Double.toString(nApplyTime) + ":" + Double.toString(nSaveTime);
				resultIntent.putExtra("RESULTS_EXTRA", sResData);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                setResult(RESULT_OK, resultIntent);
                startActivity(resultIntent);
                Log.d("RESULTS_EXTRA", sResData);
                System.out.println("Setting result: timePerPhoto "+ nPrevtimePerPhoto+ ", totalTime = " + totalTime );
                bm= null;
                viewImage = null;
                System.gc();
                finish();


            } 
        }
    }
	
    
    /**
     * Builds one collage from four consecutive files per task: it previews each file for a second,
     * composes and saves the collage, charts its time, then chains a task for the next group.
     */
    public class CreateCollage extends AsyncTask<Integer, Integer, String> 
    {
    	/**
    	 * bitmap holds the preview and later each effect result; cs is the collage canvas target.
    	 */
    	Bitmap bitmap = null, cs = null;
    	int startIndex = 0, count = 4;
    	
    	@Override
        protected void onPreExecute()
        {
        super.onPreExecute();
        TextView tv = (TextView)findViewById(R.id.staticPhotosPerSec);
    	tv.setText(getString(R.string.collage_persec));
    	
    	if (nPrevtimePerPhoto != 0)
		{
			tv.setVisibility(TextView.VISIBLE);
        }
    	else
    		tv.setVisibility(TextView.INVISIBLE);
    	
        }
    	
    	/**
    	 * Runs on the background thread; each file is decoded at a quarter of its width and height
    	 * and posted to the view, with a one-second sleep after each, so four files take about
    	 * four untimed seconds.
    	 */
    	public void displayImagesToMakeCollage(int startIndex, int count)
        {
        	InputStream currentImage = null;
        	BitmapFactory.Options opt = new BitmapFactory.Options();
    		opt.inSampleSize = 4;
    		
            for(int i=startIndex; i<startIndex+count; i++)
            {
            	try {
					currentImage = new FileInputStream(fileList[i]);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
            	// The previous preview is released once the view shows the next one.
            	final Bitmap previous = bitmap;
            	bitmap = BitmapFactory.decodeStream(currentImage, null, opt);
            	try {
            		if (currentImage != null)
            			currentImage.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	
            	// The runnable reads the bitmap field when it runs, and recycles the earlier
            	// preview only after the view has switched away from it.
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						viewImage.setImageBitmap(bitmap);
						if (previous != null)
							previous.recycle();
					}
            		
            	});
            	
            	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
            }
            bitmap= null;
            System.gc();
        }
    	
    	@Override
    	protected void onProgressUpdate(Integer... i)
    	{
    		
    		super.onProgressUpdate(i);
    		// 100 is the value doInBackground publishes once previews end, switching the label to
    		// the collage message and showing the bar.
    		if(i[0]==100)
    		{
    			TextView effectText = (TextView) findViewById(R.id.effect);
                effectText.setText(getString(R.string.creating_collage)+" ...");
    			bar.setVisibility(ProgressBar.VISIBLE);
    		}
    	}
    	
    	/**
    	 * The canvas is three times the first photo's size; each photo gets its own effect and
    	 * rotation about the first photo's centre and lands in one quadrant. Example: a 400x300
    	 * first photo gives a 1200x900 canvas with tiles at x 0 or 600 and y 0 or 450. count must
    	 * be at most 4, and every photo must decode at least as large as the first.
    	 */
    	public Bitmap createCollage(int startIndex, int count)
    	{
    		String []effects = new String[4];
    		effects[0] = "sepia_ndk";
    		effects[1] = "vignette_ndk";
    		effects[2] = "grayscale_ndk";
    		effects[3] = "white_snow_ndk";
    		
    		// The name comes from the run's starting index plus this task's startIndex, so each
    		// collage of a run has its own. JPEG gives ".jpg" and any other format gives ".webp".
    		String collageName = "collage_"+(nstartIndex+startIndex)+(formatSelected.equalsIgnoreCase("JPEG")?".jpg":".webp");
    		float[] angles = {-20,-10,15,5};
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		opt.inPurgeable = true;
    		opt.inSampleSize = 4;
    		try
    		{
    			
    			InputStream is = new FileInputStream(fileList[startIndex]);
				Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
				is.close();
    			int wi = bmp.getWidth();
    			int hi = bmp.getHeight();
				int wo = bmp.getWidth()*3;
    			int ho = bmp.getHeight()*3;
    			cs = Bitmap.createBitmap(wo, ho, bmp.getConfig());
    			Canvas canvas = new Canvas(cs);
    			bmp.recycle();
    			// The timer starts after the sizing decode and canvas setup, so that work is
    			// excluded from totalTime.
    			long start = System.currentTimeMillis();
	    		for(int i=0;i<count;i++)
	    		{
	    			double nDecodeStart = System.currentTimeMillis();
	    			is = new FileInputStream(fileList[startIndex + i]);
	    			bm = BitmapFactory.decodeStream(is, null, opt);
	    			is.close();
	    			nTotalDecodeDur += (System.currentTimeMillis() - nDecodeStart);
	    			System.out.println("applying effect, i = "+i);
	    			double nApplyStart = System.currentTimeMillis();
	    			bitmap = new ImageTransformer().applyEffect(bm, effects[i]);
	    			
	    			Matrix matrix = new Matrix();
	    			matrix.postRotate(angles[i], wi/2, hi/2);
	    			bmp = Bitmap.createBitmap(bitmap, 0, 0, wi, hi, matrix, false);
	    			nTotalApplyDur += (System.currentTimeMillis() - nApplyStart);
                    if(i==0)
                	 canvas.drawBitmap(bmp, 0, 0, null);
                    if(i==1)
                	 canvas.drawBitmap(bmp, (wo/2), 0, null);
                    if(i==2)
                	 canvas.drawBitmap(bmp, 0, (ho/2), null);
                    if(i==3)
                		 	 canvas.drawBitmap(bmp, (wo/2), (ho/2), null);  	
	    		}
				double nApplyStart = System.currentTimeMillis();
				
				nTotalApplyDur += (System.currentTimeMillis() - nApplyStart);
	    		double nSaveStart = System.currentTimeMillis();
	    		FileOutputStream fout = new FileOutputStream(new File(output, collageName));
	    		Log.i(TAG, "fout to " + collageName);
	        	cs.compress(Bitmap.CompressFormat.valueOf(formatSelected), 75, fout);
	        	fout.close();
	        	nTotalSaveDur += (System.currentTimeMillis() - nSaveStart);

	            long stop = System.currentTimeMillis();
	            totalTime += stop - start;
	            // Assigned rather than added, so the whole collage counts as one item.
	            timePerPhoto = stop - start;

	    		bm=null;
	    		cs=null;
	    		System.gc();


	            int localColor = GetMOSFromDuration (timePerPhoto);
	            XYSeries mLocalCurrentSeries = new XYSeries("Time taken");
	            
	            Log.e(TAG,"collage start index, photocount = "+nstartIndex+" "+photocount);
	            
	            if (FirstScreen.mDataset.getSeries().length==0)
	        	{
	            	Log.e(TAG,"first series");
	        		
	        		nPrevtimePerPhoto = timePerPhoto;
	        		
	        	}
	            
	            // Dividing nstartIndex by 4 turns a photo offset into a collage position, e.g.
	            // nstartIndex 8 and photocount 1 give points at 3, 3.5 and 4.
	            mLocalCurrentSeries.add((nstartIndex/4)+photocount, 1/(nPrevtimePerPhoto/1000));    
	            mLocalCurrentSeries.add((nstartIndex/4)+photocount+ 0.5, 1/(timePerPhoto/1000));
	            mLocalCurrentSeries.add((nstartIndex/4)+photocount+ 1, 1/(timePerPhoto/1000));
	            FirstScreen.mDataset.addSeries(mLocalCurrentSeries);
	            XYSeriesRenderer mLocalCurrentRenderer = new XYSeriesRenderer();
	            mLocalCurrentRenderer.setColor(localColor);
	            mLocalCurrentRenderer.setLineWidth(8);
	            mLocalCurrentRenderer.setFillPoints(true);
	            FirstScreen.mRenderer.addSeriesRenderer(mLocalCurrentRenderer);
	            mChart.repaint();
	    		
	            photocount++;
	    		
	    		Log.i(TAG, "timePerPhoto = " + timePerPhoto);
	    		nPrevtimePerPhoto = timePerPhoto;
	            timePerPhoto = 0;
	    		// The saved file is read back and shown on the UI thread.
	    		runOnUiThread(new CombinedImageDisplay(output+"/"+collageName));

    		}
    		catch(FileNotFoundException e)
    		{
    			e.printStackTrace();
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    		}
    		
    		return cs;
    	}
    	
    	/**
    	 * Order matters: previews, then the progress signal, then the collage; the final
    	 * two-second sleep keeps the finished collage visible before onPostExecute moves on.
    	 */
    	@Override
        protected String doInBackground(Integer... params)
    	{
    		startIndex = params[0];
    		count = params[1];
    		displayImagesToMakeCollage(startIndex,count);
    		publishProgress(100);
    		createCollage(startIndex,count);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
			return null;
    	}
    	@Override
    	protected void onPostExecute(String result)
    	{
            super.onPostExecute(result);
            
            // Shows collages per second from the last collage time, e.g. 4000 ms gives 0.25; a
            // time of 0 hides the label.
            if (nPrevtimePerPhoto != 0)
    		{
    			double nFramesPerSec = (1000/nPrevtimePerPhoto);
    			DecimalFormat df = new DecimalFormat("#.##");
    			TextView tv = (TextView) findViewById(R.id.photosPerSec);
    			tv.setText(df.format(nFramesPerSec));
    			TextView tv1 = (TextView) findViewById(R.id.staticPhotosPerSec);
    			tv1.setText(getString(R.string.collage_persec));
    			tv1.setVisibility(TextView.VISIBLE);
            }
    		
            else
            {
            	TextView tv = (TextView) findViewById(R.id.staticPhotosPerSec);
            	tv.setText(getString(R.string.collage_persec));
            	tv.setVisibility(TextView.INVISIBLE);
            }

    		// Chains one task per group of four until back is pressed. Example: nImageCount 12
    		// runs startIndex 0, 4 and 8. 8 < 8 is false, so the third collage is the last.
    		if( startIndex < (nImageCount - 4) && backPressed == false)
    		{
                startIndex = startIndex + 4;
                CreateCollage col = new CreateCollage();
                col.execute(startIndex,count);
            }
    		else
    		{
    			// Same results hand-off as the photo chain, with the totals gathered over every
    			// collage.
    			Intent resultIntent = new Intent();
			    resultIntent.setClass(ImageEffects.this, FirstScreen.class);
			    resultIntent.putExtra("totalTime", totalTime);                		                
			    resultIntent.putExtra("timePerPhoto", nPrevtimePerPhoto);
			    
			    double nDecodeTime = nTotalDecodeDur / 1000;
			    double nApplyTime = nTotalApplyDur/1000;
			    double nSaveTime = nTotalSaveDur / 1000;

				String sResData = Double.toString(nDecodeTime) + ":" + Double.toString(nApplyTime) + ":" + Double.toString(nSaveTime);
				resultIntent.putExtra("RESULTS_EXTRA", sResData);
	            resultIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	            setResult(RESULT_OK, resultIntent);
	            startActivity(resultIntent);
	            finish();
	        }
    	}
    	
        /**
         * Decodes the saved collage at a quarter scale into the view, then hides the progress bar
         * and clears the label; it touches views, so it is only posted through runOnUiThread.
         */
        class CombinedImageDisplay implements Runnable
        {
        	String fileName = null;
        	public CombinedImageDisplay(String fName)
        	{
        		this.fileName = fName;
        	}
        	@Override
        	public void run()
        	{

        		Bitmap bitmap = null;
        		BitmapFactory.Options opt = new BitmapFactory.Options();
            	opt.inPurgeable = true;
            	opt.inSampleSize = 4;
            	try {
					InputStream currentImage = new FileInputStream(fileName);
					bitmap = BitmapFactory.decodeStream(currentImage, null, opt);
					currentImage.close();
					viewImage.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				bar.setVisibility(ProgressBar.GONE);
				TextView effectText = (TextView) findViewById(R.id.effect);
				effectText.setText("");
        	}
        }
    }
    /**
     * Maps a per-item time in milliseconds to a chart colour; bounds are inclusive only at 150, so
     * 150 gives forest green while 1000 already gives yellow and 5000 gives red.
     */
    public int GetMOSFromDuration (double mSec)
    {
    	int nColor;
    	if (mSec <= 150)
    	{
    		nColor = Color.rgb(34, 139, 34);//forestGreen for best MOS      		
    		
    	}    	
    	else if (mSec < 1000)
    	{
    		nColor = Color.rgb(0, 255, 0); //green for acceptable MOS

    	}    	

    	else if (mSec < 2000)
    	{			
    		nColor = Color.rgb(255, 255, 0);//yellow for marginal MOS
    		        		

    	}    	
    	else if (mSec < 5000)
    	{
    		nColor = Color.rgb(162, 82, 45);//brown for poor MOS	  				
    		      		
    	}
    	else
    	{
    		nColor = Color.rgb(255, 0, 0);//red for unacceptable MOS    		
    		
    	}


    	return nColor;
    }

}
