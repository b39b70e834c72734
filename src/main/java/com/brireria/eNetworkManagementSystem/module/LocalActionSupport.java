/*
 * getLocalActions lists the action names executeLocalAction accepts.
 */
package com.brireria.eNetworkManagementSystem.module;

import java.util.Collection;

/**
 * A plug-in with actions the NMS runs on it by name.
 */
public interface LocalActionSupport {

	Object executeLocalAction(String action);

	Collection<String> getLocalActions();
}
