/*
 * Keeps one static core module reference shared by all callers; each setCoreReference call
 * replaces it for everyone.
 */
package com.brireria.eNetworkManagementSystem.db.utils;

import com.brireria.eNetworkManagementSystem.module.ICoreModule;

/**
 * The database manager of cached lookups; it reaches the databases through the same core
 * reference as {@link DBManager}.
 */
public class CachingDBManager {

	private static ICoreModule coreReference;

	public static void setCoreReference(ICoreModule coreReference) {
		CachingDBManager.coreReference = coreReference;
	}
}
