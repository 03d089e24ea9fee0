/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves. Written from
 * the calls that imagingeffects and slideshow make; only those members are here.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	/** A line chart whose lines are cubic curves; smoothness runs from 0 (straight) to 0.5. */
	public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, float smoothness) {
		return new GraphicalView(context, dataset, renderer, smoothness);
	}
}
