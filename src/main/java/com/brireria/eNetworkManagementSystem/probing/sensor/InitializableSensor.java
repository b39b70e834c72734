/*
 * A sensor module that implements this receives its sensor, the remote service manager, its
 * plug-in and the event buffer once; it must keep anything it needs from them later.
 */
package com.brireria.eNetworkManagementSystem.probing.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.module.IPlugin;

/**
 * A sensor module that the Sensor Collector prepares once, when it creates the sensor's task.
 */
public interface InitializableSensor {

	void initialize(SensorDTO sensor, RemoteServiceManager remoteServiceManager, IPlugin plugin,
			EventBufferWrapper eventBufferWrapper);
}
