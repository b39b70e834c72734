package com.brireria.storage.service;

/**
 * The storage the collectors hand their plug-ins.
 */
public interface StorageService {
}
