/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves. Written from
 * the calls that imagingeffects and slideshow make; only those members are here.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/** How one series is drawn: its colour, line width and whether its points are filled. */
public class XYSeriesRenderer {
	int mColor = Color.BLUE;
	float mLineWidth = 1;
	boolean mFillPoints = false;

	public void setColor(int color) {
		mColor = color;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}
}
