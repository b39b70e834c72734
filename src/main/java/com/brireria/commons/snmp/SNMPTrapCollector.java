/*
 * An abstract trap sink: subclasses implement add, and the owned listener calls it for each trap.
 * init must come before listen, and shutdown stops the listener.
 */
package com.brireria.commons.snmp;

import java.io.IOException;

/**
 * Base of a trap receiver: it owns a SNMPTrapListener, which hands each trap it receives to
 * add().
 */
public abstract class SNMPTrapCollector {

	/**
	 * One listener per collector, created with the object and never replaced.
	 */
	private final SNMPTrapListener listener = new SNMPTrapListener();

	/**
	 * Sets the address, port and community to listen on (see SNMPTrapListener.init).
	 */
	public boolean init(String ipAddress, int port, String community) {
		return listener.init(this, ipAddress, port, community);
	}

	/**
	 * Binds and blocks the calling thread until it is interrupted; the traps arrive on the
	 * listener's dispatcher threads.
	 */
	public void listen() throws IOException {
		listener.listen();
	}

	public void shutdown() {
		listener.shutdown();
	}

	/**
	 * Runs on the listener's threads, not on the thread that called listen.
	 */
	public abstract void add(SNMPTrap trap);
}
