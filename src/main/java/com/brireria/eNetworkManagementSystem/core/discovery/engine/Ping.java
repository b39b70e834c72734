/*
 * Process-wide, volatile settings decide how ping checks a host: whether to run the system ping
 * command and which packet size to use. The setters may change them at any time, and each ping
 * call reads them afresh.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Reachability of a host: the system's ping command with the set packet size, or Java's
 * InetAddress.isReachable, as the Sensor Collector's ping settings choose.
 */
public class Ping {

	private static final Logger logger = Logger.getLogger(Ping.class);

	/**
	 * By default the system command is used with 32-byte packets.
	 */
	private static volatile boolean nativePing = true;
	private static volatile int nativePingSize = 32;

	/**
	 * A null argument throws NullPointerException when it is unboxed, and the current setting
	 * stays in place.
	 */
	public static void setNativePing(Boolean nativePing) {
		Ping.nativePing = nativePing;
	}

	public static void setNativePingSize(Integer nativePingSize) {
		Ping.nativePingSize = nativePingSize;
	}

	/**
	 * Whether the host answers within the timeout (ms).
	 */
	public static boolean ping(String host, int timeout) throws IOException {
		if (!nativePing) {
			return InetAddress.getByName(host).isReachable(timeout);
		}
		// One echo request is sent. The reply wait is the timeout rounded up to whole seconds,
		// with a minimum of 1: 1500 ms gives 2, and 0 gives 1.
		Process process = new ProcessBuilder("ping", "-c", "1", "-s", String.valueOf(nativePingSize), "-W",
				String.valueOf(Math.max(1, (timeout + 999) / 1000)), host).redirectErrorStream(true).start();
		try {
			// Allows one second more than the timeout for the process to finish. A command still
			// running after that is killed and counts as unreachable.
			if (!process.waitFor(timeout + 1000L, TimeUnit.MILLISECONDS)) {
				process.destroy();
				return false;
			}
			// Exit status 0 means a reply came back; any other status is unreachable.
			return process.exitValue() == 0;
		} catch (InterruptedException e) {
			process.destroy();
			logger.debug("Ping of " + host + " interrupted");
			// Sets the interrupt flag again so that callers up the stack still see the
			// interruption.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
