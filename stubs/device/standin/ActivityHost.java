/*
 * Stand-in for the device's activity manager, on Robolectric, which starts no activity that the
 * app starts and delivers no results. Run on the main thread (Robolectric's default looper mode),
 * it keeps the main looper's clock in step with real time and, as the activity manager does,
 * starts each activity that the app starts (its intent, extras and flags), pauses and stops the
 * caller, finishes what finishes, resumes what is then on top and hands results back, for
 * startActivityForResult and through FLAG_ACTIVITY_FORWARD_RESULT. The first activity is
 * started for a result, as the harness starts a workload; that result ends in resultCode.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ActivityHost {
	/** The result that reached the harness, RESULT_CANCELED until one does. */
	public int resultCode = Activity.RESULT_CANCELED;
	public Intent resultData;

	private static class Record {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Record resultTo;
		int requestCode;
		boolean stopped;
		int pendingRequest;
		Integer pendingCode;
		Intent pendingData;
	}

	private static final Record HARNESS = new Record();
	private final List<Record> stack = new ArrayList<Record>();
	private long lastTick = System.currentTimeMillis();

	public ActivityHost() {
		DeviceAbi.apply();
	}

	/** Starts the workload's first activity for a result, as the harness does. */
	public void start(Intent intent) {
		launch(intent, HARNESS, 0);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
	}

	public boolean finished() {
		return stack.isEmpty();
	}

	/** Runs the device until done says so or timeoutMs passes; returns what done says last. */
	public boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			tick();
		}
		return done.getAsBoolean();
	}

	/** Runs until every activity has finished, and returns the result the harness got. */
	public int runToEnd(long timeoutMs) throws InterruptedException {
		runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return finished();
			}
		}, timeoutMs);
		return resultCode;
	}

	private void tick() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastTick)));
		lastTick = now;
		if (stack.isEmpty()) {
			return;
		}
		Record caller = stack.get(stack.size() - 1);
		ShadowActivity.IntentForResult started = shadowOf(caller.activity).getNextStartedActivityForResult();
		if (started != null) {
			if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
				launch(started.intent, caller.resultTo, caller.requestCode);
				caller.resultTo = null;
			} else {
				launch(started.intent, started.requestCode >= 0 ? caller : null, started.requestCode);
			}
		}
		for (Record r : new ArrayList<Record>(stack)) {
			if (r.activity.isFinishing()) {
				finish(r);
			}
		}
	}

	private void launch(Intent intent, Record resultTo, int requestCode) {
		Record caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		Record r = new Record();
		r.resultTo = resultTo;
		r.requestCode = requestCode;
		try {
			r.controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no activity " + intent.getComponent(), e);
		}
		if (caller != null && !caller.stopped) {
			caller.controller.pause();
		}
		r.activity = r.controller.get();
		stack.add(r);
		r.controller.create();
		if (r.activity.isFinishing()) {
			r.stopped = true;
		} else {
			r.controller.start().postCreate(null).resume().postResume().visible();
		}
		if (caller != null && !caller.stopped) {
			caller.controller.stop();
			caller.stopped = true;
		}
	}

	private void finish(Record r) {
		boolean wasTop = stack.get(stack.size() - 1) == r;
		stack.remove(r);
		if (!r.stopped) {
			r.controller.pause().stop();
		}
		r.controller.destroy();
		ShadowActivity shadow = shadowOf(r.activity);
		if (r.resultTo == HARNESS) {
			resultCode = shadow.getResultCode();
			resultData = shadow.getResultIntent();
		} else if (r.resultTo != null) {
			r.resultTo.pendingRequest = r.requestCode;
			r.resultTo.pendingCode = shadow.getResultCode();
			r.resultTo.pendingData = shadow.getResultIntent();
		}
		if (wasTop && !stack.isEmpty()) {
			Record next = stack.get(stack.size() - 1);
			if (next.stopped) {
				next.controller.restart();
				next.stopped = false;
			}
			if (next.pendingCode != null) {
				shadowOf(next.activity).callOnActivityResult(next.pendingRequest, next.pendingCode, next.pendingData);
				next.pendingCode = null;
			}
			next.controller.resume().postResume();
		}
	}
}
