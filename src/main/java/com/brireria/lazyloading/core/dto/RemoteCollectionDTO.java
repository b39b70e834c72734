/*
 * Holds a static, mutable reference to the collection expander service that all code in the JVM
 * shares; it stays null until something assigns it.
 */
package com.brireria.lazyloading.core.dto;

import com.brireria.lazyloading.core.service.CollectionExpanderService;

/**
 * A collection the NMS sends unexpanded; the service expands it on the client side.
 */
public class RemoteCollectionDTO {

	public static CollectionExpanderService staticService;
}
