/*
 * Stand-in for the device's `am` command, run as a Robolectric test:
 *   mvn test -Dtest=Am -Dam="instrument -w -e TEST ScrollList -e RESULTS_FILE /tmp/r.xml com.peldevik.scrollperf/.ScrollPerfTestRunner"
 * -e takes a string extra or argument, --ez a boolean, --ei an int; -w and the component of
 * `instrument` are taken as given. -Dsdcard=FOLDER makes FOLDER the external storage.
 */
package standin;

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
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = { ShadowInputInjection.class, ShadowPageRenderer.class })
public class Am {
	@Test
	public void am() throws Exception {
		String[] words = System.getProperty("am", "").trim().split("\\s+");
		if (System.getProperty("sdcard") != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")));
		}
		List<String> pairs = new ArrayList<String>();
		for (int i = 1; i < words.length; i++) {
			if (words[i].equals("-e") && i + 2 < words.length) {
				pairs.add(words[++i]);
				pairs.add(words[++i]);
			}
		}
		if (words[0].equals("instrument")) {
			AmInstrument.run(pairs.toArray(new String[pairs.size()]));
		} else {
			throw new IllegalArgumentException("usage: -Dam=\"instrument -w -e KEY VALUE ... COMPONENT\"");
		}
	}
}
