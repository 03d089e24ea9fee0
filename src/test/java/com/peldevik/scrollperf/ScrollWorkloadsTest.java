/*
 * Runs each scroll and zoom workload end to end through AmInstrument and checks that its named
 * score in the results XML is positive. AmInstrument passes the arguments to ScrollPerfTestRunner
 * as strings, then runs ScrollPerfTestCase on the test thread. INSTRUMENTATION_TEST looper mode
 * keeps that thread off the main looper. Other tests check the runner's defaults and parsing, and
 * reach the private score helpers and the nested Results writer by reflection. Runner settings are
 * static fields, so a value one test sets stays visible to later tests.
 */
package com.peldevik.scrollperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import standin.AmInstrument;
import standin.ShadowInputInjection;
import standin.ShadowPageRenderer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = { ShadowInputInjection.class, ShadowPageRenderer.class })
public class ScrollWorkloadsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// DURATION 6 and INTER_SCROLL_DELAY 1 are well below the runner's defaults of 90 and 2, which
	// keeps each run short. Both output paths sit in this test's temporary folder.
	private String run(String test) throws Exception {
		File results = new File(tmp.getRoot(), "results.xml");
		AmInstrument.run("TEST", test, "DURATION", "6", "INTER_SCROLL_DELAY", "1",
				"RESULTS_FILE", results.getPath(), "WKLD_RESULTS", new File(tmp.getRoot(), "detail.txt").getPath());
		return new String(Files.readAllBytes(results.toPath()));
	}

	private void assertScored(String xml, String name) {
		System.out.println(xml);
		assertTrue(xml, xml.contains("<name>" + name + "</name>"));
		// Both greedy groups under (?s) span newlines, so this captures the text of the last score
		// element. With no score element the whole XML is returned unchanged and parseDouble
		// throws.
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

	@Test
	public void runnerFallsBackToDefaultsAndReadsAmStrings() {
		// An empty Bundle makes every setting fall back to its default.
		new ScrollPerfTestRunner().onCreate(new Bundle());
		assertEquals("ScrollWebView", ScrollPerfTestRunner.test);
		assertEquals(90, ScrollPerfTestRunner.duration);
		assertEquals(2, ScrollPerfTestRunner.interScrollDelay);
		assertEquals("/sdcard/Results.txt", ScrollPerfTestRunner.resFilename);
		assertFalse(ScrollPerfTestRunner.bIsNetworkMode);

		Bundle arguments = new Bundle();
		arguments.putString("DURATION", "7");
		arguments.putString("INTER_SCROLL_DELAY", "3");
		arguments.putString("NETWORK_MODE", "true");
		new ScrollPerfTestRunner().onCreate(arguments);
		assertEquals(7, ScrollPerfTestRunner.duration);
		assertEquals(3, ScrollPerfTestRunner.interScrollDelay);
		assertTrue(ScrollPerfTestRunner.bIsNetworkMode);
	}

	// A Double argument selects the primitive double parameter, and anything else selects
	// ArrayList. The helper's double result comes back boxed from invoke.
	private static double call(String method, Object argument) throws Exception {
		Method m = ScrollPerfTestCase.class.getDeclaredMethod(method,
				argument instanceof Double ? double.class : ArrayList.class);
		m.setAccessible(true);
		return (Double) m.invoke(new ScrollPerfTestCase(), argument);
	}

	@Test
	public void scoreRules() throws Exception {
		// capFPS clamps at 60, so 75 becomes 60 and 42 passes through.
		assertEquals(60.0, call("capFPS", 75.0), 0);
		assertEquals(42.0, call("capFPS", 42.0), 0);
		// Sorted 10,20,30,40 has an even count, so the two middle values are averaged: (20+30)/2 =
		// 25. For an odd count, 10,30,50 gives the middle value, 30.
		assertEquals(25.0, call("median", new ArrayList<Integer>(Arrays.asList(40, 10, 30, 20))), 0);
		assertEquals(30.0, call("median", new ArrayList<Integer>(Arrays.asList(50, 10, 30))), 0);
		// Mean 5 and squared deviations summing to 32 give sqrt(32/8) = 2, the population form.
		// Dividing by 7 would give about 2.14.
		assertEquals(2.0, call("stdDeviation", new ArrayList<Integer>(Arrays.asList(2, 4, 4, 4, 5, 5, 7, 9))), 1e-9);
	}

	@Test
	public void aRunWithNoSampleKeptScoresZero() throws Exception {
		File results = new File(tmp.getRoot(), "results.xml");
		// No run goes through the runner here, so the statics the writer reads are set directly.
		ScrollPerfTestRunner.test = "ScrollList";
		ScrollPerfTestRunner.resFilename = results.getPath();
		ScrollPerfTestRunner.wkldFilename = new File(tmp.getRoot(), "detail.txt").getPath();
		Class<?> task = Class.forName(ScrollPerfTestCase.class.getName() + "$Results");
		// Results is an inner class, so its constructor takes the enclosing ScrollPerfTestCase.
		Constructor<?> create = task.getDeclaredConstructor(ScrollPerfTestCase.class);
		create.setAccessible(true);
		Method write = task.getDeclaredMethod("doInBackground", String[].class);
		write.setAccessible(true);
		ScrollPerfTestCase run = new ScrollPerfTestCase();
		Field samples = ScrollPerfTestCase.class.getDeclaredField("listViewFPS");
		samples.setAccessible(true);
		// An empty sample list must give a score of 0.0.
		samples.set(run, new ArrayList<Integer>());
		// The cast passes the array as the single varargs element instead of spreading it into
		// separate arguments.
		write.invoke(create.newInstance(run), (Object) new String[] { "pass" });
		String xml = new String(Files.readAllBytes(results.toPath()));
		assertTrue(xml, xml.contains("<name>List Scroll</name>\n\t<score>0.0</score>"));
	}
}
