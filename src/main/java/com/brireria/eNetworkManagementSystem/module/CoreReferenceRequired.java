/*
 * ModuleManager passes its core module to every registered module that implements this.
 */
package com.brireria.eNetworkManagementSystem.module;

/**
 * A plug-in part that needs the worker's core module.
 */
public interface CoreReferenceRequired {

	void setCoreReference(ICoreModule coreReference);

	ICoreModule getCoreReference();
}
