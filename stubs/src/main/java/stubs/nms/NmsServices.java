/*
 * Implements the NMS service interfaces as nested classes over one shared NmsData held in memory,
 * each answering by a linear scan of its lists. A save with an unset id takes a new id from
 * data.newId(); otherwise it first removes the held entry with the same id and then adds the given
 * one. Saves of managed objects and sensors also mark their list changed, which the matching
 * changed-timestamp getter reports. Alarms records a cache item with a fresh index for every save
 * and every deletion, and the unsynchronized and deleted queries return the items whose index is
 * above the caller's last index. Events remembers fingerprints, so getUnprocessedEvents never
 * hands out an event this class saved and hands out each other event once, up to maxCount per
 * call. The methods that change data are synchronized per service instance, while the reads scan
 * without that lock.
 */
package stubs.nms;

import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmCacheItem;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InterfaceStateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectStatusDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.dto.light.DeviceDTOLight;
import com.brireria.eNetworkManagementSystem.core.listener.sql.AbstractPostSqlEvent;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.CounterService;
import com.brireria.eNetworkManagementSystem.core.service.CredentialService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.FilterService;
import com.brireria.eNetworkManagementSystem.core.service.ListenerService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedApplicationService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.MibService;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;
import com.brireria.eNetworkManagementSystem.core.service.ProbingObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.core.service.WorkerServiceRegistrator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Part of the NMS server stand-in: its remote services, each answering from the data in memory.
 */
class NmsServices {

	private static final Logger logger = Logger.getLogger(NmsServices.class);

	/** Keeps the alarms the rules raise, clear and the Background Manager deletes. */
	static class Alarms implements AlarmService {
		private final NmsData data;
		private final List<AlarmCacheItem> changes = new CopyOnWriteArrayList<AlarmCacheItem>();
		private final List<AlarmCacheItem> deletions = new CopyOnWriteArrayList<AlarmCacheItem>();

		Alarms(NmsData data) {
			this.data = data;
		}

		public synchronized AlarmDTO save(AlarmDTO alarm) {
			if (alarm.getAlarmId() == null) {
				alarm.setAlarmId(data.newId());
			} else {
				data.alarms.remove(getAlarmById(alarm.getAlarmId()));
			}
			data.alarms.add(alarm);
			changes.add(cacheItem());
			logger.info(String.format("Alarm %d saved: status %d, %s from %s, severity %s, ticket %s: %s", alarm.getAlarmId(),
					alarm.getStatus(), alarm.getEventOID(), alarm.getSourceIP(), alarm.getSeverity(), alarm.getTicketId(),
					alarm.getDescription()));
			return alarm;
		}

		public void saveAlarmList(Collection<AlarmDTO> alarms) {
			for (AlarmDTO alarm : alarms) {
				save(alarm);
			}
		}

		public AlarmDTO getAlarmById(Long alarmId) {
			for (AlarmDTO alarm : data.alarms) {
				if (alarm.getAlarmId().equals(alarmId)) {
					return alarm;
				}
			}
			return null;
		}

		public Collection<AlarmDTO> getFiltered(FilterSettingsDTO filterSettings) {
			return Conditions.query(data.alarms, filterSettings);
		}

		public Collection<AlarmDTO> getFilteredWithoutContext(FilterSettingsDTO filterSettings) {
			return Conditions.query(data.alarms, filterSettings);
		}

		public Collection<AlarmDTO> getActiveAlarmsForManagedObjects(Collection<ManagedObjectDTO> managedObjects) {
			List<AlarmDTO> result = new ArrayList<AlarmDTO>();
			for (AlarmDTO alarm : data.alarms) {
				for (ManagedObjectDTO managedObject : managedObjects) {
					if (alarm.getStatus() != 2 && managedObject.getId().equals(alarm.getParentMO())) {
						result.add(alarm);
					}
				}
			}
			return result;
		}

		public synchronized void deleteAlarmList(Collection<AlarmDTO> alarms, FilterSettingsDTO filterSettings) {
			Collection<AlarmDTO> toDelete = alarms != null ? alarms : Conditions.query(data.alarms, filterSettings);
			for (AlarmDTO alarm : toDelete) {
				data.alarms.remove(getAlarmById(alarm.getAlarmId()));
				deletions.add(cacheItem());
			}
			logger.info(String.format("Deleted %d alarm(s), %d left.", toDelete.size(), data.alarms.size()));
		}

		public Collection<AlarmCacheItem> getUnsynchronizedAlarms(long lastIndex) {
			return after(changes, lastIndex);
		}

		public Collection<AlarmCacheItem> getDeletedAlarms(long lastIndex) {
			return after(deletions, lastIndex);
		}

		private AlarmCacheItem cacheItem() {
			AlarmCacheItem item = new AlarmCacheItem();
			item.setIndex(data.newId());
			item.setExpiryDate(new Date(System.currentTimeMillis() + 3600000));
			return item;
		}

		private static Collection<AlarmCacheItem> after(List<AlarmCacheItem> items, long lastIndex) {
			List<AlarmCacheItem> result = new ArrayList<AlarmCacheItem>();
			for (AlarmCacheItem item : items) {
				if (item.getIndex() > lastIndex) {
					result.add(item);
				}
			}
			return result;
		}
	}

	/**
	 * Keeps events; hands the Event Dispatcher once each event it has not saved itself (those the
	 * data file seeds).
	 */
	static class Events implements EventService {
		private final NmsData data;
		private final Set<String> handled = ConcurrentHashMap.newKeySet();

		Events(NmsData data) {
			this.data = data;
		}

		private static final Pattern CHILDREN_BELOW = Pattern.compile(
				"count\\(\\*\\) from OSS_EVENT_PARENT where PARENT_EVENT_ID *= *EVENT_ID\\) *< *(\\d+)", Pattern.CASE_INSENSITIVE);

		public synchronized EventDTO save(EventDTO event) {
			if (event.getEventId() == 0) {
				event.setEventId(data.newId());
			} else {
				data.events.remove(getEventById(event.getEventId()));
			}
			data.events.add(event);
			handled.add(event.getFingerprint());
			logger.info(String.format("Event %d saved: %s from %s, device %s, severity %s: %s", event.getEventId(),
					event.getOid(), event.getSourceIP(), event.getParentDevice() == null ? null
							: event.getParentDevice().getName() + " (" + event.getParentDevice().getDeviceId() + ")",
					event.getSeverity(), event.getDescription())
					+ (event.getParentEventIds().isEmpty() ? "" : ", under " + event.getParentEventIds()));
			return event;
		}

		public EventDTO getEventById(Long eventId) {
			for (EventDTO event : data.events) {
				if (event.getEventId() == eventId) {
					return event;
				}
			}
			return null;
		}

		/**
		 * The one SQL restriction the rules send, a bound on the number of events put under an
		 * event, is answered from the parent links of the events held.
		 */
		public Collection<EventDTO> getFilteredWithoutContext(FilterSettingsDTO filterSettings) {
			List<EventDTO> result = Conditions.query(data.events, filterSettings);
			Matcher children = filterSettings.getSqlRestriction() == null ? null : CHILDREN_BELOW.matcher(filterSettings
					.getSqlRestriction());
			if (children != null && children.find()) {
				for (EventDTO parent : new ArrayList<EventDTO>(result)) {
					int count = 0;
					for (EventDTO event : data.events) {
						count += event.getParentEventIds().contains(parent.getEventId()) ? 1 : 0;
					}
					if (count >= Integer.parseInt(children.group(1))) {
						result.remove(parent);
					}
				}
			} else if (filterSettings.getSqlRestriction() != null) {
				logger.warn("SQL restriction not understood: " + filterSettings.getSqlRestriction());
			}
			return result;
		}

		public synchronized List<EventDTO> getUnprocessedEvents(long maxCount) {
			List<EventDTO> result = new ArrayList<EventDTO>();
			for (EventDTO event : data.events) {
				if (result.size() < maxCount && handled.add(event.getFingerprint())) {
					result.add(event);
				}
			}
			return result;
		}
	}

	/** Devices and their interfaces, from the data file. */
	static class Devices implements DeviceService {
		private final NmsData data;

		Devices(NmsData data) {
			this.data = data;
		}

		public long getDeviceChangedTimeStamp() {
			return data.changedTimestamp("devices", "managedObjects");
		}

		public DeviceDTO getDeviceById(long deviceId, boolean withCredentials) {
			for (DeviceDTO device : data.devices) {
				if (device.getDeviceId() == deviceId) {
					return device;
				}
			}
			return null;
		}

		public Collection<DeviceDTO> getDevicesByFilter(Collection<String> types, Collection<String> groups,
				Collection<String> addresses, Collection<String> names) {
			List<DeviceDTO> result = new ArrayList<DeviceDTO>();
			for (DeviceDTO device : data.devices) {
				if (in(types, device.getType() == null ? null : device.getType().getName())
						&& in(groups, device.getGroup() == null ? null : String.valueOf(device.getGroup().getGroupId()))
						&& in(addresses, device.getAddress()) && in(names, device.getName())) {
					result.add(device);
				}
			}
			return result;
		}

		private static boolean in(Collection<String> values, String value) {
			return values == null || values.isEmpty() || values.contains(value);
		}

		public Collection<DeviceDTOLight> getLightDevicesByFilter(Collection<String> types, Collection<String> groups,
				Collection<String> addresses, Collection<String> names) {
			List<DeviceDTOLight> result = new ArrayList<DeviceDTOLight>();
			for (DeviceDTO device : getDevicesByFilter(types, groups, addresses, names)) {
				DeviceDTOLight light = new DeviceDTOLight();
				light.setAddress(device.getAddress());
				result.add(light);
			}
			return result;
		}

		public Collection<DeviceDTO> getFilteredWithoutContext(FilterSettingsDTO filterSettings) {
			return Conditions.query(data.devices, filterSettings);
		}

		public IPInterfaceDTO getIpInterfaceById(Long interfaceId) {
			for (ManagedObjectDTO managedObject : data.managedObjects) {
				if (managedObject instanceof IPInterfaceDTO && managedObject.getId().equals(interfaceId)) {
					return (IPInterfaceDTO) managedObject;
				}
			}
			return null;
		}

		public Collection<IPInterfaceDTO> getInterfacesByDevice(DeviceDTO device) {
			List<IPInterfaceDTO> result = new ArrayList<IPInterfaceDTO>();
			for (ManagedObjectDTO managedObject : data.managedObjects) {
				if (managedObject instanceof IPInterfaceDTO) {
					IPDeviceDTO parent = ((IPInterfaceDTO) managedObject).getParentDevice();
					if (device != null && parent != null && parent.getNmsDevice() != null
							&& parent.getNmsDevice().getDeviceId() == device.getDeviceId()) {
						result.add((IPInterfaceDTO) managedObject);
					}
				}
			}
			return result;
		}
	}

	/** Sensors and interface states, from the data file; sensors saved by plug-ins are kept. */
	static class Sensors implements SensorService {
		private final NmsData data;

		Sensors(NmsData data) {
			this.data = data;
		}

		public long getSensorChangedTimeStamp() {
			return data.changedTimestamp("sensors");
		}

		public Collection<SensorDTO> getAll() {
			return data.sensors;
		}

		public Collection<SensorDTO> getAllWithData() {
			return data.sensors;
		}

		/** The interface's state in force at the date and those after it (the data file lists them in time order). */
		public Collection<InterfaceStateDTO> getInterfaceStateData(IPInterfaceDTO ipInterface, Date from) {
			List<InterfaceStateDTO> result = new ArrayList<InterfaceStateDTO>();
			List<InterfaceStateDTO> states = data.interfaceStates.get(ipInterface.getId());
			if (states != null) {
				for (InterfaceStateDTO state : states) {
					if (state.getFromTime().after(from)) {
						result.add(state);
					} else {
						result.clear();
						result.add(state);
					}
				}
			}
			return result;
		}
	}

	/** The statuses the collectors report, kept by probing object. */
	static class ProbingObjectStatuses implements ProbingObjectStatusService {
		private final Map<Long, ProbingObjectStatusDTO> statuses = new ConcurrentHashMap<Long, ProbingObjectStatusDTO>();

		public void updateStatus(ProbingObjectStatusDTO status) {
			statuses.put(status.getProbingObjectId(), status);
		}

		public Integer getPrimaryStatus(Long probingObjectId) {
			ProbingObjectStatusDTO status = statuses.get(probingObjectId);
			return status == null ? null : status.getPrimaryStatus();
		}
	}

	/** Aspect statuses of managed objects, as the rules set them: the export logs each call. */
	static class ManagedObjectStatuses implements ManagedObjectStatusService {
		public void affectAspects(Long managedObjectId, Collection<String> aspects, Integer aspectStatus, Integer action) {
		}
	}

	/** Counters, from the data file. */
	static class Counters implements CounterService {
		private final NmsData data;

		Counters(NmsData data) {
			this.data = data;
		}

		public long getCounterChangedTimeStamp() {
			return data.changedTimestamp("counters");
		}

		public Collection<CounterDTO> getAllNonPerformanceCounters() {
			List<CounterDTO> result = new ArrayList<CounterDTO>();
			for (CounterDTO counter : data.counters) {
				if (!counter.isPerformanceCounter()) {
					result.add(counter);
				}
			}
			return result;
		}
	}

	/** Credentials are part of the devices of the data file. */
	static class Credentials implements CredentialService {
		private final NmsData data;

		Credentials(NmsData data) {
			this.data = data;
		}

		public long getCredentialChangedTimeStamp() {
			return data.changedTimestamp("devices");
		}
	}

	/** Managed applications are managed objects of the data file. */
	static class ManagedApplications implements ManagedApplicationService {
		private final NmsData data;

		ManagedApplications(NmsData data) {
			this.data = data;
		}

		public long getManagedApplicationChangedTimeStamp() {
			return data.changedTimestamp("managedObjects");
		}
	}

	/** Managed objects, from the data file; those the plug-ins save are kept. */
	static class ManagedObjects implements ManagedObjectService {
		private final NmsData data;

		ManagedObjects(NmsData data) {
			this.data = data;
		}

		public ManagedObjectDTO getManagedObjectById(Long managedObjectId) {
			for (ManagedObjectDTO managedObject : data.managedObjects) {
				if (managedObject.getId().equals(managedObjectId)) {
					return managedObject;
				}
			}
			return null;
		}

		public ManagedDeviceDTO getManagedDeviceById(Long managedObjectId) {
			ManagedObjectDTO managedObject = getManagedObjectById(managedObjectId);
			return managedObject instanceof ManagedDeviceDTO ? (ManagedDeviceDTO) managedObject : null;
		}

		public ManagedDeviceDTO getManagedDeviceByNmsDevice(DeviceDTO device) {
			for (ManagedObjectDTO managedObject : data.managedObjects) {
				if (managedObject instanceof ManagedDeviceDTO && ((ManagedDeviceDTO) managedObject).getNmsDevice() != null
						&& ((ManagedDeviceDTO) managedObject).getNmsDevice().getDeviceId() == device.getDeviceId()) {
					return (ManagedDeviceDTO) managedObject;
				}
			}
			return null;
		}

		public synchronized ManagedObjectDTO saveManagedObject(ManagedObjectDTO managedObject) {
			if (managedObject.getId() == null) {
				managedObject.setId(data.newId());
			} else {
				data.managedObjects.remove(getManagedObjectById(managedObject.getId()));
			}
			data.managedObjects.add(managedObject);
			data.changed("managedObjects");
			return managedObject;
		}
	}

	/** What plug-ins ask of devices, counters and sensors. */
	static class Modules implements ModuleService {
		private final NmsData data;

		Modules(NmsData data) {
			this.data = data;
		}

		public DeviceDTO getDeviceData(String ipAddress) {
			for (DeviceDTO device : data.devices) {
				if (ipAddress.equals(device.getAddress())) {
					return device;
				}
			}
			return null;
		}

		public IPDeviceDTO getIpDeviceData(String ipAddress) {
			for (ManagedObjectDTO managedObject : data.managedObjects) {
				if (managedObject instanceof IPDeviceDTO && ((IPDeviceDTO) managedObject).getNmsDevice() != null
						&& ipAddress.equals(((IPDeviceDTO) managedObject).getNmsDevice().getAddress())) {
					return (IPDeviceDTO) managedObject;
				}
			}
			return null;
		}

		public Collection<CounterDTO> getManagedObjectCounters(Long managedObjectId) {
			List<CounterDTO> result = new ArrayList<CounterDTO>();
			for (CounterDTO counter : data.counters) {
				if (counter.getParentMo() != null && counter.getParentMo().getId().equals(managedObjectId)) {
					result.add(counter);
				}
			}
			return result;
		}

		public Collection<CounterDTO> getDeviceCounters(String address) {
			List<CounterDTO> result = new ArrayList<CounterDTO>();
			for (CounterDTO counter : data.counters) {
				if (counter.getDevice() != null && address.equals(counter.getDevice().getAddress())) {
					result.add(counter);
				}
			}
			return result;
		}

		public synchronized SensorDTO saveSensor(SensorDTO sensor) {
			if (sensor.getSensorId() == null) {
				sensor.setSensorId(data.newId());
			} else {
				for (SensorDTO held : data.sensors) {
					if (held.getSensorId().equals(sensor.getSensorId())) {
						data.sensors.remove(held);
					}
				}
			}
			data.sensors.add(sensor);
			data.changed("sensors");
			return sensor;
		}

		/**
		 * The stand-in has no plug-ins to ask, so it answers the managed object's specific data.
		 */
		public Collection<Object> loadManagedObjectPropertiesData(String deviceSubtype, ManagedObjectDTO managedObject) {
			return managedObject.getSpecificData() == null ? new ArrayList<Object>()
					: new ArrayList<Object>(managedObject.getSpecificData());
		}
	}

	/** MIB files, from the data file. */
	static class Mibs implements MibService {
		private final NmsData data;

		Mibs(NmsData data) {
			this.data = data;
		}

		public long getMibChangedTimestamp() {
			return data.changedTimestamp("mibFiles");
		}

		@SuppressWarnings("unchecked")
		public <T> List<T> getFiltered(FilterSettingsDTO filterSettings, Class<T> type) {
			return (List<T>) Conditions.query(data.mibFiles, filterSettings);
		}
	}

	/** Filters (configured rules), from the data file. */
	static class Filters implements FilterService {
		private final NmsData data;

		Filters(NmsData data) {
			this.data = data;
		}

		public long getFilterChangedTimeStamp() {
			return data.changedTimestamp("filters");
		}

		public Collection<FilterDTO> getAllFilters() {
			return data.filters;
		}
	}

	/** Logs the RMI services the workers export. */
	static class Registrator implements WorkerServiceRegistrator {
		public void registerService(String serviceName, String path, Class<?> serviceInterface) {
			logger.info(String.format("Worker service %s (%s) registered at rmi://%s", serviceName,
					serviceInterface.getSimpleName(), path));
		}
	}

	/** Takes the notices of SQL changes the workers made. */
	static class Listener implements ListenerService {
		public void onPostSqlEvents(List<AbstractPostSqlEvent> events) {
			logger.info(String.format("%d SQL change notice(s) received.", events.size()));
		}
	}
}
