package com.brireria.eNetworkManagementSystem.utils;

/**
 * A worker part that refreshes its state on request; exported over RMI.
 */
public interface Refreshable {
}
