/*
 * Stand-in for the device's own properties: a device reports its CPU's Android ABI (x86_64 or
 * aarch64) as os.arch and Build.CPU_ABI, where this JVM says amd64 and Robolectric gives its own
 * Build values.
 */
package standin;

import android.os.Build;

import org.robolectric.util.ReflectionHelpers;

public class DeviceAbi {
	public static void apply() {
		String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
		System.setProperty("os.arch", arch);
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", arch.equals("aarch64") ? "arm64-v8a" : arch);
	}
}
