/*
 * Stand-in for the window manager's initial focus: on the devices the app targets, a window
 * that starts out of touch mode gives focus to its first focusable view, so getCurrentFocus()
 * is the list, grid or gallery. Robolectric gives none; this does, once each activity's window is
 * shown, leaving touch mode as a device does, and keeps getCurrentFocus() on the focused view.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.RuntimeEnvironment;

public class InitialFocus implements Application.ActivityLifecycleCallbacks {
	public static void register() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new InitialFocus());
	}

	@Override
	public void onActivityPostResumed(final Activity activity) {
		final View decor = activity.getWindow().getDecorView();
		decor.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
			@Override
			public void onGlobalFocusChanged(View oldFocus, View newFocus) {
				shadowOf(activity).setCurrentFocus(newFocus);
			}
		});
		decor.post(new Runnable() {
			@Override
			public void run() {
				if (decor.findFocus() == null) {
					decor.requestFocusFromTouch();
				}
			}
		});
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	public void onActivityStarted(Activity activity) {}
	public void onActivityResumed(Activity activity) {}
	public void onActivityPaused(Activity activity) {}
	public void onActivityStopped(Activity activity) {}
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	public void onActivityDestroyed(Activity activity) {}
}
