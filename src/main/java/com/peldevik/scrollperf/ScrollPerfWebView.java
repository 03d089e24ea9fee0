/*
 * Hosts the browser-scroll benchmark by loading a first page into a custom WebView with JavaScript
 * on, then replacing it with two more pages through delayed tasks on one handler. The flag read
 * from ScrollPerfTestRunner decides whether every page comes from the network host or from the
 * app's bundled assets, so the runner must have set it before this activity starts. Each delayed
 * load stamps startTimeInMillis just before it loads. onDestroy drops whichever loads are still
 * queued.
 */
package com.peldevik.scrollperf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScrollPerfWebView extends Activity {

	public static List<Long> loadTimeInMillis = new ArrayList<Long>();
	public static int FPS = 0;
	private CustomWebView webView = null;
	public long startTimeInMillis = 0;
	public int duration = 20, interScrollDelay = 2;
	public String resFilename = null;
	List<Integer> webViewFPS = new ArrayList<Integer>();
	boolean networkMode = false;
	/**
	 * Created with the activity on the main thread, so both runnables run there, which WebView
	 * calls require.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webiew);

		// Keeps the screen on for as long as this window is shown, through both delayed loads.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TextView tvTitle = (TextView) findViewById(R.id.app_title);
		tvTitle.setText(getString(R.string.benchmark_app_name) + " | " + getString(R.string.browser_scroll));
		webView = (CustomWebView) findViewById(R.id.webview1);
	
		webView.getSettings().setJavaScriptEnabled(true);

		networkMode = ScrollPerfTestRunner.bIsNetworkMode;

		if (networkMode)
			webView.loadUrl("http://www.benchmark-host.example/benchmarkxprt/peldevik/2014/network/Flag.htm");
		else
			webView.loadUrl("file:///android_asset/Flag.htm");

		// Load the blog page after 80 seconds
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("loading blog.html");
				startTimeInMillis = System.currentTimeMillis();

				if (networkMode)
					webView.loadUrl("http://www.benchmark-host.example/benchmarkxprt/peldevik/2014/network/blog/bas_2_ict.html");
				else
					webView.loadUrl("file:///android_asset/blog/bas_2_ict.html");
			}
		}, 80 * 1000);

		// Although posted second, this task is due at 40 seconds and the blog task at 80. The
		// order on screen is therefore the first page, then stocks, then blog.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("loading stocks");
				startTimeInMillis = System.currentTimeMillis();

				if (networkMode) {
					webView.loadUrl("http://www.benchmark-host.example/benchmarkxprt/peldevik/2014/network/adv_1_ict.html");
				} else {
					System.out.println("loading stocks locally");
					webView.loadUrl("file:///android_asset/adv_1_ict.html");
				}
			}
		}, 40 * 1000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the page loads still pending, then releases the WebView's resources once the
		// activity is torn down.
		handler.removeCallbacksAndMessages(null);
		webView.destroy();
	}
}
