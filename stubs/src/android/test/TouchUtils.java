/*
 * Stand-in for android.test.TouchUtils, from Android's legacy test library, which no package
 * registry serves. Written from its callers: drags a view by injecting a touch down, a run of
 * moves and an up through the test's Instrumentation, from a thread other than the main one.
 */
package android.test;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class TouchUtils {
	private static final int STEPS = 20;

	/** Drags from the centre of the view down to the bottom edge of the activity's display. */
	public static void dragViewToBottom(InstrumentationTestCase test, Activity activity, View v) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		int[] xy = centre(v);
		drag(test.getInstrumentation(), xy[0], xy[1], size.y - 1);
	}

	/** Drags from the centre of the view up to the top of the screen. */
	public static void dragViewToTop(InstrumentationTestCase test, View v) {
		int[] xy = centre(v);
		drag(test.getInstrumentation(), xy[0], xy[1], 0);
	}

	private static int[] centre(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		xy[0] += v.getWidth() / 2;
		xy[1] += v.getHeight() / 2;
		return xy;
	}

	private static void drag(Instrumentation inst, float x, float fromY, float toY) {
		long downTime = SystemClock.uptimeMillis();
		inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, fromY, 0));
		inst.waitForIdleSync();
		for (int i = 1; i <= STEPS; i++) {
			float y = fromY + (toY - fromY) * i / STEPS;
			inst.sendPointerSync(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
					MotionEvent.ACTION_MOVE, x, y, 0));
			inst.waitForIdleSync();
		}
		inst.sendPointerSync(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, toY, 0));
		inst.waitForIdleSync();
	}
}
