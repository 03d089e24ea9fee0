/*
 * Stand-in for android.test.InstrumentationTestRunner, from Android's legacy test library, which
 * no package registry serves. The instrumentation that `am instrument` names; here the device
 * stand-in (stubs/device) creates it, calls onCreate with the arguments and runs the test case.
 */
package android.test;

import android.app.Instrumentation;

public class InstrumentationTestRunner extends Instrumentation {
}
