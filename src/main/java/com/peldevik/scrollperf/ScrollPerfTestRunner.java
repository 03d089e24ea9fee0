/*
 * Copies benchmark options from the instrumentation arguments into static fields, filling a
 * default for each missing key, so activities started during the run can read them directly, as
 * ScrollPerfWebView does with bIsNetworkMode.
 */
package com.peldevik.scrollperf;

import android.os.Bundle;
import android.test.InstrumentationTestRunner;

import java.io.File;

public class ScrollPerfTestRunner extends InstrumentationTestRunner {
	static String TAG, resFilename, wkldFilename, test;
	static int duration;
	static int interScrollDelay;
	static boolean bIsNetworkMode;
	static File resFile;

	@Override
	public void onCreate(Bundle arguments) {
		super.onCreate(arguments);

		if (arguments.containsKey("TAG"))
			TAG = arguments.getString("TAG");
		else
			TAG = "Scroll Perf";

		if (arguments.containsKey("RESULTS_FILE"))
			resFilename = arguments.getString("RESULTS_FILE");
		else
			resFilename = "/sdcard/Results.txt";

		if (arguments.containsKey("WKLD_RESULTS"))
			wkldFilename = arguments.getString("WKLD_RESULTS");
		else
			wkldFilename = "/sdcard/ScrollPerfResultsDetailed.txt";

		if (arguments.containsKey("TEST"))
			test = arguments.getString("TEST");
		else
			test = "ScrollWebView";

		// A DURATION or INTER_SCROLL_DELAY value that is not a plain integer makes
		// Integer.parseInt throw and stops onCreate.
		if (arguments.containsKey("DURATION"))
			duration = Integer.parseInt(arguments.getString("DURATION"));
		else
			duration = 90;

		if (arguments.containsKey("INTER_SCROLL_DELAY"))
			interScrollDelay = Integer.parseInt(arguments.getString("INTER_SCROLL_DELAY"));
		else
			interScrollDelay = 2;

		// Boolean.parseBoolean yields true only for "true" in any letter case; any other string
		// turns network mode off.
		if (arguments.containsKey("NETWORK_MODE"))
			bIsNetworkMode = Boolean.parseBoolean(arguments.getString("NETWORK_MODE"));
		else
			bIsNetworkMode = false; // Load pages from local assets

	}
}
