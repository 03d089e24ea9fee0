package com.peldevik.scrollperf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that records the time of every frame it draws and counts it in ScrollPerf.FPS, for
 * ScrollPerfTestCase to compute the frame rate of a scroll.
 */
public class CustomListView extends ListView {
	public static List<Long> onDrawTimeListView = new ArrayList<Long>();

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		onDrawTimeListView.add(System.currentTimeMillis());
		ScrollPerf.FPS++;
	}
}
