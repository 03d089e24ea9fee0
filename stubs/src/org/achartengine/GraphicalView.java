/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves. Written from
 * the calls that imagingeffects and slideshow make; only those members are here.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** A view that draws a dataset with its renderer, anew after each repaint. */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final float mSmoothness;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			float smoothness) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mSmoothness = smoothness;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRenderer.draw(canvas, mDataset.getSeries(), mSmoothness, getWidth(), getHeight());
	}

	/** Asks for the chart to be drawn again; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}
}
