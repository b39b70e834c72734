/*
 * Each kind lives in a volatile list that a reload replaces whole, built from a fresh Spring bean
 * factory whenever the file's modification time differs from the last one seen; a daemon thread
 * repeats that check every two seconds and logs failed reads. A kind's timestamp moves only when
 * its Java-serialized form differs from the stored one, so the first read moves all seven and a
 * touched but unchanged file moves none. Alarms and events are seeded only while their list is
 * empty.
 */
package stubs.nms;

import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InterfaceStateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.MibFileDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

/**
 * Part of the NMS server stand-in: the data its services hold. Devices, managed objects, sensors,
 * counters, filters, MIB files and interface states come from the data file, a Spring bean file
 * with one list per kind; it is read again when it changes, and the change timestamp of each kind
 * whose data changed moves. Alarms and events are what the workers save (the data file may seed
 * some), kept until the stand-in stops.
 */
class NmsData {

	private static final Logger logger = Logger.getLogger(NmsData.class);
	static final String[] KINDS = { "devices", "managedObjects", "sensors", "counters", "filters", "mibFiles",
			"interfaceStates" };

	private final File dataFile;
	private long dataFileModified;
	private final Map<String, byte[]> serializedKinds = new HashMap<String, byte[]>();
	private final Map<String, Long> changedTimestamps = new HashMap<String, Long>();

	volatile List<DeviceDTO> devices;
	volatile List<ManagedObjectDTO> managedObjects;
	volatile List<SensorDTO> sensors;
	volatile List<CounterDTO> counters;
	volatile List<FilterDTO> filters;
	volatile List<MibFileDTO> mibFiles;
	volatile Map<Long, List<InterfaceStateDTO>> interfaceStates;
	final List<AlarmDTO> alarms = new CopyOnWriteArrayList<AlarmDTO>();
	final List<EventDTO> events = new CopyOnWriteArrayList<EventDTO>();
	final AtomicLong ids = new AtomicLong(1000000);

	NmsData(File dataFile) {
		this.dataFile = dataFile;
		reloadIfChanged();
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(2000);
						reloadIfChanged();
					} catch (InterruptedException e) {
						return;
					} catch (Throwable t) {
						logger.error("Cannot read " + NmsData.this.dataFile + ": " + t.getMessage(), t);
					}
				}
			}
		}, "DataFileWatcher");
		watcher.setDaemon(true);
		watcher.start();
	}

	@SuppressWarnings("unchecked")
	synchronized void reloadIfChanged() {
		if (dataFile.lastModified() == dataFileModified) {
			return;
		}
		dataFileModified = dataFile.lastModified();
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new FileSystemResource(dataFile));
		devices = copy((List<DeviceDTO>) bean(factory, "devices"));
		managedObjects = copy((List<ManagedObjectDTO>) bean(factory, "managedObjects"));
		sensors = copy((List<SensorDTO>) bean(factory, "sensors"));
		counters = copy((List<CounterDTO>) bean(factory, "counters"));
		filters = copy((List<FilterDTO>) bean(factory, "filters"));
		mibFiles = copy((List<MibFileDTO>) bean(factory, "mibFiles"));
		interfaceStates = factory.containsBean("interfaceStates")
				? (Map<Long, List<InterfaceStateDTO>>) factory.getBean("interfaceStates")
				: new HashMap<Long, List<InterfaceStateDTO>>();
		if (factory.containsBean("alarms") && alarms.isEmpty()) {
			alarms.addAll((List<AlarmDTO>) factory.getBean("alarms"));
		}
		if (factory.containsBean("events") && events.isEmpty()) {
			events.addAll((List<EventDTO>) factory.getBean("events"));
		}
		List<Object> kinds = Arrays.<Object>asList(devices, managedObjects, sensors, counters, filters, mibFiles,
				interfaceStates);
		for (int i = 0; i < KINDS.length; i++) {
			byte[] serialized = serialize(kinds.get(i));
			if (!Arrays.equals(serialized, serializedKinds.get(KINDS[i]))) {
				serializedKinds.put(KINDS[i], serialized);
				changed(KINDS[i]);
			}
		}
		logger.info(String.format("Read %s: %d devices, %d managed objects, %d sensors, %d counters, %d filters, %d MIB files.",
				dataFile, devices.size(), managedObjects.size(), sensors.size(), counters.size(), filters.size(),
				mibFiles.size()));
	}

	private static Object bean(DefaultListableBeanFactory factory, String name) {
		return factory.containsBean(name) ? factory.getBean(name) : new ArrayList<Object>();
	}

	private static <T> List<T> copy(List<T> list) {
		return new CopyOnWriteArrayList<T>(list);
	}

	private static byte[] serialize(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject((Serializable) object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Moves the change timestamp of a kind of data.
	 */
	synchronized void changed(String kind) {
		changedTimestamps.put(kind, System.currentTimeMillis());
	}

	synchronized long changedTimestamp(String... kinds) {
		long latest = 0;
		for (String kind : kinds) {
			Long timestamp = changedTimestamps.get(kind);
			latest = Math.max(latest, timestamp == null ? 0 : timestamp);
		}
		return latest;
	}

	long newId() {
		return ids.incrementAndGet();
	}
}
