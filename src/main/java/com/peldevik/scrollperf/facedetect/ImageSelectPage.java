/*
 * Shows a grid of thumbnails for a fixed list of face photos on external storage, lets the user
 * pick some, and then hands off to ImageDisplay. onResume starts a background task that fills the
 * thumbnails array, from a disk cache when it can and otherwise by decoding and scaling each file.
 * The grid adapter draws each cell from thumbnails and the static thumbnailSelected array, which
 * share their indexes with images. Taps and the select buttons change that array, and the detect
 * button passes the intent extras on and closes this screen. In harness mode, handler callbacks
 * select every image and press detect with no user input.
 */
package com.peldevik.scrollperf.facedetect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.peldevik.scrollperf.R;
import com.peldevik.scrollperf.diskcache.DiskLruImageCache;
import com.peldevik.scrollperf.util.BenchmarkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * NewApi lint is suppressed because setMyAlpha checks the API level at run time before it calls
 * setImageAlpha.
 */
@SuppressLint("NewApi")
public class ImageSelectPage extends Activity {
    public static String TAG = "FaceDetect";
    /**
     * Alpha values run from 0 to 255: 80 dims an unselected thumbnail and 255 shows a selected one
     * fully opaque.
     */
    private static final int UNSELECTED_ALPHA = 80;
    private static final int SELECTED_ALPHA = 255;

    private GridView myGridView;
    private ImageAdapter myImageAdapter;
    private Button faceDetectButton;
    private Button selectAllButton;
    private Button selectNoneButton;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread and can touch views.
     */
    private Handler harnessHandler = new Handler();

    /**
     * These three values come from the launching intent and are passed on as extras by
     * startDetectActivity.
     */
    String resultsFile = null;
    String wkldResults = null;
    boolean runByHarness=false;
    /**
     * Indexed like images and reallocated in every onCreate, so every image starts unselected.
     */
    public static boolean[] thumbnailSelected = null;
    /**
     * Written by the background task and read by the adapter on the UI thread; an entry stays null
     * when its image could not be loaded.
     */
    Bitmap[] thumbnails = null;

    /**
     * Paths are relative to /Android/data/com.peldevik/ on external storage. Each is paired
     * with a face count.
     */
    public static ImageFaces[] images = {
        new ImageFaces("PeldeVik/content/faces/couplemountain.jpg", 2),
        new ImageFaces("PeldeVik/content/faces/daddaughter.jpg", 2),
        new ImageFaces("PeldeVik/content/faces/dolphins.jpg", 0),
        new ImageFaces("PeldeVik/content/faces/familyincar.jpg", 4),
        new ImageFaces("PeldeVik/content/faces/familyonbeach.jpg", 4),
        new ImageFaces("PeldeVik/content/faces/ladyforeground.jpg", 2),
        new ImageFaces("PeldeVik/content/faces/tower.jpg", 0)

    };

    /**
     * Pairs a path, relative to the app data folder, with the number of faces it is listed as
     * holding; the last part of the path also serves as the disk cache key.
     */
    static class ImageFaces {
        public String fileName;
        public int numFaces;

        ImageFaces(String _fileName,int _numFaces) {
            fileName = _fileName;
            numFaces = _numFaces;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.facedetect_main_display);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BenchmarkUtils benchmarkUtils = new BenchmarkUtils();
        benchmarkUtils.configureUncaughtExceptionHandler();

        faceDetectButton = (Button) findViewById(R.id.detect_button);
        selectAllButton = (Button) findViewById(R.id.select_all_button);
        selectNoneButton = (Button) findViewById(R.id.select_none_button);

        Intent i = getIntent();
        resultsFile = i.getStringExtra("RESULTS_FILE");
        wkldResults = i.getStringExtra("WKLD_RESULTS");
        // With no WKLD_RESULTS extra, results default to FaceDetect.txt in the app data folder on
        // external storage.
        if (wkldResults == null) {
            wkldResults = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/com.peldevik/FaceDetect.txt";
        } else {
            Log.e(TAG, "ResultsFile = " + wkldResults);
        }
        runByHarness = i.getBooleanExtra("RUN_BY_HARNESS", false);
        // Both arrays are sized from images, so index i of images, thumbnails, thumbnailSelected
        // and the grid position all mean the same picture.
        thumbnails = new Bitmap[images.length];
        thumbnailSelected = new boolean[images.length];

        myGridView = (GridView)this.findViewById(R.id.faceDetectImageGrid);
        myImageAdapter = new ImageAdapter();
        myGridView.setAdapter(myImageAdapter);

        faceDetectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDetectActivity();
            }
        });

        selectNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the selection array changes here; notifyDataSetChanged makes getView redraw
                // each cell's alpha and border from it.
                for (int i=0;i<images.length;i++) {
                    thumbnailSelected[i] = false;
                }
                myImageAdapter.notifyDataSetChanged();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0;i<images.length;i++) {
                    thumbnailSelected[i] = true;
                }
                myImageAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to ImageDisplay, and
     * finish() removes this screen so Back does not return to it.
     */
    private void startDetectActivity() {

        final Intent detectFaces = new Intent();
        detectFaces.setClass(ImageSelectPage.this, ImageDisplay.class);
        detectFaces.putExtra("RESULTS_FILE",resultsFile);
        detectFaces.putExtra("RUN_BY_HARNESS",runByHarness);
        detectFaces.putExtra("TAG",TAG);
        detectFaces.putExtra("WKLD_RESULTS", wkldResults);
        detectFaces.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(detectFaces);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new loader runs on every resume, which is why cached thumbnails matter: later loads
        // skip decoding.
        new PopulateThumbnails(this.getCurrentFocus()).execute();
        // In harness mode, 5000 ms after each resume the main thread selects every image, and 3
        // s later presses the detect button with no user input.
        if (runByHarness) {
            Runnable myRun = new Runnable() {
                @Override
                public void run() {
                    for (int i=0;i<images.length;i++) {
                        thumbnailSelected[i] = true;
                    }
                    myImageAdapter.notifyDataSetChanged();
                    harnessHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faceDetectButton.performClick();
                        }
                    }, 3000);
                }
            };
            Log.e(TAG,"Posting Handler now");
            // Removed again in onPause, so leaving the screen within the delay cancels both
            // harness steps.
            harnessHandler.postDelayed(myRun, 5000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts the harness steps again.
        harnessHandler.removeCallbacksAndMessages(null);
    }

    /**
     * View holder kept in each cell's tag so a recycled cell does not look up its ImageView again.
     */
    class GridCellView {
        ImageView view;
        int id;
    }

    /**
     * Shows a spinner dialog, fills thumbnails one image at a time on a worker thread, publishes
     * progress after each, and closes the dialog when the loop ends.
     */
    class PopulateThumbnails extends AsyncTask<Void, Void, Void> {
        ProgressDialog myProgressDialog;
        View myView;

        PopulateThumbnails(View v) {
            super();
            myView = v;
        }

        /**
         * Set on the worker thread just before publishProgress and read in onProgressUpdate;
         * because progress is delivered later, the message may already show a newer index.
         */
        int imageIndex;

        /**
         * Guards the cache in addBitmapToCache and getBitmapFromDiskCache.
         */
        private final Object mDiskCacheLock = new Object();
        /**
         * 1024 * 1024 * 10 = 10,485,760 bytes.
         */
        private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
        private DiskLruImageCache mDiskLruImageCache;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = new ProgressDialog(ImageSelectPage.this);
            myProgressDialog.setCanceledOnTouchOutside(false);
            myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            myProgressDialog.setTitle(getString(R.string.face_detect));
            myProgressDialog.setMessage(getString(R.string.displaying_images));
            myProgressDialog.setCancelable(true);
            myProgressDialog.show();

            // Opened in onPreExecute, which runs before doInBackground, so the cache exists before
            // any lookup; thumbnails are stored as JPEG at quality 70.
            mDiskLruImageCache = new DiskLruImageCache(ImageSelectPage.this,
                    "FaceDetect_thumbnails", DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);

        }

        public void addBitmapToCache(String key, Bitmap bitmap) {
            synchronized (mDiskCacheLock) {
                // An entry whose key is already present is kept, not replaced.
                if (mDiskLruImageCache != null
                        && !mDiskLruImageCache.containsKey(key)) {
                    mDiskLruImageCache.put(key, bitmap);
                }
            }
        }

        public Bitmap getBitmapFromDiskCache(String key) {
            synchronized (mDiskCacheLock) {
                // Returns null when the cache was not created or holds no such key, and the caller
                // then decodes the file.
                if (mDiskLruImageCache != null) {
                    return mDiskLruImageCache.getBitmap(key);
                }
            }
            return null;
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            myProgressDialog.cancel();

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // imageIndex holds the zero-based loop index, so the first image reports "1 of 7".
            myProgressDialog.setMessage(getString(R.string.reading_image) + " " +
                    (imageIndex + 1) + " of " + images.length);
            // Redrawing after each image makes thumbnails appear in the grid one by one.
            myImageAdapter.notifyDataSetChanged();

        }

        @Override
        protected Void doInBackground(Void... params) {
            FileInputStream is;
            int numberFiles = images.length;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable =true;
            // Decodes at one eighth of each side, one sixty-fourth of the pixels: a 4000x3000
            // photo comes back as 500x375.
            options.inSampleSize = 8;
            Log.e(TAG,"in populateThumbnails");
            for (int i=0;i<numberFiles;i++) {
                try {
                    String filePath = Environment.getExternalStorageDirectory()+
                            "/Android/data/com.peldevik/"+images[i].fileName;
                    // The key is only the file name, for example "tower.jpg", so two images with
                    // the same name in different folders would share one entry.
                    String fileNameInCache = new File(filePath).getName();
                    // On a cache hit the file is not opened at all.
                    thumbnails[i] = getBitmapFromDiskCache(fileNameInCache);
                    if (thumbnails[i] == null) {
                        System.out.println("Trying out " + filePath);
                        is = new FileInputStream(new File(filePath));
                        Bitmap tempBmp = BitmapFactory.decodeStream(is, null, options);
                        // A file that does not decode is left without a thumbnail, as a missing
                        // one is.
                        if (tempBmp == null) {
                            is.close();
                            continue;
                        }
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // The width is a fifth of the screen, and the height keeps the aspect
                        // ratio with integer division: a 1080-pixel screen gives 216, and a
                        // 500x375 decode gives 375 * 216 / 500 = 162.
                        int dstWidth = displayMetrics.widthPixels / 5;
                        int dstHeight = (tempBmp.getHeight() * dstWidth / tempBmp.getWidth());
                        thumbnails[i] = Bitmap.createScaledBitmap(tempBmp, dstWidth, dstHeight, true);
                        // Caching the scaled thumbnail, rather than the decoded image, lets later
                        // runs skip both the decode and the scaling.
                        addBitmapToCache(fileNameInCache, thumbnails[i]);

                        is.close();
                    }
                    // Progress is published only for images that loaded, from the cache or from
                    // the file; skipped images send no update.
                    imageIndex = i;
                    this.publishProgress();

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }

            return null;
        }
    }

    /**
     * Both calls take 0 to 255 and apply it to the image: setAlpha(int) is used before Jelly Bean
     * and setImageAlpha from Jelly Bean on.
     */
    void setMyAlpha(ImageView v,int alphaVal) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean
            v.setAlpha(alphaVal);
        } else{
            // Jelly Bean and later
            v.setImageAlpha(alphaVal);
        }

    }

    /**
     * One cell per entry of images, and both getItem and getItemId return the position.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return images.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final GridCellView myGridCell;

            if (convertView == null) {
                myGridCell = new GridCellView();
                convertView = mInflater.inflate(R.layout.facedetect_gridcell, null);

                myGridCell.view  = (ImageView) convertView.findViewById(R.id.thumbImageView);
                Log.e(TAG,"View = "+myGridCell.view);
                convertView.setTag(myGridCell);

            } else {
                myGridCell = (GridCellView) convertView.getTag();
            }
            // The position is stored as the view id so the click listener can find its array
            // index, and it is set again each time a recycled cell is bound.
            myGridCell.view.setId(position);
            myGridCell.view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView im = (ImageView)v;
                    int id = v.getId();
                    Log.e(TAG, "In onClick for position = " + id + "Selection = " + thumbnailSelected[id]);
                    // A tap flips the shared selection: a selected image is dimmed and loses its
                    // border, and an unselected one becomes opaque and gets the border.
                    if (thumbnailSelected[id] == true) {
                        setMyAlpha(im,UNSELECTED_ALPHA);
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

            // A null thumbnail clears the image, so a recycled cell does not keep another
            // position's picture.
            myGridCell.view.setImageBitmap(thumbnails[position]);
            // Alpha and border are set again from the array on every bind, so a recycled cell
            // never keeps the look of the position it showed before.
            if (thumbnailSelected[position] == false) {
                setMyAlpha(myGridCell.view,UNSELECTED_ALPHA);
                myGridCell.view.setBackgroundResource(0);
            } else {
                setMyAlpha(myGridCell.view,SELECTED_ALPHA);
                myGridCell.view.setBackgroundResource(R.drawable.border);
            }
            myGridCell.id = position;
            myGridCell.view.invalidate();
            return convertView;
        }
    }
}
