/*
 * Keeps one ConfServer per class loader, started on first use on a free port with the sample
 * conference, and publishes its URL in the confpal.server property. waitFor alternates real sleeps
 * with advancing the main looper, so that Volley's answers are delivered.
 */
package com.solnovik.confpal.c;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solnovik.confpal.stub.ConfServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stub conference server, started once (per class loader) on a free port, with
 * the system property confpal.server pointing at it. Call ensureStarted() before anything reads
 * Constants (e.g. from a static initializer of the test class).
 */
public class StubServer {
	private static ConfServer server;

	public static synchronized ConfServer ensureStarted() {
		if (server == null) {
			try {
				// Port 0 lets the system choose a free port, which getPort then reports.
				server = ConfServer.start(0, "stubs/conference.json");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("confpal.server", "http://127.0.0.1:" + server.getPort());
		}
		return server;
	}

	/**
	 * Runs the main looper (where Volley answers), its clock going along with real time, until done
	 * holds; false when it still fails after 10 s.
	 */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms make the 10 s limit; done is checked once more after the loop, so a
		// condition met during the last round still counts.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return done.getAsBoolean();
	}
}
