/*
 * Stand-in for the device's display clock: Robolectric's system clock stands still unless moved.
 * This thread moves it on by one 16 ms frame every 16 ms of real time,
 * so frames, animations and delayed messages run while the workload sleeps.
 */
package standin;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class DisplayClock extends Thread {
	private volatile boolean running = true;

	public static DisplayClock start(String name) {
		DisplayClock clock = new DisplayClock();
		clock.setName(name);
		clock.setDaemon(true);
		clock.start();
		return clock;
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
	}

	public void finish() throws InterruptedException {
		running = false;
		join();
	}
}
