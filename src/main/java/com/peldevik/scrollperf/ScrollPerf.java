/*
 * Activity that only forwards onCreate to its superclass and sets no layout; FPS is a static int
 * starting at zero.
 */
package com.peldevik.scrollperf;

import android.app.Activity;
import android.os.Bundle;

public class ScrollPerf extends Activity {
	static int FPS = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
