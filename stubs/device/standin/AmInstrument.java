/*
 * Stand-in for `am instrument -w -e KEY VALUE ... com.peldevik.scrollperf/.ScrollPerfTestRunner`
 * on a device: creates the runner, hands it the arguments (as strings, as am does), then runs
 * ScrollPerfTestCase.testScrollPerf with the instrumentation injected, on the calling thread,
 * which must not be the main thread (a test under @LooperMode(INSTRUMENTATION_TEST)), while
 * DisplayClock keeps the display's time.
 */
package standin;

import android.os.Bundle;

import org.robolectric.shadows.ShadowInstrumentation;

import com.peldevik.scrollperf.ScrollPerfTestCase;
import com.peldevik.scrollperf.ScrollPerfTestRunner;

public class AmInstrument {
	public static void run(String... keysAndValues) throws Exception {
		Bundle arguments = new Bundle();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			arguments.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		new ScrollPerfTestRunner().onCreate(arguments);
		ScrollPerfTestCase test = new ScrollPerfTestCase();
		test.injectInstrumentation(ShadowInstrumentation.getInstrumentation());
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		InitialFocus.register();
		DisplayClock clock = DisplayClock.start("display clock");
		try {
			test.testScrollPerf();
		} finally {
			clock.finish();
		}
	}
}
