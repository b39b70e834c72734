/*
 * Declares the one remote call that stops a worker, registered under the name
 * Constants.getRmiServiceName builds.
 */
package com.brireria.eNetworkManagementSystem.utils;

/**
 * A worker that can be stopped remotely; exported over RMI.
 */
public interface Killable {

	void kill();
}
