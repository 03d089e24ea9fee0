package com.peldevik.scrollperf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * A Gallery that records the time of every frame it draws and counts it in ScrollPerf.FPS, for
 * ScrollPerfTestCase to compute the frame rate of a scroll.
 */
public class CustomGallery extends Gallery {
	public static List<Long> onDrawTimeGalleryView = new ArrayList<Long>();

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		onDrawTimeGalleryView.add(System.currentTimeMillis());
		ScrollPerf.FPS++;
	}
}
