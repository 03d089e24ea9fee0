/*
 * Stand-in for the device's `am` command, run as a Robolectric test:
 *   mvn test -Dtest=Am#instrument -Dam="instrument -w -e TEST ScrollList -e RESULTS_FILE /tmp/r.xml com.peldevik.scrollperf/.ScrollPerfTestRunner"
 *   mvn test -Dtest=Am#start -Dsdcard=/tmp/sdcard -Dam="start -W -n com.peldevik.scrollperf/.facedetect.ImageSelectPage -e RESULTS_FILE /tmp/f.xml --ez RUN_BY_HARNESS true"
 * -e takes a string extra or argument, --ez a boolean, --ei an int; -w, -W and the component
 * of `instrument` are taken as given. `start` runs the activity, as the harness does, until
 * every activity has finished (at most -Dtimeout seconds, 600 by default) and prints the result
 * code. -Dsdcard=FOLDER makes FOLDER the external storage, public folders (Movies) included.
 */
package standin;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowInputInjection.class, ShadowPageRenderer.class, ShadowMediaProbe.class })
public class Am {
	private final List<String> arguments = new ArrayList<String>();
	private final Intent intent = new Intent();

	@Before
	public void parse() {
		if (System.getProperty("sdcard") != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")));
			ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("sdcard")));
		}
		String[] words = System.getProperty("am", "").trim().split("\\s+");
		for (int i = 1; i + 1 < words.length; i++) {
			if (words[i].equals("-e") && i + 2 < words.length) {
				arguments.add(words[i + 1]);
				arguments.add(words[i + 2]);
				intent.putExtra(words[++i], words[++i]);
			} else if (words[i].equals("--ez") && i + 2 < words.length) {
				intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
			} else if (words[i].equals("--ei") && i + 2 < words.length) {
				intent.putExtra(words[++i], Integer.parseInt(words[++i]));
			} else if (words[i].equals("-n")) {
				intent.setComponent(ComponentName.unflattenFromString(words[++i]));
			}
		}
	}

	@Test
	@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
	public void instrument() throws Exception {
		AmInstrument.run(arguments.toArray(new String[arguments.size()]));
	}

	@Test
	public void start() throws Exception {
		ActivityHost host = new ActivityHost();
		host.start(intent);
		int code = host.runToEnd(1000L * Integer.parseInt(System.getProperty("timeout", "600")));
		System.out.println("Result code: " + code + (host.finished() ? "" : " (still running)"));
	}
}
