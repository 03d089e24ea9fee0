/*
 * Shows one image whose matrix is scaled in place by a two-finger pinch, and counts each draw pass
 * of the view tree in ScrollPerf.FPS. The touch listener keeps the finger spacing from the last
 * event and scales the shared matrix by the ratio of the new spacing to it, so each step compounds
 * on the ones before.
 */
package com.peldevik.scrollperf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Shows one image that zooms in and out under a two-finger pinch, centred between the fingers.
 * Every frame the image view draws counts in ScrollPerf.FPS.
 */
public class ZoomPerfImageView extends Activity {
	public static int displaywidth = 0;
	public static int displayheight = 0;

	private ImageView imageView;
	private Matrix matrix = new Matrix();
	private float startSpacing = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		displaywidth = size.x;
		displayheight = size.y;

		imageView = (ImageView) findViewById(R.id.imageview);
		imageView.setImageMatrix(matrix);
		imageView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
			@Override
			public void onDraw() {
				ScrollPerf.FPS++;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true even for a single finger keeps the later events of the gesture,
				// including the second finger's ACTION_POINTER_DOWN, coming to this listener.
				if (event.getPointerCount() < 2) {
					return true;
				}
				float dx = event.getX(0) - event.getX(1);
				float dy = event.getY(0) - event.getY(1);
				float spacing = (float) Math.sqrt(dx * dx + dy * dy);
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_POINTER_DOWN:
					startSpacing = spacing;
					break;
				case MotionEvent.ACTION_MOVE:
					if (startSpacing > 0 && spacing > 0) {
						// Example: fingers 100 px apart that move to 120 scale the image by 1.2; a
						// move on to 150 scales it by 1.25 more, 1.5 overall.
						float scale = spacing / startSpacing;
						matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
								(event.getY(0) + event.getY(1)) / 2);
						imageView.setImageMatrix(matrix);
						imageView.invalidate();
						startSpacing = spacing;
					}
					break;
				}
				return true;
			}
		});
	}
}
