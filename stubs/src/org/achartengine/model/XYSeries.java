/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves. Written from
 * the calls that imagingeffects and slideshow make; only those members are here.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points, kept in the order they were added. */
public class XYSeries {
	private final String mTitle;
	final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public synchronized List<double[]> getPoints() {
		return new ArrayList<double[]>(mPoints);
	}
}
