/*
 * Serializable base of the insert, update and delete notices. The listener is a single static
 * value shared by every event of every subclass.
 */
package com.brireria.eNetworkManagementSystem.core.listener.sql;

import com.brireria.eNetworkManagementSystem.core.service.ListenerService;

import java.io.Serializable;

/**
 * A notice to the NMS of a change a worker made in a database table. The default listener is the
 * one the notices go to.
 */
public abstract class AbstractPostSqlEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static fields are not serialized, so a deserialized event sees whatever listener its own JVM
	 * has set.
	 */
	private static ListenerService defaultListener;

	public static void setDefaultListener(ListenerService listener) {
		defaultListener = listener;
	}
}
