package com.peldevik.scrollperf;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import standin.AmInstrument;
import standin.ShadowInputInjection;
import standin.ShadowPageRenderer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = { ShadowInputInjection.class, ShadowPageRenderer.class })
public class ScrollWorkloadsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String test) throws Exception {
		File results = new File(tmp.getRoot(), "results.xml");
		AmInstrument.run("TEST", test, "DURATION", "6", "INTER_SCROLL_DELAY", "1",
				"RESULTS_FILE", results.getPath(), "WKLD_RESULTS", new File(tmp.getRoot(), "detail.txt").getPath());
		return new String(Files.readAllBytes(results.toPath()));
	}

	private void assertScored(String xml, String name) {
		System.out.println(xml);
		assertTrue(xml, xml.contains("<name>" + name + "</name>"));
		double score = Double.parseDouble(xml.replaceAll("(?s).*<score>(.*)</score>.*", "$1"));
		assertTrue(xml, score > 0);
	}

	@Test
	public void listScroll() throws Exception {
		assertScored(run("ScrollList"), "List Scroll");
	}

	@Test
	public void gridScroll() throws Exception {
		assertScored(run("ScrollGrid"), "Grid Scroll");
	}

	@Test
	public void galleryScroll() throws Exception {
		assertScored(run("ScrollGallery"), "Gallery Scroll");
	}

	@Test
	public void browserScroll() throws Exception {
		assertScored(run("ScrollWebView"), "Browser Scroll");
	}

	@Test
	public void zoomAndPinch() throws Exception {
		assertScored(run("PinchZoomImage"), "Zoom and Pinch");
	}
}
