package com.brireria.eNetworkManagementSystem.core.service;

/**
 * The NMS service of the object tree view.
 */
public interface TreeViewService {
}
