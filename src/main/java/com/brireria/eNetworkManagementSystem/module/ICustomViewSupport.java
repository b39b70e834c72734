/*
 * Exposes the view's class as a name string.
 */
package com.brireria.eNetworkManagementSystem.module;

/**
 * A sensor module with its own view in the NMS console.
 */
public interface ICustomViewSupport {

	String getCustomViewClass();
}
