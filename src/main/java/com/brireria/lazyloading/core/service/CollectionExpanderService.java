package com.brireria.lazyloading.core.service;

/**
 * The NMS service that expands collections it sent unexpanded.
 */
public interface CollectionExpanderService {
}
