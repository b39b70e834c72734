/*
 * Starts the NMS server stub on a free local port, feeding it a Spring bean file built from the
 * caller's bean definitions. It then creates, through NmsBeanFactory, the client services the
 * workers use and registers them by interface in a RemoteServiceManagerImpl. The server and the
 * clients share one key. Callers must call stop when they are done, or the server keeps running.
 */
package com.brireria.eNmsWorkers;

import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.FilterService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.MibService;
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManagerImpl;
import com.brireria.eNmsWorkers.core.remote.NmsBeanFactory;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.eclipse.jetty.server.Server;

import stubs.nms.NmsServer;

/**
 * The NMS server stand-in started on a free port with the given data (Spring beans), and the
 * services the workers reach it through, as the workers make them.
 */
public class TestNms {

	/**
	 * The server and NmsBeanFactory are given the same key.
	 */
	private static final String KEY = "testKey";

	private final Server server;
	/**
	 * Public so that tests can hand it to tasks through setServiceManager or fetch a service by
	 * its interface.
	 */
	public final RemoteServiceManagerImpl services = new RemoteServiceManagerImpl();

	public TestNms(File folder, String beans) throws Exception {
		File data = new File(folder, "nms-data.xml");
		FileWriter writer = new FileWriter(data);
		// The caller passes only bean elements, possibly none. They are wrapped in a beans root
		// that declares the schema and the p namespace, so the file loads as Spring XML.
		writer.write("<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:p=\"http://www.springframework.org/schema/p\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd\">" + beans + "</beans>");
		writer.close();
		// Port 0 lets the server pick a free port. The folder is passed for the data file and for
		// the other two folder arguments.
		server = NmsServer.start(new URL("http://127.0.0.1:0/nms"), KEY, data, folder, folder);
		// The port actually chosen is read back from the running server, because the URL passed at
		// startup named port 0.
		NmsBeanFactory nms = new NmsBeanFactory("http://127.0.0.1:" + server.getURI().getPort() + "/nms", KEY);
		// Each service is stored under its interface class, the key that services.get uses later.
		services.put(AlarmService.class, nms.getAlarmService());
		services.put(EventService.class, nms.getEventService());
		services.put(DeviceService.class, nms.getDeviceService());
		services.put(FilterService.class, nms.getFilterService());
		services.put(ManagedObjectService.class, nms.getManagedObjectService());
		services.put(MibService.class, nms.getMibService());
		services.put(SensorService.class, nms.getSensorService());
		services.put(ManagedObjectStatusService.class, nms.getManagedObjectStatusService());
	}

	public void stop() throws Exception {
		server.stop();
	}
}
