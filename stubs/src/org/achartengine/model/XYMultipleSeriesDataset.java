/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves. Written from
 * the calls that imagingeffects and slideshow make; only those members are here.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of one chart; series i is drawn with renderer i. */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized XYSeries[] getSeries() {
		return mSeries.toArray(new XYSeries[mSeries.size()]);
	}
}
