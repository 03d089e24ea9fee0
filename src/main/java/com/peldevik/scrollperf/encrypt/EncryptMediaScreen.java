/*
 * Runs an encrypt-then-decrypt pass over a media folder, shown as a grid of thumbnails from which
 * files are picked in batches. onCreate lists and sorts the folder, records each name in two
 * progress maps, notes the folder's total size and wires the buttons. onResume starts a background
 * task that builds thumbnails through a disk cache; in harness mode that task then picks the next
 * batch itself and presses continue. Each press launches an Encryption or Decryption screen while
 * the picked paths sit in the static inputMediaFiles list. onActivityResult adds the returned
 * times and relists the folder, switches to decrypting once every starting file was counted, and
 * finishes when all are decrypted and the folder size matches its start.
 */
package com.peldevik.scrollperf.encrypt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peldevik.scrollperf.R;
import com.peldevik.scrollperf.diskcache.DiskLruImageCache;
import com.peldevik.scrollperf.util.BenchmarkUtils;
import com.peldevik.scrollperf.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Counters and the two maps are shared by the click handlers, onActivityResult and the harness
 * runnable, all of which run on the main thread; doInBackground writes the thumbnail array and the
 * thumbnail size fields.
 */
public class EncryptMediaScreen extends Activity {
    /**
     * Paths of the currently picked files, in the order they were picked. Static, so it is
     * reachable from other classes and outlives this instance; the intents sent by the continue
     * button carry only the harness flag and test mode.
     */
    public static ArrayList<String> inputMediaFiles = new ArrayList<String>();
    private Button continueButton = null;
    private Button selectAllButton = null;
    private Button selectNoneButton = null;
    private String resultsFile = null;
    /**
     * Replaced in onCreate by the IMAGE_FOLDER extra, or by this same default when that extra is
     * missing.
     */
    private String mediaFolderName = BenchmarkUtils.getPeldeVikRootDir() + "content/PersonalMedia";
    private File mediaFolder = null;
    private File[] fileList = null;
    /**
     * Indexed like fileList; both arrays are reallocated whenever the folder is listed again, so
     * an index from an older listing can point at a different file.
     */
    private Bitmap[] thumbnails = null;
    public boolean[] thumbnailSelected = null;
    private GridView mGridView = null;
    private ImageAdapter mMediaAdapter = null;

    /**
     * Chooses which pair of timings printResult reports: 0 for the plain times, 1 for the times
     * with file I/O.
     */
    int encryptTestMode = 0;
    /**
     * Accumulators seeded from the launching intent and increased by each returned batch;
     * printResult divides them by 1000 to report seconds.
     */
    long encryptionTime = 0;
    long decryptionTime = 0;
    long encryptionTimeFileIO = 0;
    long decryptionTimeFileIO = 0;

    boolean runByHarness = false;
    String ACTION_TITLE = "Encrypt";

    /**
     * Largest number of files the harness picks per batch; with 14 files, batches of 6, 6 and 2
     * are encrypted, then the same for decryption.
     */
    int BATCH_LENGTH = 6;
    long mediaFolderSize = 0;

    /**
     * Count of the first listing; the encrypt and decrypt counts are compared against it to decide
     * when each phase ends.
     */
    int numFilesToStartWith = 0;
    int numFilesEncrypted = 0;
    int numFilesDecrypted = 0;
    /**
     * Keyed by the file name without the .aes suffix; the harness sets a name to true when it puts
     * that file into a batch, so no file is picked twice in one phase.
     */
    Map<String, Boolean> filesEncrypted = new HashMap<String, Boolean>();
    Map<String, Boolean> filesDecrypted = new HashMap<String, Boolean>();

    /**
     * Size of the first decoded photo, used to scale the placeholder icons to match photo
     * thumbnails before the final scaling.
     */
    int thumbnailWidth = 0, thumbnailHeight = 0;
    /**
     * True during the encrypt phase; decides whether a click launches Encryption or Decryption and
     * which times are added on return.
     */
    boolean encryptionInProgress = true;
    /**
     * Set once the decrypt count reaches the starting count, so onResume no longer restarts
     * thumbnail loading while the screen is closing.
     */
    boolean endOfRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.encrypt_first_screen);
        System.out.println("called EncryptMediaScreen.oncreate");

        BenchmarkUtils bmu = new BenchmarkUtils();
        bmu.configureUncaughtExceptionHandler();

        continueButton = (Button) findViewById(R.id.continue_button);
        selectAllButton = (Button) findViewById(R.id.select_all_button);
        selectNoneButton = (Button) findViewById(R.id.select_none_button);
        continueButton.setText(getResources().getText(R.string.encrypt));

        // Timings arrive from the caller and keep accumulating here, so a run can start from
        // nonzero totals.
        encryptTestMode = getIntent().getIntExtra("encryptTestMode", 0);
        runByHarness = getIntent().getBooleanExtra("RUN_BY_HARNESS", false);
        resultsFile = getIntent().getStringExtra("RESULTS_FILE");
        encryptionTime = getIntent().getLongExtra("ENCRYPTION_TIME", 0);
        decryptionTime = getIntent().getLongExtra("DECRYPTION_TIME", 0);
        encryptionTimeFileIO = getIntent().getLongExtra("ENCRYPTION_TIME_IO", 0);
        decryptionTimeFileIO = getIntent().getLongExtra("DECRYPTION_TIME_IO", 0);

        mediaFolderName = getIntent().getStringExtra("IMAGE_FOLDER");
        if(mediaFolderName == null)
            mediaFolderName = BenchmarkUtils.getPeldeVikRootDir() + "content/PersonalMedia";

        // The folder is created when missing so listFiles below has a directory to read; an empty
        // folder gives zero files and an empty grid.
        mediaFolder = new File(mediaFolderName);
        if(!mediaFolder.exists())
            mediaFolder.mkdirs();

        if (mediaFolder.isDirectory()) {
            String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            // When FileUtils.compareCollaterals reports false for the working PersonalMedia tree
            // against PersonalMediaOrig, the working tree is deleted and copied back from the
            // original before anything is listed.
            if(!FileUtils.compareCollaterals(externalRoot + "/Android/data/com.peldevik/PeldeVik/content/PersonalMedia", externalRoot + "/Android/data/com.peldevik/PeldeVik/content/PersonalMediaOrig")) {
                System.out.println("checkForCollateral failed");
                FileUtils.removeDirectoryRecursively(externalRoot + "/Android/data/com.peldevik/PeldeVik/content/PersonalMedia");
                FileUtils.copyFileOrDirRecursively(externalRoot + "/Android/data/com.peldevik/PeldeVik/content/PersonalMediaOrig", externalRoot + "/Android/data/com.peldevik/PeldeVik/content/PersonalMedia");
            }

            fileList = mediaFolder.listFiles();
            // Sorting by name keeps grid positions and harness batch order stable between
            // listings, e.g. a.jpg, b.jpg, c.mp3.
            Arrays.sort(fileList,new Comparator<File>(){
                public int compare(File lhs, File rhs) {
                    return String.valueOf(lhs.getName()).compareTo(rhs.getName());
                }
            });

            // Both maps start with each listed name set to false; the starting size is captured
            // now for the end-of-run check.
            numFilesToStartWith = fileList.length;
            for(File f:fileList) {
                filesEncrypted.put(f.getName(), false);
                filesDecrypted.put(f.getName(), false);
            }
            mediaFolderSize = FileUtils.getDirSize(mediaFolder);

            encryptionInProgress = true;
            thumbnails = new Bitmap[fileList.length];
            thumbnailSelected = new boolean[fileList.length];

            mGridView = (GridView) findViewById(R.id.SlideShowImageGrid);
            mMediaAdapter = new ImageAdapter();
            mGridView.setAdapter(mMediaAdapter);

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(encryptionInProgress) {
                        // The harness counts its batches as it picks them, and a user's pick is
                        // counted here.
                        if(!runByHarness)
                            numFilesEncrypted += inputMediaFiles.size();
                        // Only the harness flag and test mode travel in the intent; the result
                        // comes back in onActivityResult with request code 0.
                        Intent encryptMedia = new Intent();
                        encryptMedia.setClass(EncryptMediaScreen.this, Encryption.class);
                        encryptMedia.putExtra("RUN_BY_HARNESS", runByHarness);
                        encryptMedia.putExtra("encryptTestMode", encryptTestMode);
                        startActivityForResult(encryptMedia, 0);
                    }
                    else {
                        // In the decrypt phase a user's pick is counted against the decrypt total
                        // instead.
                        if(!runByHarness)
                            numFilesDecrypted += inputMediaFiles.size();
                        Intent decryptMedia = new Intent();
                        decryptMedia.setClass(EncryptMediaScreen.this, Decryption.class);
                        decryptMedia.putExtra("RUN_BY_HARNESS", runByHarness);
                        decryptMedia.putExtra("encryptTestMode", encryptTestMode);
                        startActivityForResult(decryptMedia, 0);
                    }
                }
            });

            selectNoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flags and the shared list together keeps the grid highlight and
                    // the paths sent on continue in agreement.
                    for (int i = 0; i < fileList.length; i++) {
                        thumbnailSelected[i] = false;
                    }

                    inputMediaFiles.clear();
                    mMediaAdapter.notifyDataSetChanged();
                }
            });

            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is cleared first so pressing Select all twice does not add every
                    // path twice.
                    inputMediaFiles.clear();
                    for (int i = 0; i < fileList.length; i++) {
                        thumbnailSelected[i] = true;
                        inputMediaFiles.add(fileList[i].toString());
                    }

                    mMediaAdapter.notifyDataSetChanged();
                }
            });
        }
        else {
            Log.e(ACTION_TITLE, "Folder " + mediaFolderName + " does not have any files");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the thumbnail references lets the bitmaps be collected before the explicit gc
        // request.
        for(int i=0; i<fileList.length; i++)
            thumbnails[i] = null;
        System.gc();
    }

    @TargetApi(16)
    void setMyAlpha(ImageView v, int alphaVal) {
        // Below API 16 ImageView.setAlpha(int) is used; from 16 on, setImageAlpha, which takes the
        // same 0 to 255 range.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            v.setAlpha(alphaVal);
        else
            v.setImageAlpha(alphaVal);
    }

    public class ImageAdapter extends BaseAdapter {
        /**
         * Alpha values on the 0 to 255 scale: unselected cells are drawn at about half opacity,
         * selected ones fully opaque with a border.
         */
        private final int UNSELECTED_ALPHA = 120;
        private final int SELECTED_ALPHA = 255;
        private LayoutInflater mInflater = null;

        public ImageAdapter(){
            mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The grid size follows the current fileList, so after onActivityResult relists the folder
         * the adapter reports the new count.
         */
        public int getCount() {
            return fileList.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            GridCellView mGridCell;
            // Recycled cells keep their GridCellView holder in the view tag, so findViewById runs
            // only when a cell is first inflated.
            if (convertView == null) {
                mGridCell = new GridCellView();
                convertView = mInflater.inflate(R.layout.encrypt_gridcell, null);
                mGridCell.view = (ImageView) convertView.findViewById(R.id.thumbImageView);
                convertView.setTag(mGridCell);
            } else {
                mGridCell = (GridCellView) convertView.getTag();
            }

            // The click listener is replaced on every bind because a recycled cell may have shown
            // another position; the view id carries the position the listener reads.
            mGridCell.view.setId(position);
            mGridCell.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView im = (ImageView) v;
                    int id = v.getId();
                    // Tapping toggles the selection: the flag, the opacity, the border and the
                    // shared path list change together; removal goes by path string and drops the
                    // first matching entry.
                    if (thumbnailSelected[id] == true) {
                        setMyAlpha(im, UNSELECTED_ALPHA);
                        thumbnailSelected[id] = false;
                        im.setBackgroundResource(0);
                        inputMediaFiles.remove(fileList[position].toString());
                    }
                    else {
                        setMyAlpha(im, SELECTED_ALPHA);
                        thumbnailSelected[id] = true;
                        im.setBackgroundResource(R.drawable.border);
                        inputMediaFiles.add(fileList[position].toString());
                    }
                    im.invalidate();
                }
            });

            // The bitmap may still be null while the background task has not reached this
            // position; the cell is redrawn when publishProgress triggers notifyDataSetChanged.
            mGridCell.view.setImageBitmap(thumbnails[position]);
            if(thumbnailSelected[position] == false) {
                setMyAlpha(mGridCell.view, UNSELECTED_ALPHA);
                mGridCell.view.setBackgroundResource(0);
            }
            else {
                setMyAlpha(mGridCell.view, SELECTED_ALPHA);
                mGridCell.view.setBackgroundResource(R.drawable.border);
            }
            mGridCell.id = position;

            return convertView;
        }
    }

    /**
     * View holder stored in a cell's tag; id records the position last bound.
     */
    class GridCellView {
        int id;
        ImageView view;
    }

    /**
     * Writes one XML test record whose score is the summed times divided by 1000; e.g. 4000 plus
     * 3500 gives a score of 7.5 seconds. A test mode other than 0 or 1 writes an empty file.
     */
    void printResult() {
        try {
            String xmlResults = "";
            // The FileWriter truncates any existing results file.
            FileWriter os = new FileWriter(new File(resultsFile));
            if(encryptTestMode == 0) {
                xmlResults += "<test>\n\t<name>Encrypt</name>\n\t<score>"+ ((double)(encryptionTime + decryptionTime))/1000.0 + "</score>\n\t<units>seconds</units>\n</test>";
            }
            else if(encryptTestMode == 1) {
                xmlResults += "<test>\n\t<name>Encrypt Personal Content</name>\n\t<score>"+ ((double)(encryptionTimeFileIO + decryptionTimeFileIO))/1000.0 + "</score>\n\t<units>seconds</units>\n</test>";
            }
            os.write(xmlResults);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult, numFilesToStartWith = " + numFilesToStartWith + " numFilesEncrypted " + numFilesEncrypted + " numFilesDecrypted " + numFilesDecrypted);

        if (mediaFolder.isDirectory()) {
            // The folder is listed again because the returned batch may have changed file names on
            // disk; the thumbnail and selection arrays are resized to match and refilled by the
            // task started in onResume, which runs after this method.
            fileList = mediaFolder.listFiles();
            Arrays.sort(fileList,new Comparator<File>(){
                public int compare(File lhs, File rhs) {
                    return String.valueOf(lhs.getName()).compareTo(rhs.getName());
                }
            });
            thumbnails = new Bitmap[fileList.length];
            thumbnailSelected = new boolean[fileList.length];

            // A batch left with Back hands back no times.
            if(data == null)
                data = new Intent();
            // The phase flag is read before it is updated below, so the returned times go to the
            // phase that launched the batch.
            if(encryptionInProgress) {
                encryptionTime += data.getLongExtra("ENCRYPTION_TIME", 0);
                encryptionTimeFileIO += data.getLongExtra("ENCRYPTION_TIME_IO", 0);
            }
            else {
                decryptionTime += data.getLongExtra("DECRYPTION_TIME", 0);
                decryptionTimeFileIO += data.getLongExtra("DECRYPTION_TIME_IO", 0);
            }

            // The phase switches once the encrypt count reaches the starting count; with 14 files
            // and batches of 6, 6 and 2 it stays true after the first two returns and turns false
            // after the third, relabelling the button Decrypt.
            encryptionInProgress = numFilesEncrypted < numFilesToStartWith;
            if(!encryptionInProgress) {
                Button encryptBtn = (Button) findViewById(R.id.continue_button);
                encryptBtn.setText(getString(R.string.decrypt));
            }

            // The run ends only when the encrypt phase is over and the decrypt count has reached
            // the starting count.
            if (!encryptionInProgress && numFilesToStartWith == numFilesDecrypted) {
                endOfRun = true;
                // A matching total byte size is taken as the sign that decryption restored the
                // folder; the screen then writes results and closes after a two second delay with
                // result code 222.
                if(mediaFolderSize == FileUtils.getDirSize(mediaFolder)) {
                    // A run by hand may have no results file to write.
                    if(resultsFile != null)
                        printResult();
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int XPRT_RES_OK = 222;
                            setResult(XPRT_RES_OK);
                            finish();
                        }
                    }, 2000);
                }
                else {
                    // A size mismatch shows a dialog instead; a user run gets RESULT_CANCELED on
                    // OK, while a harness run finishes without setting a result.
                    System.out.println("mediafolder size should be "+mediaFolderSize+" . Something went wrong!");
                    new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Size doesn't match. Something went wrong!").
                            setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(final DialogInterface dialog, final int id) {
                                            if (!runByHarness)
                                                setResult(RESULT_CANCELED);
                                            finish();
                                        }
                                    }
                            ).show();
                }
                // Logcat is dumped and cleared whichever branch was taken.
                BenchmarkUtils bm = new BenchmarkUtils();
                bm.dumpLogcatAndClear(true);
            }
        }
        else {
            Log.e(ACTION_TITLE, "Folder " + mediaFolderName + " does not have any files");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Thumbnails are rebuilt on each resume, which also follows each return from a batch since
        // the arrays were just reallocated; the view passed in is whichever view holds focus,
        // possibly null.
        if(!endOfRun) {
            PopulateThumbnails pb = new PopulateThumbnails(getCurrentFocus());
            pb.execute();
        }
    }

    class PopulateThumbnails extends AsyncTask<Void, Void, Void> {
        /**
         * Each task creates its own cache object in onPreExecute; the lock serialises access from
         * the worker thread in doInBackground.
         */
        private final Object mDiskCacheLock = new Object();
        private DiskLruImageCache mDiskLruImageCache;
        private ProgressBar bar;
        int imageIndex;
        View mView;
        /**
         * 1024 * 1024 * 10 = 10485760 bytes, for JPEG thumbnails stored at quality 70.
         */
        private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;

        PopulateThumbnails(View v) {
            mView = v;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown on the main thread before loading starts and hidden in
            // onPostExecute.
            bar = (ProgressBar) findViewById(R.id.progressBar);
            bar.setVisibility(View.VISIBLE);

            mDiskLruImageCache = new DiskLruImageCache(EncryptMediaScreen.this,
                    "EncryptMediaScreen_thumbnails", DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG,
                    70);
        }

        public void addBitmapToCache(String key, Bitmap bitmap) {
            synchronized (mDiskCacheLock) {
                // An existing entry is left as it is, so this method writes a key only when it is
                // absent.
                if (mDiskLruImageCache != null && !mDiskLruImageCache.containsKey(key)) {
                    mDiskLruImageCache.put(key, bitmap);
                }
            }
        }

        public Bitmap getBitmapFromDiskCache(String key) {
            synchronized (mDiskCacheLock) {
                return mDiskLruImageCache != null ? mDiskLruImageCache.getBitmap(key)
                        : null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);

            // In harness mode the next batch is chosen 3 seconds after loading ends and continue
            // is pressed 2 seconds after that, without user input.
            if (runByHarness) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Select the next batch of files that still need encrypting or decrypting
                        int numSelected = 0;
                        // Scans in sorted order and selects up to BATCH_LENGTH files not yet
                        // handled in the current phase; once the batch is full the loop stops,
                        // leaving the rest of the freshly allocated flags false.
                        for (int i = 0; i < thumbnailSelected.length; i++) {
                            thumbnailSelected[i] = false;
                            if (numSelected < BATCH_LENGTH) {
                                String fileName = fileList[i].getName();
                                // A name like photo.jpg.aes maps back to photo.jpg, the key
                                // recorded at start; an encrypted file is only eligible in the
                                // decrypt phase, a plain one only in the encrypt phase.
                                boolean encryptedAlready = fileName.endsWith(".aes");
                                if(encryptedAlready) {
                                    fileName = fileName.replace(".aes", "");
                                }
                                System.out.println("looking at file " + fileList[i].getName());
                                if(encryptionInProgress) {
                                    if (!encryptedAlready && !filesEncrypted.get(fileName)) {
                                        filesEncrypted.put(fileName, true);
                                        numSelected++;
                                        thumbnailSelected[i] = true;
                                        inputMediaFiles.add(fileList[i].toString());
                                    }
                                }
                                else {
                                    if (encryptedAlready && !filesDecrypted.get(fileName)) {
                                        filesDecrypted.put(fileName, true);
                                        numSelected++;
                                        thumbnailSelected[i] = true;
                                        inputMediaFiles.add(fileList[i].toString());
                                    }
                                }
                            }
                            else {
                                break;
                            }
                        }

                        // The harness counts the batch here at selection time, which is why the
                        // continue handler skips counting when runByHarness is set.
                        if(encryptionInProgress)
                            numFilesEncrypted += numSelected;
                        else
                            numFilesDecrypted += numSelected;

                        mMediaAdapter.notifyDataSetChanged();

                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                continueButton.performClick();
                            }

                        }, 2000);
                    }
                }, 3000);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            mMediaAdapter.notifyDataSetChanged();
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread; each thumbnail is looked up in the disk cache by a prefixed
            // file name and only decoded and scaled on a miss.
            int numberFiles = fileList.length;

            Bitmap tempBmp = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The same options object is reused, so the sample size set for one file type carries
            // into later decodes that pass options.
            options.inPurgeable = true;

            for (int i = 0; i < numberFiles; i++) {
                String fileNameInCache = "EncryptMediaScreen_" + fileList[i].getName();
                thumbnails[i] = getBitmapFromDiskCache(fileNameInCache);

                if (thumbnails[i] == null) {

                    FileInputStream fs = null;
                    try {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getRealMetrics(dm);

                        // Videos and audio get a built-in placeholder icon decoded at half size,
                        // encrypted files a lock icon; all three are scaled to the first photo's
                        // size once that is known.
                        if (fileList[i].toString().endsWith(".mp4")) {
                            options.inSampleSize = 2;
                            tempBmp = BitmapFactory.decodeResource(getResources(), R.drawable.video2,
                                    options);
                            if (thumbnailWidth != 0) {
                                tempBmp = Bitmap.createScaledBitmap(tempBmp, thumbnailWidth, thumbnailHeight,
                                        true);
                            }
                        } else if (fileList[i].toString().endsWith(".mp3")) {
                            options.inSampleSize = 2;
                            tempBmp = BitmapFactory.decodeResource(getResources(), R.drawable.audio,
                                    options);
                            if (thumbnailWidth != 0) {
                                tempBmp = Bitmap.createScaledBitmap(tempBmp, thumbnailWidth, thumbnailHeight,
                                        true);
                            }
                        } else if (fileList[i].toString().endsWith(".aes")) {
                            tempBmp = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
                            if (thumbnailWidth != 0) {
                                tempBmp = Bitmap.createScaledBitmap(tempBmp, thumbnailWidth, thumbnailHeight,
                                        true);
                            }
                        } else {
                            fs = new FileInputStream(fileList[i]);
                            // Photos are decoded at 1/32 of each dimension, e.g. 4000 by 3000
                            // pixels becomes about 125 by 94.
                            options.inSampleSize = 32;
                            tempBmp = BitmapFactory.decodeStream(fs, null, options);
                            // A file that is not an image gets no thumbnail.
                            if (tempBmp == null) {
                                // The stream is closed here because the close at the end of the
                                // block is not reached on this path.
                                fs.close();
                                continue;
                            }

                            // The first photo to decode fixes thumbnailWidth and thumbnailHeight
                            // for later placeholders; placeholders met before any photo keep their
                            // own size.
                            if (thumbnailWidth == 0) {
                                thumbnailWidth = tempBmp.getWidth();
                                thumbnailHeight = tempBmp.getHeight();
                            }
                        }

                        // The final thumbnail is a fifth of the screen width, keeping the aspect
                        // ratio; on a 1080 pixel wide screen a 125 by 94 bitmap becomes 216 by
                        // 162.
                        int dstWidth = dm.widthPixels / 5;
                        int dstHeight = (dstWidth * tempBmp.getHeight())
                                / tempBmp.getWidth();

                        thumbnails[i] = Bitmap.createScaledBitmap(tempBmp, dstWidth, dstHeight,
                                true);

                        // Only freshly scaled thumbnails are cached; cache hits skip this step.
                        addBitmapToCache(fileNameInCache, thumbnails[i]);

                        if (fs != null)
                            fs.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Progress is published for each file that reaches this point, including cache
                // hits, so the grid refreshes as cells fill in; a file skipped as not an image
                // publishes nothing.
                imageIndex = i;
                publishProgress();
            }
            return null;
        }
    }
}
