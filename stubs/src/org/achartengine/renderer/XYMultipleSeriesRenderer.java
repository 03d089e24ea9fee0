/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves. Written from
 * the calls that imagingeffects and slideshow make; only those members are here.
 */
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYSeries;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart's settings and one renderer a series. Draws the dataset's series as smoothed lines
 * over the axis ranges it is given. Panning, zooming, legend, labels and grid lines are kept as
 * set but not drawn.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private boolean mApplyBackgroundColor = false;
	private int mMarginsColor = Color.BLACK;
	private int mAxesColor = Color.LTGRAY;
	private boolean mShowAxes = true;
	private float mPointSize = 3;
	/**
	 * Axis limits that are never set stay at 0 to 1 in this stub, and points are scaled to that
	 * range; AChartEngine instead works out unset limits from the series data.
	 */
	private double mXMin = 0, mXMax = 1, mYMin = 0, mYMax = 1;
	private int mScalesCount;
	private boolean mPanX, mPanY, mZoomX, mZoomY, mShowLegend = true, mShowGridX, mShowGridY;
	private int mXLabels = 5, mYLabels = 5;

	public XYMultipleSeriesRenderer() {
		this(1);
	}

	/**
	 * The scale count is only stored here, and each series is drawn against the one x and y range;
	 * AChartEngine keeps a separate range for each scale.
	 */
	public XYMultipleSeriesRenderer(int scaleNumber) {
		mScalesCount = scaleNumber;
	}

	public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		mPanX = enabledX;
		mPanY = enabledY;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		mZoomX = enabledX;
		mZoomY = enabledY;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setXAxisMin(double min) {
		mXMin = min;
	}

	public void setXAxisMax(double max) {
		mXMax = max;
	}

	public void setYAxisMin(double min) {
		mYMin = min;
	}

	public void setYAxisMax(double max) {
		mYMax = max;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}

	public void setShowAxes(boolean show) {
		mShowAxes = show;
	}

	public void setShowGridX(boolean show) {
		mShowGridX = show;
	}

	public void setShowGridY(boolean show) {
		mShowGridY = show;
	}

	public void setXLabels(int labels) {
		mXLabels = labels;
	}

	public void setYLabels(int labels) {
		mYLabels = labels;
	}

	/** Draws each series with the renderer of the same index, smoothed by smoothness (0 to 0.5). */
	public synchronized void draw(Canvas canvas, XYSeries[] series, float smoothness, int width, int height) {
		if (mApplyBackgroundColor) {
			canvas.drawColor(mMarginsColor);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (mShowAxes) {
			paint.setColor(mAxesColor);
			canvas.drawLine(0, height - 1, width, height - 1, paint);
			canvas.drawLine(0, 0, 0, height, paint);
		}
		for (int s = 0; s < series.length && s < mRenderers.size(); s++) {
			XYSeriesRenderer r = mRenderers.get(s);
			List<double[]> points = series[s].getPoints();
			float[] xs = new float[points.size()], ys = new float[points.size()];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = (float) ((points.get(i)[0] - mXMin) / (mXMax - mXMin) * width);
				ys[i] = (float) (height - (points.get(i)[1] - mYMin) / (mYMax - mYMin) * height);
			}
			paint.setColor(r.mColor);
			paint.setStrokeWidth(r.mLineWidth);
			paint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			for (int i = 0; i < xs.length; i++) {
				if (i == 0) {
					path.moveTo(xs[i], ys[i]);
				} else {
					float dx = (xs[i] - xs[i - 1]) * smoothness;
					path.cubicTo(xs[i - 1] + dx, ys[i - 1], xs[i] - dx, ys[i], xs[i], ys[i]);
				}
			}
			canvas.drawPath(path, paint);
			if (r.mFillPoints) {
				paint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < xs.length; i++) {
					canvas.drawCircle(xs[i], ys[i], mPointSize / 2, paint);
				}
			}
		}
	}
}
