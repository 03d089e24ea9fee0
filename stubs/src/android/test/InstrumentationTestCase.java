/*
 * Stand-in for android.test.InstrumentationTestCase, from Android's legacy test library, which
 * no package registry serves. Written from its callers: a JUnit 3 test case that holds the
 * Instrumentation handed to it.
 */
package android.test;

import android.app.Instrumentation;

import junit.framework.TestCase;

public class InstrumentationTestCase extends TestCase {
	private Instrumentation mInstrumentation;

	public void injectInstrumentation(Instrumentation instrumentation) {
		mInstrumentation = instrumentation;
	}

	public Instrumentation getInstrumentation() {
		return mInstrumentation;
	}
}
