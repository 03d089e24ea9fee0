/*
 * Captures logcat output into a log file on external storage, either on the calling thread or on
 * an AsyncTask, and installs a process-wide crash handler that dumps logcat before passing the
 * crash on. writeLogcat does all the writing: the crash handler calls it directly, and
 * dumpLogcatAndClear runs it in the background. Both paths append to the one file path set in the
 * constructor. getTranslationForResourceValue is a separate static helper that maps fixed English
 * labels to localized string resources.
 */
package com.peldevik.scrollperf.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class BenchmarkUtils {
	private String logFileName;
	/**
	 * Read once at class initialization, before configureUncaughtExceptionHandler can run. It
	 * therefore holds the earlier handler and never the one installed here, so configuring again
	 * still chains to that handler instead of looping.
	 */
	public final static Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

	public BenchmarkUtils(){
		// log.txt sits directly inside the directory built by getPeldeVikRootDir, so the two
		// strings must change together.
		logFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/log.txt";
	}
	
	public static String getPeldeVikRootDir(){
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/";
	}
	
	public void configureUncaughtExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				System.out.println("*****PeldeVik Tests, Caught the Exception*****");
				ex.printStackTrace();
				// The dump is written before the default handler ends the process.
				writeLogcat(true);
				// Forwarding keeps the earlier handler's crash processing; this handler only adds
				// the dump in front of it.
				defaultUEH.uncaughtException(thread, ex);
			}
		});
	}
	
	public void dumpLogcatAndClear(boolean clear) {
		// Returns at once because the dump runs on the AsyncTask's worker thread, so callers do
		// not block on reading logcat.
		new WriteLogcatTask().execute(clear);
	}
	
	public void writeLogcat(boolean clear) {

		File logFile = new File(logFileName);
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				Log.e("PeldeVik", "logFile file not created");
			}
		}
		BufferedWriter logWriter = null;
		try {
			// Append mode makes each dump add to earlier ones in the same file instead of
			// replacing them.
			logWriter = new BufferedWriter(new FileWriter(logFile, true));
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			// -d dumps the current buffer and exits, so the read loop ends at end of stream; -v
			// time prefixes each line with its timestamp.
			String command = "logcat -v time -d";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line;
			// The whole dump is read before the optional clear below, so lines are saved before
			// the buffer is wiped and the next dump holds only newer entries.
			while ((line = bufferedReader.readLine()) != null) {
				logWriter.append(line + "\n");
			}
			// clear the logcat buffer
			if (clear)
				Runtime.getRuntime().exec("logcat -c");
			logWriter.flush();
			logWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class WriteLogcatTask extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean ... params) {
			// Only the first argument is read; dumpLogcatAndClear always passes exactly one.
			boolean clear = params[0];
			writeLogcat(clear);
			return null;
		}
	}
	public static String getTranslationForResourceValue(String val, Activity activity){
		System.out.println("inside getTranslationForResourceValue");
		// Matching uses the trimmed text, and each test is a whole-string, case-insensitive
		// comparison. So " grid scroll " selects grid_scroll, and the order of branches does not
		// matter: "Airplane" never catches "Airplane mode".
		String translation = val.trim();
		String name = "";
		if (translation.equalsIgnoreCase("List Scroll")){
			name = "list_scroll";
		}else if (translation.equalsIgnoreCase("Grid Scroll")){
			name = "grid_scroll";
		}else if (translation.equalsIgnoreCase("Gallery Scroll")){
			name = "gallery_scroll";
		}else if (translation.equalsIgnoreCase("Browser Scroll")){
			name = "browser_scroll";
		}else if (translation.equalsIgnoreCase("Zoom and Pinch")){
			name = "zoom_and_pinch";
		}else if (translation.equalsIgnoreCase("Apply Photo Effects")){
			name = "apply_photo_effects";
		}else if (translation.equalsIgnoreCase("Create Photo Collages")){
			name = "create_photo_collages";
		}else if (translation.equalsIgnoreCase("Encrypt Personal Content")){
			name = "encrypt_personal_content";
		}else if (translation.equalsIgnoreCase("Create Slideshow")){
			name = "create_slideshow";
		}else if (translation.equalsIgnoreCase("Detect Faces to Organize Photos")){
			name = "detect_faces_to_organize_photos";
		}else if (translation.equalsIgnoreCase("Audio Playback")){
			name = "audio_playback";
		}else if (translation.equalsIgnoreCase("Video Playback")){
			name = "video_playback";
		}else if (translation.equalsIgnoreCase("Standby")){
			name = "standby";
		}else if (translation.equalsIgnoreCase("Performance Tests")){
			name = "performance_tests";
		}else if (translation.equalsIgnoreCase("UX Tests")){
			name = "ux_tests";
		}else if (translation.equalsIgnoreCase("User Experience Tests")){
			name = "user_experience_tests";
		}else if (translation.equalsIgnoreCase("Sepia")){
			name = "sepia";
		}else if (translation.equalsIgnoreCase("Vintage")){
			name = "vintage";
		}else if (translation.equalsIgnoreCase("Vignette")){
			name = "vignette";
		}else if (translation.equalsIgnoreCase("Sharpen")){
			name = "sharpen";
		}else if (translation.equalsIgnoreCase("Grayscale")){
			name = "grayscale";
		}else if (translation.equalsIgnoreCase("Invert")){
			name = "invert";
		}else if (translation.equalsIgnoreCase("Snow")){
			name = "snow";
		}else if (translation.equalsIgnoreCase("Tint Brightness")){
			name = "tint_brightness";
		}else if (translation.equalsIgnoreCase("Rotation")){
			name = "rotation";
		}else if (translation.equalsIgnoreCase("Collage")){
			name = "collage";
		}else if (translation.equalsIgnoreCase("Invalid")){
			name = "invalid";
		}else if (translation.equalsIgnoreCase("Airplane mode")){
			name = "airplane_mode";
		}else if (translation.equalsIgnoreCase("Airplane")){
			name = "airplane";
		}else if (translation.equalsIgnoreCase("Network mode")){
			name = "network_mode";
		}else if (translation.equalsIgnoreCase("Network-WiFi mode")){
			name = "network_wifi_mode";
		}else if (translation.equalsIgnoreCase("Network-Cellular mode")){
			name = "network_cellular_mode";
		}else if (translation.equalsIgnoreCase("WiFi")){
			name = "wifi";
		}else if (translation.equalsIgnoreCase("Cellular")){
			name = "cellular";
		}else if (translation.equalsIgnoreCase("Unknown")){
			name = "unknown";
		}
		
		
		
			// Looks up a string resource named by the key in the activity's own package. For
			// example "Video Playback" becomes video_playback and, when that resource exists, its
			// localized text is returned. Whenever the lookup yields 0, including for labels with
			// no branch, the trimmed input is returned.
			int resID = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
			if(resID != 0) translation = activity.getString(resID);
			
		return translation;
	}
	
}
