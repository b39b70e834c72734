package com.brireria.eNetworkManagementSystem.module;

/**
 * A plug-in the collectors load from the jars the NMS hands out.
 */
public interface IPlugin {
}
