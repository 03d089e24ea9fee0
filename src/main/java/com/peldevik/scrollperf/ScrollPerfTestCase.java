/*
 * Runs one UI frame-rate benchmark as an instrumentation test. testScrollPerf starts the main
 * ScrollPerf activity, then uses the test name held by ScrollPerfTestRunner to launch one target
 * activity: a list, grid, gallery, web view or zoomable image. Each launcher swaps the shared
 * activity monitor, stores the started activity in currentActivity, and hands off to a driver that
 * injects drags, key presses or two-finger pinches until the runner's duration runs out. Drivers
 * read the shared frame counter ScrollPerf.FPS and, except for zoom, static lists of draw times,
 * turn each interval into an FPS sample, and call outputResults. The Results task reduces the
 * samples to statistics and writes an XML score block to the runner's result file.
 */
package com.peldevik.scrollperf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.test.InstrumentationTestCase;
import android.test.TouchUtils;
import android.test.suitebuilder.annotation.MediumTest;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldevik.scrollperf.util.BenchmarkUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds the state of one run in instance fields, so the launchers, drivers and the Results task
 * all act on the same currentActivity, sample lists and xmlResults.
 */
public class ScrollPerfTestCase extends InstrumentationTestCase {

    /** Instrumentation object used to start activities and inject input events. */
    private Instrumentation instrumentation;

    /** The current activity, updated as it changes. */
    private Activity currentActivity;

    /** Instrumentation monitor that observes new activity creation. */
    private Instrumentation.ActivityMonitor monitor;

    /**
     * Per-interval FPS samples, one list per view type; each list is created anew when its driver
     * starts, and the Results task reads it and sorts it in place.
     */
    ArrayList<Integer> gridViewFPS;
    ArrayList<Integer> listViewFPS;
    ArrayList<Integer> galleryFPS;
    ArrayList<Integer> webViewFPS;

    /**
     * Log tag used when a launched activity is not seen.
     */
    private final String logcat = "ScrollPerf";

    /*
     * This function launches the main activity and then runs the requested test.
     */
    @MediumTest
    public void testScrollPerf() throws InterruptedException {

        System.out.println("Running Instrumentation");

        instrumentation = getInstrumentation();
        // A null result with block set to false lets the real activity start; the monitor only
        // records that it appeared.
        monitor = instrumentation.addMonitor(ScrollPerf.class.getName(), null, false);

        // Launch the main activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(instrumentation.getTargetContext(),
                ScrollPerf.class.getName());
        instrumentation.startActivitySync(intent);
        // Wait for the activity to start.
        currentActivity = monitor.waitForActivityWithTimeout(5);
        // The timeout is in milliseconds. A null result means the monitor saw no ScrollPerf
        // activity, so a fail result is queued and the process exits.
        if (currentActivity == null) {
            Log.e(logcat, "MainActivity died!");
            outputResults("fail");
            System.exit(0);
        }

        // The Results task writes to ScrollPerfTestRunner.resFilename directly rather than through
        // this field.
        xmlFileName = ScrollPerfTestRunner.resFilename;

        // The test name picks the launcher by exact string match. Each launcher runs its driver to
        // completion before returning, and a name matching none of these five starts no benchmark.
        if (ScrollPerfTestRunner.test.equals("ScrollWebView")) {
            launchWebView();
        }

        if (ScrollPerfTestRunner.test.equals("ScrollList")) {
            launchListView();
        }

        if (ScrollPerfTestRunner.test.equals("ScrollGrid")) {
            launchGridView();
        }

        if (ScrollPerfTestRunner.test.equals("ScrollGallery")) {
            launchGalleryView();
        }

        if (ScrollPerfTestRunner.test.equals("PinchZoomImage")) {
            launchImageView();
        }

        // Keeps the test method alive for two more seconds after the chosen driver returns, while
        // the Results task started by outputResults runs on its background thread.
        Thread.sleep(2 * 1000);
    }

    /*
     * This function launches the ZoomPerfImageView activity to
     * test Zoom in and out of the ImageView
     */
    private void launchImageView() throws InterruptedException {

        // The previous monitor is removed first so that waitForMonitorWithTimeout below only
        // watches for ZoomPerfImageView.
        instrumentation.removeMonitor(monitor);

        monitor = instrumentation.addMonitor(ZoomPerfImageView.class.getName(), null, false);

        // Launch ImageView Activity

        Intent intent = new Intent("android.intent.ACTION_MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The explicit class name decides which activity starts; the action string plays no part
        // in resolving it.
        intent.setClassName(instrumentation.getTargetContext(),
                ZoomPerfImageView.class.getName());
        instrumentation.startActivitySync(intent);

        // Wait for the activity to start.
        currentActivity = instrumentation.waitForMonitorWithTimeout(monitor, 5);
        // Same failure path as the main launch: queue a fail result and exit the process.
        if (currentActivity == null) {
            Log.i(logcat, "ImageView activity died!");
            outputResults("fail");
            System.exit(0);
        }

        // Wait for the app to become idle.
        instrumentation.waitForIdleSync();

        // Waiting for idle first lets the image activity finish its first layout and drawing
        // before any gesture is injected.
        doZoomInAndOutOnImageView();
    }

    /*
     * This function launches the List Activity and random scrolling on it
     * by calling a function.
     */
    private void launchListView() throws InterruptedException {

        // Each launcher follows the same order: swap the monitor, start the activity, store it in
        // currentActivity, then run the driver that looks up its view there.
        instrumentation.removeMonitor(monitor);

        monitor = instrumentation.addMonitor(ScrollPerfList.class.getName(), null, false);

        // Launch the List Activity.
        Intent intent = new Intent("android.intent.action.LIST_FID_ACTION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(instrumentation.getTargetContext(),
                ScrollPerfList.class.getName());
        instrumentation.startActivitySync(intent);
        // Wait for the activity to start.
        currentActivity = instrumentation.waitForMonitorWithTimeout(monitor, 5);

        if (currentActivity == null) {
            Log.i(logcat, "ListActivity died!");
            outputResults("fail");
            System.exit(0);
        }
        // Runs on the test thread and returns only after the run time has passed.
        doRandomUpDownOnList();
    }

    /*
     * This function launches the Grid Activity and random scrolling on it
     * by calling a function.
     */
    private void launchGridView() throws InterruptedException {

        // Same launch sequence as the list, with a monitor for ScrollPerfGrid.
        instrumentation.removeMonitor(monitor);

        monitor = instrumentation.addMonitor(ScrollPerfGrid.class.getName(), null, false);

        // Launch the Grid View Activity.
        Intent intent = new Intent("android.intent.action.LIST_FID_ACTION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(instrumentation.getTargetContext(),
                ScrollPerfGrid.class.getName());
        instrumentation.startActivitySync(intent);
        // Wait for the activity to start.
        currentActivity = instrumentation.waitForMonitorWithTimeout(monitor, 5);

        if (currentActivity == null) {
            Log.e(logcat, "GridActivity died!");
            outputResults("fail");
            System.exit(0);
        }
        doRandomUpDownOnGrid();
    }

    /*
     * This function launches the Gallery Activity and Fling forward and backward
     * by calling a function.
     */
    private void launchGalleryView() throws InterruptedException {

        // Same launch sequence, with a monitor for ScrollPerfGallery.
        instrumentation.removeMonitor(monitor);

        monitor = instrumentation.addMonitor(ScrollPerfGallery.class.getName(), null, false);

        // Launch the Gallery View Activity.
        Intent intent = new Intent("android.intent.action.LIST_FID_ACTION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(instrumentation.getTargetContext(),
                ScrollPerfGallery.class.getName());
        instrumentation.startActivitySync(intent);
        // Wait for the activity to start.
        currentActivity = instrumentation.waitForMonitorWithTimeout(monitor, 5);

        if (currentActivity == null) {
            Log.e(logcat, "GalleryActivity died!");
            outputResults("fail");
            System.exit(0);
        }
        // The gallery driver injects key presses, which go to the focused window, so it looks up
        // no view.
        doFlingOnGallery();
    }

    /*
     * This function launches the ScrollPerfWebView Activity and Scrolls
     * Randomly on the View
     */
    private void launchWebView() throws InterruptedException {

        // Same launch sequence, with a monitor for ScrollPerfWebView.
        instrumentation.removeMonitor(monitor);

        monitor = instrumentation.addMonitor(ScrollPerfWebView.class.getName(), null, false);

        // Launch the WebView Activity.
        Intent intent = new Intent("android.intent.action.LIST_FID_ACTION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(instrumentation.getTargetContext(),
                ScrollPerfWebView.class.getName());
        instrumentation.startActivitySync(intent);
        // Wait for the activity to start.
        currentActivity = instrumentation.waitForMonitorWithTimeout(monitor, 5);

        if (currentActivity == null) {
            Log.i(logcat, "ListActivity died!");
            outputResults("fail");
            System.exit(0);
        }
        doRandomUpDownOnWebView();
    }

    /**
     * Shared with the Results task: the zoom driver sets pinchZoomFPS, fileWriter and logFile are
     * used only while writing, and xmlResults keeps growing with each passing result on this
     * instance.
     */
    int pinchZoomFPS = 0;
    Writer fileWriter = null;
    String xmlFileName = Environment.getExternalStorageDirectory() + "/PeldeVik/";
    File logFile;
    String xmlResults = "";
    int zoomCount = 0;

    /*
     * This function performs zoom-in and out until the timer expires
     * The frames drawn while zooming are counted and pinchZoomFPS
     * is calculated.
     */
    private void doZoomInAndOutOnImageView() {

        // A missing image view queues a fail result and exits before any gesture.
        ImageView currentView = (ImageView) currentActivity.findViewById(R.id.imageview);
        if (currentView == null) {
            outputResults("fail");
            System.exit(0);
        }

        // The runner gives the duration in seconds; the loop compares it in milliseconds against
        // wall-clock time.
        long totalExecutionTime = ScrollPerfTestRunner.duration * 1000;

        // Resets the shared frame counter so that only frames drawn during this loop are counted.
        ScrollPerf.FPS = 0;

        int[] location = new int[2];
        currentView.getLocationOnScreen(location);

        // Get center coordinates of the display
        float centerX = ZoomPerfImageView.displaywidth / 2;
        float centerY = ZoomPerfImageView.displayheight / 2;

        float endOriginalCenterX = centerX;
        float endOriginalCenterY = centerY;

        // interScrollDelay is in seconds. sleepCount records how many pauses were taken so their
        // time can be subtracted from the run later.
        int sleepTime = ScrollPerfTestRunner.interScrollDelay * 1000;
        int sleepCount = 0;
        long zoomTime, elapsedTime = 0;

        long start = System.currentTimeMillis();

        // Pairs of relative x/y factors applied to the display center
        double[] relativeCenterXY = {
                0.56,
                0.96,
                1.5,
                1.0,
                1.5,
                1.5,
                1.0,
                1.5,
                0.38,
                1.53,
        };

        // currentCenter indexes the x factor of a pair and currentCenter + 1 its y factor; it
        // steps through 0, 2, 4, 6, 8 over the five pairs.
        int currentCenter = 0;

        try {
            // Each round does two outward pinches (travel 20, then 40), a pause, two inward
            // pinches (travel 40, then 20) and another pause. The deadline is checked after every
            // step so the loop stops soon after the run time ends.
            while (totalExecutionTime >= (System.currentTimeMillis() - start)) {

                // Set the center coordinates for this round.
                centerX = (float) (endOriginalCenterX * relativeCenterXY[currentCenter]);
                // Example: on a 1080 x 1920 display the center is (540, 960), and the first pair
                // (0.56, 0.96) gives a zoom center of (302.4, 921.6).
                centerY = (float) (endOriginalCenterY * relativeCenterXY[currentCenter + 1]);
                int del = 20;
                // del is both the half-side of the square whose corners the two fingers start on
                // and the travel passed to simulateZoom. A positive travel spreads the fingers
                // apart, which zooms in.
                simulateZoom(currentView, centerX - del, centerY - del, centerX + del, centerY + del,
                        del);

                if (totalExecutionTime <= (System.currentTimeMillis() - start)) {
                    break;
                }
                del = 40;
                simulateZoom(currentView, centerX - del, centerY - del, centerX + del, centerY + del,
                        del);

                if (totalExecutionTime <= (System.currentTimeMillis() - start)) {
                    break;
                }

                // Sleep only if enough time remains
                zoomTime = System.currentTimeMillis() - start;
                // A pause is taken only when more than one full delay remains. Every counted pause
                // therefore lies inside the run time, so subtracting them later removes only time
                // that was really spent sleeping.
                if ((totalExecutionTime - zoomTime) > sleepTime) {
                    Thread.sleep(sleepTime);
                    sleepCount++;
                }

                if (totalExecutionTime <= (System.currentTimeMillis() - start)) {
                    break;
                }
                del = 80;
                // A negative travel moves the fingers toward each other, which zooms out. With del
                // 80 the travel is -40, half the size of the square.
                simulateZoom(currentView, centerX - del, centerY - del, centerX + del, centerY + del,
                        -del / 2);
                if (totalExecutionTime <= (System.currentTimeMillis() - start)) {
                    break;
                }
                del = 40;
                simulateZoom(currentView, centerX - del, centerY - del, centerX + del, centerY + del,
                        -del / 2);

                if (totalExecutionTime <= (System.currentTimeMillis() - start)) {
                    break;
                }

                // Sleep only if enough time remains
                zoomTime = System.currentTimeMillis() - start;
                if ((totalExecutionTime - zoomTime) > sleepTime) {
                    Thread.sleep(sleepTime);
                    sleepCount++;
                }
                if (totalExecutionTime <= (System.currentTimeMillis() - start)) {
                    break;
                }

                // Choose the next center
                currentCenter = currentCenter + 2;
                // With ten factors, the step from 8 to 10 reaches at least 9, so the index returns
                // to 0 after the fifth pair and currentCenter + 1 stays inside the array.
                if (currentCenter >= relativeCenterXY.length - 1) {
                    currentCenter = 0;
                }
            }

            elapsedTime = (System.currentTimeMillis() - start);
            // Only gesture time counts. Example: 30000 ms elapsed with 10 pauses of 1000 ms leaves
            // 20000 ms, and 1200 counted frames give 1200 * 1000 / 20000 = 60 FPS.
            long actualZoomTime = elapsedTime - (sleepCount * sleepTime);
            pinchZoomFPS = (int) ((ScrollPerf.FPS * 1000) / actualZoomTime);
            Log.i("ZoomImage", "elapsedTime " + elapsedTime + " actualZoomTime " + actualZoomTime
                    + " total fps " + ScrollPerf.FPS
                    + " pinchZoomFPS " + pinchZoomFPS
                    + " ScrollPerfTestRunner.duration " + ScrollPerfTestRunner.duration);

            // A run that reaches the deadline always reports pass; the score alone carries the
            // measurement.
            outputResults("pass");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Injects one two-finger gesture through the instrumentation in this order: first finger down,
     * second finger down, ten moves, second finger up, first finger up. The fingers start at the
     * given points and move diagonally in opposite directions, by delta in total on each axis.
     */
    private void simulateZoom(View view,
                            float xstart1, float ystart1,
                            float xstart2, float ystart2, int delta) {

        //Invoke the Zoom in and zoom out using touch down, move and up events
        //Make 10 zoom in/out steps from each point
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();

        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerProperties pp1 = new MotionEvent.PointerProperties();
        pp1.id = 0;
        pp1.toolType = MotionEvent.TOOL_TYPE_FINGER;

        MotionEvent.PointerProperties pp2 = new MotionEvent.PointerProperties();
        pp2.id = 1;
        pp2.toolType = MotionEvent.TOOL_TYPE_FINGER;

        properties[0] = pp1;
        properties[1] = pp2;

        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[2];
        MotionEvent.PointerCoords pc1 = new MotionEvent.PointerCoords();
        pc1.x = xstart1;
        pc1.y = ystart1;
        pc1.pressure = 1;
        pc1.size = 1;

        MotionEvent.PointerCoords pc2 = new MotionEvent.PointerCoords();
        pc2.x = xstart2;
        pc2.y = ystart2;
        pc2.pressure = 1;
        pc2.size = 1;

        pointerCoords[0] = pc1;
        pointerCoords[1] = pc2;

        // A pointer count of 1 makes this DOWN event carry only the first entry of the property
        // and coordinate arrays.
        MotionEvent me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1,
                properties,
                pointerCoords,
                0, 0, 1, 1,
                0, 0, 0, 0);
        instrumentation.sendPointerSync(me);

        // Waiting for idle after each event lets the app handle and draw it before the next one,
        // so the gesture's pace follows the drawing speed.
        instrumentation.waitForIdleSync();

        eventTime = SystemClock.uptimeMillis();
        // POINTER_2_DOWN adds the second pointer (index 1), so this event and the later moves
        // carry both fingers.
        me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_POINTER_2_DOWN, 2,
                properties,
                pointerCoords,
                0, 0, 1, 1,
                0, 0, 0, 0);
        instrumentation.sendPointerSync(me);

        instrumentation.waitForIdleSync();

        int N = 10;
        // Integer division spreads delta over ten steps. Travel 20 moves each finger 2 per step on
        // each axis, and -20 moves it -2. A travel under 10 in size rounds to 0, and the fingers
        // then do not move.
        int ddelta = delta / N;
        for (int i = 0; i < N; i++){

            eventTime = SystemClock.uptimeMillis();

            // The coordinates are changed in place, so the up events below report the fingers'
            // final positions.
            pointerCoords[0].x -= ddelta;
            pointerCoords[0].y -= ddelta;
            pointerCoords[1].x += ddelta;
            pointerCoords[1].y += ddelta;

            me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 2,
                    properties,
                    pointerCoords,
                    0, 0, 1, 1,
                    0, 0, 0, 0);
            instrumentation.sendPointerSync(me);

            instrumentation.waitForIdleSync();
        }

        eventTime = SystemClock.uptimeMillis();
        // POINTER_2_UP already carries pointer index 1, so OR-ing in 1 <<
        // ACTION_POINTER_INDEX_SHIFT leaves the action unchanged. The second finger lifts first.
        me = MotionEvent.obtain(downTime, eventTime,
                MotionEvent.ACTION_POINTER_2_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                properties,
                pointerCoords,
                0, 0, 1, 1,
                0, 0, 0, 0);
        instrumentation.sendPointerSync(me);

        instrumentation.waitForIdleSync();

        // The final UP has a pointer count of 1 and ends the gesture with the first finger. It
        // reuses the previous event time.
        me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 1,
                properties,
                pointerCoords,
                0, 0, 1, 1,
                0, 0, 0, 0);
        instrumentation.sendPointerSync(me);

        instrumentation.waitForIdleSync();
    }

    /*
     * This function scrolls Up and Down(requested duration) on the ListView using the TouchUtils.
     */
    private void doRandomUpDownOnList() throws InterruptedException {

        // A missing list view queues a fail result and exits before any scrolling.
        ListView currentView = (ListView) currentActivity.findViewById(R.id.myListView);
        if (currentView == null) {
            outputResults("fail");
            System.exit(0);
        }
        long start = 0;
        listViewFPS = new ArrayList<Integer>();
        int event = 0;
        currentView.getChildCount();
        start = System.currentTimeMillis();
        long totalExecutionTime = ScrollPerfTestRunner.duration * 1000;
        try {
            // event toggles 1, 0, 1, 0, so the first drag goes toward the top and the drags then
            // alternate. TouchUtils drags the activity's currently focused view.
            while (totalExecutionTime >= (System.currentTimeMillis() - start)) {
                event++;
                if (event > 1) {
                    event = 0;
                }
                switch (event) {
                    case 0:
                        ScrollPerf.FPS = 0;
                        TouchUtils.dragViewToBottom(this, currentActivity, currentActivity.getCurrentFocus());
                        break;
                    case 1:
                        ScrollPerf.FPS = 0;
                        TouchUtils.dragViewToTop(this, currentActivity.getCurrentFocus());
                        break;
                }
                // Frames drawn during the drag and during the following pause all go into this
                // sample.
                Thread.sleep(ScrollPerfTestRunner.interScrollDelay * 1000);

                // Ignore the frames if the framerate is less than 15
                if (ScrollPerf.FPS > 15) {
                    // Drops the first ten frames of the sample: it divides (FPS - 10) frames by
                    // the span from the 11th draw time to the last. Example: a count of 70, with
                    // 1000 ms at index 10 and 2000 ms at the end, gives 60 * 1000 / 1000 = 60.
                    // Index 10 must exist, so the draw-time list needs at least eleven entries
                    // whenever the count is over 15.
                    listViewFPS.add((int) (((ScrollPerf.FPS - 10) * 1000)  / (CustomListView.onDrawTimeListView.get(CustomListView.onDrawTimeListView.size() - 1)-CustomListView.onDrawTimeListView.get(10))));
                    // The draw times are cleared on both branches, so each sample covers only one
                    // drag and its pause; samples of 15 frames or fewer add nothing.
                    CustomListView.onDrawTimeListView.clear();
                } else {
                    CustomListView.onDrawTimeListView.clear();
                }
                ScrollPerf.FPS = 0;
            }
            outputResults("pass");

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * This function scrolls Up and Down(requested duration) on the GridView using the TouchUtils.
     */
    private void doRandomUpDownOnGrid() throws InterruptedException {
        GridView currentView = (GridView) currentActivity.findViewById(R.id.allapps);
        if (currentView == null) {
            outputResults("fail");
            System.exit(0);
        }
        long start = 0;
        gridViewFPS = new ArrayList<Integer>();
        int event = 0;
        currentView.getChildCount();
        start = System.currentTimeMillis();
        long totalExecutionTime = ScrollPerfTestRunner.duration * 1000;
        try {
            // Same alternating drag cycle and sampling as the list driver, using CustomGridView's
            // draw times.
            while (totalExecutionTime >= (System.currentTimeMillis() - start)) {
                event++;
                if (event > 1) {
                    event = 0;
                }
                switch (event) {
                    case 0:
                        ScrollPerf.FPS = 0;
                        TouchUtils.dragViewToBottom(this, currentActivity, currentActivity.getCurrentFocus());
                        break;
                    case 1:
                        ScrollPerf.FPS = 0;
                        TouchUtils.dragViewToTop(this, currentActivity.getCurrentFocus());
                        break;
                }
                Thread.sleep(ScrollPerfTestRunner.interScrollDelay * 1000);
                // Ignore the frames if the framerate is less than 15
                if (ScrollPerf.FPS > 15) {
                    // Same formula as the list: the frames after the first ten, divided by the
                    // span from the 11th draw time to the last.
                    gridViewFPS.add((int) (((ScrollPerf.FPS - 10) * 1000)  / (CustomGridView.onDrawTimeGridView.get(CustomGridView.onDrawTimeGridView.size() - 1)-CustomGridView.onDrawTimeGridView.get(10))));
                    CustomGridView.onDrawTimeGridView.clear();
                } else {
                    CustomGridView.onDrawTimeGridView.clear();
                }
                ScrollPerf.FPS = 0;
            }
            outputResults("pass");

        } catch (InterruptedException e) {
            System.out.println("Exception in Grid Scroll");
            e.printStackTrace();
        }
    }

    /*
     * This function flings Left and Right for duration on the Gallery using D-pad key events.
     */
    public void doFlingOnGallery() throws InterruptedException {
        int event = 0;
        int direction = 0;
        long start = 0;
        boolean isFirst = true;
        galleryFPS = new ArrayList<Integer>();
        start = System.currentTimeMillis();
        long totalExecutionTime = ScrollPerfTestRunner.duration * 1000;
        try {
            while (totalExecutionTime >= (System.currentTimeMillis() - start)) {
                // The first run sends 10 right presses. After that, each time event reaches 11 it
                // restarts at 2 and the direction flips, which gives 9 presses per direction.
                event++;
                // Reverse the fling direction periodically.
                if (event == 11) {
                    event = 2;
                    if (direction == 0) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                }
                switch (direction) {
                    case 0:
                        ScrollPerf.FPS = 0;
                            // sendKeyDownUpSync delivers a D-pad press and release to the focused
                            // window and waits until they are handled.
                            instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case 1:
                        ScrollPerf.FPS = 0;
                            instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                }
                Thread.sleep(ScrollPerfTestRunner.interScrollDelay * 1000);
                // The first sample is discarded, and so is a press that drew less than two frames,
                // which give no time span.
                if (!isFirst) {
                    // All frames count here: FPS frames over the span from the first draw time to
                    // the last. Example: 30 frames with times 100 and 600 ms give 30 * 1000 / 500
                    // = 60.
                    if (CustomGallery.onDrawTimeGalleryView.size() > 1)
                        galleryFPS.add((int) ((ScrollPerf.FPS * 1000)  / (CustomGallery.onDrawTimeGalleryView.get(CustomGallery.onDrawTimeGalleryView.size() - 1)-CustomGallery.onDrawTimeGalleryView.get(0))));
                } else {
                    isFirst = false;
                }
                ScrollPerf.FPS = 0;
                // Clearing the times every round keeps each sample limited to one press and its
                // pause.
                CustomGallery.onDrawTimeGalleryView.clear();
            }
            outputResults("pass");

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /*
     * This function samples the WebView frame rate for the requested duration.
     */
    private void doRandomUpDownOnWebView() throws InterruptedException {
        // A missing web view queues a fail result and exits before sampling.
        WebView currentView = (WebView) currentActivity.findViewById(R.id.webview1);
        if (currentView == null) {
            outputResults("fail");
            System.exit(0);
        }
        long start = 0;
        webViewFPS = new ArrayList<Integer>();
        int event = 0;
        start = System.currentTimeMillis();
        long totalExecutionTime = ScrollPerfTestRunner.duration * 1000;
        try {
            while (totalExecutionTime >= (System.currentTimeMillis() - start)) {
                // Both branches only reset the counter, and no touch or key input is sent here.
                // Each sample therefore measures the frames the WebView draws on its own during
                // the pause.
                switch ((event % 2)) {
                    case 0:
                        ScrollPerf.FPS = 0;
                        break;
                    case 1:
                        ScrollPerf.FPS = 0;
                        break;
                }
                Thread.sleep(ScrollPerfTestRunner.interScrollDelay * 1000);
                event++;
                // Ignore the frames if the framerate is less than 15
                if (ScrollPerf.FPS > 15) {
                    // Same formula as the list: the frames after the first ten, divided by the
                    // span from the 11th draw time to the last.
                    webViewFPS.add((int) (((ScrollPerf.FPS - 10) * 1000)  / (CustomWebView.onDrawTimeWebView.get(CustomWebView.onDrawTimeWebView.size() - 1)-CustomWebView.onDrawTimeWebView.get(10))));
                    CustomWebView.onDrawTimeWebView.clear();
                } else {
                    CustomWebView.onDrawTimeWebView.clear();
                }
                ScrollPerf.FPS = 0;
            }
            outputResults("pass");

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * This function runs the asynctask which writes the results.
     */
    public void outputResults(String result) {
        // Starts a new Results task on each call. The write runs on a background thread and this
        // method returns at once, so the caller goes on, or exits, without waiting for it.
        Results outputResult = new Results();
        outputResult.execute(result);
    }

    /**
     * Turns the sample lists into summary strings and an XML score block, then writes the XML to
     * the result file and dumps logcat.
     */
    private class Results extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String results = null;
            String csvResults = "";
            final String COMMA = " , ";
            DecimalFormat df = new DecimalFormat("#.##");
            // Any argument containing "pass" builds scores; a fail result skips straight to the
            // logcat dump, so no XML is written.
            if (params[0].contains("pass")) {

                if (ScrollPerfTestRunner.test.equals("ScrollList")) {

                    // min, max and median sort listViewFPS in place before the Values line prints
                    // it, so the values appear in ascending order.
                    results = "ListView Average FPS = " + average(listViewFPS)
                            + "\nListView Minimum FPS = "
                            + min(listViewFPS) + "\nListView Maximum FPS = "
                            + max(listViewFPS) + "\nListView Median  FPS = "
                            + median(listViewFPS) + "\n";
                    results = results + "Values : " +
                            listViewFPS.toString();

                    // CSV fields: name, an empty field, sample count, average, standard deviation
                    // to two decimals, unit.
                    csvResults += "ListView" + COMMA + COMMA + listViewFPS.size()
                            + COMMA + average(listViewFPS) + COMMA
                            + df.format(stdDeviation(listViewFPS)) + COMMA + "FPS\n";

                    // The score is the average capped at 60. xmlResults is appended to, so a
                    // second passing result on this instance writes both blocks.
                    xmlResults += "\n<test>\n\t<name>List Scroll</name>\n\t<score>" + capFPS(average(listViewFPS)) + "</score>\n\t<units>FPS</units>\n</test>";
                }
                if (ScrollPerfTestRunner.test.equals("ScrollGrid")) {

                    results = "GridView Average FPS = " + average(gridViewFPS)
                            + "\nGridView Minimum FPS = "
                            + min(gridViewFPS) + "\nGridView Maximum FPS = "
                            + max(gridViewFPS) + "\nGridView Median  FPS = "
                            + median(gridViewFPS) + "\n";

                    csvResults += "GridView" + COMMA + COMMA + gridViewFPS.size()
                            + COMMA + average(gridViewFPS) + COMMA
                            + df.format(stdDeviation(gridViewFPS)) + COMMA + "FPS\n";

                    xmlResults += "\n<test>\n\t<name>Grid Scroll</name>\n\t<score>" + capFPS(average(gridViewFPS)) + "</score>\n\t<units>FPS</units>\n</test>";

                }
                if (ScrollPerfTestRunner.test.equals("ScrollGallery")) {

                    results = "Gallery  Average FPS = " + average(galleryFPS)
                            + "\nGallery  Minimum FPS = "
                            + min(galleryFPS) + "\nGallery  Maximum FPS = "
                            + max(galleryFPS) + "\nGallery  Median  FPS = "
                            + median(galleryFPS) + "\n";

                    csvResults += "Gallery" + COMMA + COMMA + galleryFPS.size() + COMMA
                            + average(galleryFPS) + COMMA + df.format(stdDeviation(galleryFPS)) + COMMA + "FPS\n";

                    xmlResults += "\n<test>\n\t<name>Gallery Scroll</name>\n\t<score>" + capFPS(average(galleryFPS)) + "</score>\n\t<units>FPS</units>\n</test>";

                }
                if (ScrollPerfTestRunner.test.equals("ScrollWebView")) {

                    results = "webViewFPS  Average FPS = " + average(webViewFPS)
                            + "\nwebViewFPS  Minimum FPS = "
                            + min(webViewFPS) + "\nwebViewFPS  Maximum FPS = "
                            + max(webViewFPS) + "\nwebViewFPS  Median  FPS = "
                            + median(webViewFPS) + "\n";

                    csvResults += "WebBrowser" + COMMA + COMMA + webViewFPS.size()
                            + COMMA + average(webViewFPS) + COMMA
                            + df.format(stdDeviation(webViewFPS)) + COMMA + "FPS\n";

                    xmlResults += "\n<test>\n\t<name>Browser Scroll</name>\n\t<score>" + capFPS(average(webViewFPS)) + "</score>\n\t<units>FPS</units>\n</test>";

                }
                if (ScrollPerfTestRunner.test.equals("PinchZoomImage")) {

                    results = "PinchZoomImage  FPS = " + pinchZoomFPS + "\n";
                    // A single computed value, so the sample count is fixed at 1 and the deviation
                    // at 0.
                    csvResults += "PinchZoomImage" + COMMA + COMMA + "1" + COMMA + pinchZoomFPS + COMMA + "0" + COMMA + "FPS\n";

                    xmlResults += "\n<test>\n\t<name>Zoom and Pinch</name>\n\t<score>" + capFPS(pinchZoomFPS) + "</score>\n\t<units>FPS</units>\n</test>";
                }

                logFile = new File(ScrollPerfTestRunner.wkldFilename);

                try {
                    File resFile = new File(ScrollPerfTestRunner.resFilename);
                    // Deleting first and then opening in append mode leaves the file holding only
                    // the current contents of xmlResults.
                    if (resFile.exists()) {
                        resFile.delete();
                    }
                    fileWriter = new BufferedWriter(new FileWriter(resFile, true));

                    fileWriter.write(xmlResults);
                    fileWriter.flush();
                    fileWriter.close();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    logFile = null;
                    try {
                        // The writer may already be closed by the try block; closing a closed
                        // Writer has no effect. It is then nulled for the next call.
                        if (fileWriter != null)
                            fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileWriter = null;
                }
            }

            BenchmarkUtils bm = new BenchmarkUtils();
            // Runs for pass and fail results alike.
            bm.dumpLogcatAndClear(true);
            return "";
        }
    }

    /**
     * Sorts the list in place. An even count averages the two middle values: [10, 20, 30, 40]
     * gives (20 + 30) / 2.0 = 25.0. An odd count takes the middle value, and an empty list gives
     * 0.
     */
    private double median(ArrayList<Integer> input) {
        Collections.sort(input);
        double med;
        if (input.isEmpty()) {
            med = 0;
        } else if (input.size() % 2 == 0) {
            med = (input.get((input.size() / 2) - 1) + input.get(input
                    .size() / 2)) / 2.0;
        } else {
            med = input.get(input.size() / 2);
        }
        return med;
    }

    /**
     * Sorts the list in place and returns the last value, or 0 for an empty list.
     */
    private double max(ArrayList<Integer> input) {
        Collections.sort(input);
        return input.isEmpty() ? 0 : input.get(input.size() - 1);
    }

    /**
     * Sorts the list in place and returns the first value, or 0 for an empty list.
     */
    private double min(ArrayList<Integer> input) {
        Collections.sort(input);
        return input.isEmpty() ? 0 : input.get(0);
    }

    /**
     * A run with no sample kept, such as one where every sample fell below the frame threshold,
     * scores 0.
     */
    private double average(ArrayList<Integer> input) {
        // Sums as an int, then divides as a double: [58, 60, 62] gives 180 / 3 = 60.0.
        int avg = 0;
        for (int loop = 0; loop < input.size(); loop++) {
            avg += input.get(loop);
        }
        return input.isEmpty() ? 0 : (double) avg / input.size();
    }

    //Cap the FPS to 60.
    private double capFPS(double input) {
        // Example: 72.5 returns 60.0; 60.0 and lower values pass through unchanged.
        return (input > 60.0) ? 60.0: input;
    }

    /**
     * Population standard deviation, dividing by the count. Example: [58, 62] has an average of
     * 60, squared gaps 4 + 4 = 8, and 8 / 2 = 4, whose square root is 2.0. An empty list divides 0
     * by 0 and gives NaN.
     */
    private double stdDeviation(ArrayList<Integer> input) {
        double avg = average(input);
        double sumSqr = 0;
        for (int loop = 0; loop < input.size(); loop++) {
            sumSqr += Math.pow((input.get(loop) - avg), 2);
        }
        double std = Math.sqrt(sumSqr / input.size());
        return std;
    }
}
