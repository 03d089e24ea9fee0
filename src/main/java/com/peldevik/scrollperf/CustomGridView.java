package com.peldevik.scrollperf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that records the time of every frame it draws and counts it in ScrollPerf.FPS, for
 * ScrollPerfTestCase to compute the frame rate of a scroll.
 */
public class CustomGridView extends GridView {
	public static List<Long> onDrawTimeGridView = new ArrayList<Long>();

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		onDrawTimeGridView.add(System.currentTimeMillis());
		ScrollPerf.FPS++;
	}
}
