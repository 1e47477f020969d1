/*
 * Runs Main.main on threads inside this JVM, and Stop or Main kill as separate processes. It
 * checks that a second start ends the first, that Stop ends the running bridge, that Main kill
 * does too, and that Stop exits 0 when none is running.
 */
package de.is2.upad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Start and stop through Main (jobs 1 to 3).
 */
public class MainTest {

	private static Thread startMain() {
		Thread main = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception e) {
				// Rethrown unchecked, because a Runnable cannot throw checked exceptions.
				throw new IllegalStateException(e);
			}
		});
		main.start();
		return main;
	}

	/** Runs a main class of the bridge in a process of its own and returns its exit code. */
	private static int run(String... mainClassAndArgs) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(mainClassAndArgs));
		// Output is discarded; only the exit code is checked.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor();
	}

	@Test
	public void secondStartEndsTheFirstAndStopEndsTheRunningOne() throws Exception {
		Thread first = startMain();
		assertTrue("no listener yet: PNG", BridgeHarness.isPng(BridgeHarness.await(() -> BridgeHarness.get("getstatus"))));
		// The running bridge must have set this property to false.
		assertEquals("no unsafe TLS renegotiation", "false", System.getProperty("sun.security.ssl.allowUnsafeRenegotiation"));

		Thread second = startMain();
		first.join(30000);
		assertFalse(first.isAlive());
		// the second opens its port two seconds after the first has closed its own
		BridgeHarness.await(() -> BridgeHarness.get("getstatus") == null);
		BridgeHarness.await(() -> BridgeHarness.get("getstatus"));

		assertEquals(0, run("de.is2.upad.Stop"));
		second.join(30000);
		assertFalse(second.isAlive());

		Thread third = startMain();
		BridgeHarness.await(() -> BridgeHarness.get("getstatus"));
		assertEquals(0, run("de.is2.upad.Main", "kill"));
		third.join(30000);
		assertFalse(third.isAlive());
		assertEquals("none running", 0, run("de.is2.upad.Stop"));
	}
}
