package com.peldevik.scrollperf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebView that records the time of every frame it draws and counts it in ScrollPerf.FPS, for
 * ScrollPerfTestCase to compute the frame rate of a scroll.
 */
public class CustomWebView extends WebView {
	public static List<Long> onDrawTimeWebView = new ArrayList<Long>();

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		onDrawTimeWebView.add(System.currentTimeMillis());
		ScrollPerf.FPS++;
	}
}
