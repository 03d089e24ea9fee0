/*
 * Stand-in for the WebView's renderer, which a device has and Robolectric lacks: Robolectric's
 * WebView records the URL it is given, takes no size and draws nothing. This shadow takes the
 * size and place its layout gives it, draws the loaded page (an asset's text, line by line, under
 * a moving bar) and, as the page's animation does on a device, asks for the next frame 16 ms
 * after each one it draws, for as long as the page is shown.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

@Implements(WebView.class)
public class ShadowPageRenderer extends ShadowWebView {
	private static final String ASSETS = "file:///android_asset/";

	@RealObject
	private WebView page;
	private String[] lines = new String[0];
	private int frame = 0;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		lines = new String[] { url };
		if (url.startsWith(ASSETS)) {
			try (InputStream in = page.getContext().getAssets().open(url.substring(ASSETS.length()))) {
				String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				lines = html.replaceAll("(?s)<(style|script).*?</\\1>", "").replaceAll("<[^>]*>", "\n")
						.replaceAll("\\s*\n\\s*", "\n").trim().split("\n");
			} catch (IOException e) {
				lines = new String[] { "Web page not available: " + url };
			}
		}
		page.setWillNotDraw(false);
		page.invalidate();
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ReflectionHelpers.callInstanceMethod(View.class, page, "setMeasuredDimension",
				ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
				ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewFrame.class, page).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@Implementation
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawColor(Color.WHITE);
		paint.setColor(Color.rgb(0, 90, 160));
		canvas.drawRect((frame * 4) % page.getWidth(), 0, (frame * 4) % page.getWidth() + 40, 8, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], 8, 32 + 20 * i, paint);
		}
		frame++;
		page.postInvalidateDelayed(16);
	}
}
