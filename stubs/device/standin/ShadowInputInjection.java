/*
 * Stand-in for the device's input dispatch: Robolectric's InputManagerGlobal drops injected
 * events. This shadow hands each one to the window through UiAutomation, as the device's
 * input dispatcher does for Instrumentation.sendPointerSync and sendKeySync.
 */
package standin;

import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false)
public class ShadowInputInjection extends ShadowInputManagerGlobal {
	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode) {
		return ShadowUiAutomation.injectInputEvent(event);
	}

	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
		return injectInputEvent(event, mode);
	}
}
