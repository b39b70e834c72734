/*
 * Probes one sensor per run through the plugin that owns its type and turns the sampled value into
 * a collection status. That status is pushed into a per-sensor sampling window, and the window
 * result decides the primary status and whether an event is raised. Per-sensor history lives in a
 * static map keyed by sensor id, so every task instance for the same sensor shares one SensorData:
 * its window, last value, stored throwable and parent event. The constructor resolves the plugin
 * and builds the probe parameters; call() then runs data initialization, the suppression check,
 * the probe, threshold checks, the window update, event generation, the status update and the
 * notification, in that order. The volatile state field records which of those stages a running
 * call() has reached.
 */
package com.brireria.eNmsWorkers.eSensorCollector.model;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.GroupDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exceptions.ModuleNotFoundException;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.ProbingObjectCacheNotifier;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPlugin;
import com.brireria.eNetworkManagementSystem.module.ModulesUtils;
import com.brireria.eNetworkManagementSystem.module.PerformanceProbingModule;
import com.brireria.eNetworkManagementSystem.probing.ProbingResult;
import com.brireria.eNetworkManagementSystem.probing.ProbingResultCollector;
import com.brireria.eNetworkManagementSystem.probing.SensorProbingResult;
import com.brireria.eNetworkManagementSystem.probing.sensor.InitializableSensor;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;
import com.brireria.eNetworkManagementSystem.probing.utils.GenericTaskExceptionEventParamsResolver;
import com.brireria.eNetworkManagementSystem.probing.utils.SamplingWindowUtil;
import com.brireria.eNetworkManagementSystem.probing.utils.SensorProbingTool;
import com.brireria.eNetworkManagementSystem.probing.utils.SensorProbingTool.SensorData;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNmsWorkers.core.model.CollectorTask;
import com.brireria.eNmsWorkers.core.model.SensorTask;
import com.brireria.eNmsWorkers.core.model.StatefulTask;
import com.brireria.eNmsWorkers.core.model.WorkerInfo;
import com.brireria.eNmsWorkers.core.service.CollectorDiagnosticService;
import com.brireria.eNmsWorkers.core.utils.ContextAvailable;
import com.brireria.eNmsWorkers.core.utils.GenericTaskExceptionResolver;
import com.brireria.storage.service.StorageService;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * A collector task for a single SensorDTO; its id, interval and timeout come from that sensor, and
 * each call() yields one SensorProbingResult or null.
 */
public class GenericSensorTask extends CollectorTask implements SensorTask, StatefulTask {
	private static final Logger logger = Logger
			.getLogger(GenericSensorTask.class);

	/**
	 * Stage markers that call() writes into state as it advances, so getState() on another thread
	 * shows how far the current run got; the negative value used here marks the failed-probe
	 * branch.
	 */
	public static final int GST_STATE_CREATED = 1;
	public static final int GST_STATE_STARTED = 2;
	public static final int GST_STATE_SLEEP = 300;
	public static final int GST_STATE_SLEEP_INTERRUPTED = -300;
	public static final int GST_STATE_EXECUTE = 4;
	public static final int GST_STATE_PROBE = 5000;
	public static final int GST_STATE_PROBE_OK = 6;
	public static final int GST_STATE_PROBE_FAILED = -6;
	public static final int GST_STATE_AFTER_PROBE_GE = 7;
	public static final int GST_STATE_AFTER_SW_UPDATE = 8;
	public static final int GST_STATE_AFTER_SW_STATUS_EX = 9;
	public static final int GST_STATE_AFTER_PRIMARY_STATUS_EX = 10;
	public static final int GST_STATE_AFTER_SD_STATUS_UPDATE = 11;
	public static final int GST_STATE_AFTER_NOTIFIER_UPDATE = 12;
	public static final int GST_STATE_AFTER_SAMPLE_REC_CREATION = 13;
	public static final int GST_STATE_COMPLETED = 14;

	/**
	 * Volatile so a thread polling getState() sees the latest stage without taking a lock.
	 */
	private volatile int state = GST_STATE_CREATED;

	public int getState() {
		return state;
	}

	/**
	 * Static across all tasks; incremented once per call() that passes the suppression check,
	 * before probing, so failed probes are counted too.
	 */
	private static AtomicInteger probedSensors = new AtomicInteger(0);

	private static synchronized void addProbedSensor() {
		probedSensors.incrementAndGet();
	}

	public static int getProbedSensors() {
		return probedSensors.intValue();
	}

	public static void resetProbedSensors() {
		probedSensors = new AtomicInteger(0);
	}

	/**
	 * Severity given to the clearing event produced when the window status is COLLECTION_OK.
	 */
	private static final int CLEARING_EVENT_SEVERITY = 5;

	/**
	 * Shared by every instance and keyed by sensor id, so a recreated task for the same sensor
	 * picks up the existing window, thresholds and parent event instead of starting empty.
	 */
	private static final Map<Long, SensorData> sensorDataMap = Collections
			.synchronizedMap(new HashMap<Long, SensorData>());
	/**
	 * Zero when the sensor has no device; createEvent treats zero as "no parent device".
	 */
	private final long deviceId;
	private final EventBufferWrapper eventBufferWrapper;
	private final Map<String, Object> params;
	private final IPlugin plugin;
	private final SensorDTO sensor;
	private final String sourceIp;
	private final ProbingObjectCacheNotifier probingCacheStatusNotifier = ProbingObjectCacheNotifier
			.getInstance();
	/**
	 * Set lazily by initializeSensorData to the shared entry from sensorDataMap; it stays null
	 * until the first call() or getLastExecutionDate().
	 */
	private SensorData sensorData = null;

	/**
	 * Creates a task probing the given sensor.
	 * 
	 * @param sensor
	 *            The sensor.
	 * @param plugins
	 *            Plugins map.
	 * @param remoteServiceManager
	 *            Remote service manager passed to the sensor parameters.
	 * @param coreModule
	 *            Core module; provides the storage service when it exposes a
	 *            context.
	 * @param eventBufferWrapper
	 *            [optional] Events buffer wrapper.
	 * @param collector
	 *            Probing result collector for performance probing sensors.
	 * @throws ModuleNotFoundException
	 */
	public GenericSensorTask(final SensorDTO sensor,
			Map<String, Object> plugins,
			RemoteServiceManager remoteServiceManager,
			ICoreModule coreModule,
			EventBufferWrapper eventBufferWrapper,
			ProbingResultCollector collector)
			throws ModuleNotFoundException {
		// The probing interval is given in seconds and converted to milliseconds, e.g. 60 becomes
		// 60000; the timeout is passed on unchanged.
		super(TimeUnit.SECONDS.toMillis(sensor.getProbingInterval()), (long) sensor.getProbingTimeout());
		logger.debug("CONSTRUCT sensorTask for sensorId=" + sensor.getSensorId());

		this.sensor = sensor;

		// Must resolve before the parameters are built, because the plugin both fills in the
		// parameters and probes the sensor; the declared ModuleNotFoundException comes from this
		// lookup.
		plugin = ModulesUtils.getModuleForSensor(plugins, sensor);

		this.eventBufferWrapper = eventBufferWrapper;
		this.deviceId = sensor.getSensorDevice() != null ? sensor.getSensorDevice().getDeviceId() : 0;
		this.sourceIp = getSensorOwnerIp();

		Map<String, Object> sensorParams = new HashMap<String, Object>();
		// A storage service is passed to the sensor only when the core module exposes a context,
		// taken from its "storage" bean; otherwise that key is simply absent.
		if (coreModule instanceof ContextAvailable) {
			StorageService storage = (StorageService)((ContextAvailable)coreModule).getContext().getBean("storage");
			sensorParams.put("storageService", storage);
		}
		sensorParams.put("eventBufferWrapper", eventBufferWrapper);
		sensorParams.put("remoteServiceManager", remoteServiceManager);

		// The plugin receives the base parameters and returns the map handed to every later
		// probeSensor call of this task.
		params = plugin.setParamsForSensor(sensorParams, sensor);

		// Runs after params is set, and its lookup failures are only logged, so construction still
		// succeeds for a sensor with no type or an unknown module.
		handleInitializableSensors(remoteServiceManager, collector);

	}

	/**
	 * Looks up the sensor module by type name on the plugin, initializes it if it is an
	 * InitializableSensor, and gives it the result collector if it is a PerformanceProbingModule;
	 * a module that is both gets both steps.
	 */
	private void handleInitializableSensors(
			RemoteServiceManager remoteServiceManager,
			ProbingResultCollector collector) {
		
		if(sensor.getSensorType() != null){
			SensorProbingModule sensorProbingModule = plugin.getSensor(sensor.getSensorType().getSensorType());
			
			if(sensorProbingModule == null) {
				logger.error(String.format("%s sensor not defined for plugin %s", sensor.getSensorType().getSensorType(), plugin.getPluginName()));
				return;
			}
			
			if (sensorProbingModule instanceof InitializableSensor)
				((InitializableSensor)sensorProbingModule).initialize(sensor, remoteServiceManager, plugin, eventBufferWrapper);
			
			if(sensorProbingModule instanceof PerformanceProbingModule)
				((PerformanceProbingModule)sensorProbingModule).setCollector(collector);
		}
		else
			logger.error(String.format("Senor type is null for sensorId: %d", sensor.getSensorId()));
	}

	/**
	 * Resolves the source address for events: the device address first, else the instance name of
	 * a ManagedApplicationDTO parent, else the parent's description; null when there is neither
	 * device nor parent or when lookup throws.
	 */
	private String getSensorOwnerIp() {
		String sensorOwnerIp = null;

		try {
			if (sensor.getSensorDevice() != null) {
				sensorOwnerIp = sensor.getSensorDevice().getAddress();
			} else if ((sensor.getParentMo() != null)) {
				if ((sensor.getParentMo()) instanceof ManagedApplicationDTO) {
					sensorOwnerIp = ((ManagedApplicationDTO) sensor.getParentMo())
							.getInstanceName();
				} else {
					sensorOwnerIp = sensor.getParentMo().getDescription();
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
			sensorOwnerIp = null;
		}

		return sensorOwnerIp;
	}

	/**
	 * Returns null when the sensor is conditionally suppressed; otherwise a probe failure still
	 * yields a record, with value 0 and the status resolved from the throwable.
	 */
	@Override
	public ProbingResult call() throws InterruptedException {
		state = GST_STATE_STARTED;

		Date startDate = new Date();
		ProbingResult record = null;

		// Has to run before the suppression check, which writes its status into sensorData.
		initializeSensorData();

		if (isSensorConditionallyDisabled())
			return null;

		if (logger.isDebugEnabled())
			logger.debug(String
					.format("Sensors Task %s STARTED %s mo=%s, sensorId=%d",
							sensor.getSensorType().getSensorType(),
							sensor.getSensorDevice() != null ? sensor
									.getSensorDevice().getAddress() : "",
							sensor.getParentMo().getDescription(),
							sensor.getSensorId()));

		DataCollectionStatus collectionStatus = DataCollectionStatus.COLLECTION_OK;

		Float value = null;

		state = GST_STATE_EXECUTE;
		// this will increase the counter before execution
		addProbedSensor();
		try {
			state = GST_STATE_PROBE;
			// The start time, not the finish time, becomes lastProbed, which is what the returned
			// record and getLastExecutionDate() use.
			sensorData.setLastProbed(startDate);

			logger.debug("Probing sensor start");
			// The task timeout is narrowed to int, and 0 is passed when no timeout is set.
			value = plugin.probeSensor(sensor.getSensorType().getSensorType(),
					sensor.getSensorDevice(), sensor.getParentMo().getId(),
					params, getTimeout() != null ? getTimeout().intValue() : 0, false);
			logger.debug("Probing sensor end");
			state = GST_STATE_PROBE_OK;
			CollectorDiagnosticService.addWorkerInfo(new WorkerInfo(String.valueOf(value), 0));

			if (logger.isDebugEnabled()) {
				logger.debug(String
						.format("Sensors Task %s, mo=%s, moId=%d, %s, sensorId=%d  FINISHED with value %f PROBING_TIMEOUT=%d",
								sensor.getSensorType().getSensorType(),
								sensor.getParentMo().getDescription(),
								sensor.getParentMo().getId(),
								sensor.getSensorDevice() != null ? sensor
										.getSensorDevice().getAddress() : "",
								sensor.getSensorId(), value,
								sensor.getProbingTimeout()));
			}

			// The float is truncated to long before comparison, e.g. 1234.9 is checked as 1234.
			collectionStatus = examineInternalStatus(value.longValue());
			if (collectionStatus
					.equals(DataCollectionStatus.COLLECTION_TIMEOUT)) {
				// On a timeout the value stored and reported becomes 0, while the status still
				// reports the timeout.
				value = 0.0f;
			}

			sensorData.setLastSampleValue(value.intValue());
			// Clears any throwable from an earlier run, so the error branch in generateEvent only
			// reacts to a failure of this run.
			sensorData.setThrowable(null);

		} catch (Throwable t) {
			// Kept in its own try so a failure while building the message or resolving the status
			// is logged and the run continues with value 0.
			try {
				// probing failed
				value = 0.0f;
				state = GST_STATE_PROBE_FAILED;

				StringBuilder sb = new StringBuilder();
				sb.append("Sensor failed for ");
				if (sensor.getSensorDevice() != null) {
					sb.append(String.format("deviceIP=%s", sensor
							.getSensorDevice().getAddress()));
				}

				sb.append(String.format(
						" mo=%s,  moId=%d, sensorId=%d, sensorType=%s ",
						sensor.getParentMo().getDescription(), sensor
								.getParentMo().getId(), sensor.getSensorId(),
						sensor.getSensorType().getSensorType()));

				// The resolver maps the throwable to a DataCollectionStatus and logs it using the
				// context text built above.
				collectionStatus = GenericTaskExceptionResolver
						.resolveThrowable(t, logger, sb.toString());

				// Kept so generateEvent can build the error event's message, severity and OID from
				// it.
				sensorData.setThrowable(t);
			} catch (Throwable e) {
				logger.error(e, e);
			}

		}

		// This run's status must be in the window before the window is examined below.
		SensorProbingTool.addInternalStatusToSamplingWindow(collectionStatus,
				sensorData);

		state = GST_STATE_AFTER_SW_UPDATE;
		// The window status, which reflects recent samples and not just this one, drives both the
		// primary status and the event.
		DataCollectionStatus samplingWindowStatus = SamplingWindowUtil
				.examineSamplingWindow(collectionStatus,
						sensorData.getSamplingWindow(),
						sensorData.getSamplingWindowSorted(), sensor.getSensorId());

		state = GST_STATE_AFTER_SW_STATUS_EX;
		PrimaryStatusEnum currentPrimaryStatus = SensorProbingTool
				.examinePrimaryStatus(samplingWindowStatus, sensor);

		state = GST_STATE_AFTER_PRIMARY_STATUS_EX;
		// When no new primary status is derived, the previous primary status stored in sensorData
		// is kept.
		if (currentPrimaryStatus == null)
			currentPrimaryStatus = PrimaryStatusEnum.resolveValue(sensorData
					.getStatus().getPrimaryStatus());

		// The event gets the value truncated to long; a null result means no event was raised this
		// run.
		EventDTO event = generateEvent(currentPrimaryStatus,
				samplingWindowStatus, value.longValue());
		if (event != null) {
			state = GST_STATE_AFTER_PROBE_GE;
		}

		SensorProbingTool.updateSensorStatus(value.longValue(),
				collectionStatus, currentPrimaryStatus, sensor, sensorData);

		state = GST_STATE_AFTER_SD_STATUS_UPDATE;

		// Publishes the updated status so listeners of the probing cache see this run's outcome.
		probingCacheStatusNotifier.notifyAboutStatus(sensorData.getStatus());

		state = GST_STATE_AFTER_NOTIFIER_UPDATE;

		// The record carries this sample's own collection status, not the window status, along
		// with the value widened to double.
		record = new SensorProbingResult(sensor.getSensorId(),
				sensorData.getLastProbed(), collectionStatus, (double) value);

		logger.trace(String.format("Sensor record %s", record));

		state = GST_STATE_AFTER_SAMPLE_REC_CREATION;

		state = GST_STATE_COMPLETED;

		logger.debug("Sensor task end");
		return record;
	}

	/**
	 * Checks if the sensor should be conditionally disabled
	 * @return
	 */
	private boolean isSensorConditionallyDisabled() {
		boolean result = false;

		if (probingCacheStatusNotifier.isConditionallySupressed(sensor
				.getConditions())) {
			logger.debug(String.format(
					"Sensor (id: %d) is conditionally disabled",
					sensor.getSensorId()));
			sensorData
					.getStatus()
					.setPrimaryStatus(
							sensor.getConditionalStatus() != null ? sensor
									.getConditionalStatus().getIndex()
									: PrimaryStatusEnum.OK.getIndex());
			sensorData.getStatus().setSecondaryStatus(
					DataCollectionStatus.COLLECTION_COND_DISABLED.getIndex());

			probingCacheStatusNotifier.notifyAboutStatus(sensorData
					.getStatus());

			result = true;
		}

		return result;
	}

	/**
	 * Gets sensor data from local map or initializes it with default values
	 * from sensor dto if not exists
	 */
	private void initializeSensorData() {
		if (sensorData == null) {
			logger.debug("Initializing sensor data.");
			synchronized (sensorDataMap) {
				if (!sensorDataMap.containsKey(sensor.getSensorId())) {
					sensorData = new SensorData(sensor);
					sensorDataMap.put(sensor.getSensorId(), sensorData);
				} else {
					sensorData = sensorDataMap.get(sensor.getSensorId());
					sensorData.resetIfNeeded(sensor);
				}
			}

			// An initial primary status is derived and applied together with the stored last
			// sample value and the last window slot, so listeners see a status before the first
			// probe of this instance.
			PrimaryStatusEnum initialStatus = SensorProbingTool
					.initializeStatus(sensor, sensorData, null);

			DataCollectionStatus lastSampleStatus = null;
			// With an empty window the last sample status stays null.
			if (sensorData.getSamplingWindow().length > 0)
				lastSampleStatus = sensorData.getSamplingWindowItem(sensorData
						.getSamplingWindow().length - 1);

			SensorProbingTool.updateSensorStatus(
					new Integer(sensorData.getLastSampleValue()).longValue(),
					lastSampleStatus, initialStatus, sensor, sensorData);
		}
	}

	/**
	 * Examine result of probing (value) against probing timeout or thresholds
	 * 
	 * @param sampleValue
	 * @return collection status with corresponding description
	 */
	private DataCollectionStatus examineInternalStatus(long sampleValue) {
		DataCollectionStatus result = DataCollectionStatus.COLLECTION_OK;
		logger.trace(String.format(
				"Internal status examination for sensorId %d", sensor.getSensorId()));

		if (sampleValue > sensorData.getTimeout()) {
			result = DataCollectionStatus.COLLECTION_TIMEOUT;
		} else if (sensor.getHighAlarmSeverity() > -1
				&& sampleValue > sensorData.getHighThreshold()) {
			result = DataCollectionStatus.COLLECTION_CRIT_THRESHOLD_EXCEEDED;
		} else if (sensor.getLowAlarmSeverity() > -1
				&& sampleValue > sensorData.getLowThreshold()) {
			result = DataCollectionStatus.COLLECTION_WARN_THRESHOLD_EXCEEDED;
		}
		
		logger.trace(String.format(
				"Internal status examined for sensorId %d, internal status is %s", sensor.getSensorId(), result.toString()));
		
		return result;
	}

	/**
	 * Generate an event (trap) for provided status
	 * 
	 * @param primaryStatus
	 * @param samplingWindowStatus
	 * @param value
	 * @return
	 */
	private synchronized EventDTO generateEvent(
			PrimaryStatusEnum primaryStatus,
			DataCollectionStatus samplingWindowStatus, Long value) {
		EventDTO result = null;
		String oid = null;
		String eventMessage = null;
		int alarmSeverity = -1;
		AdditionalInfoDTO addInfoForEvent = null;
		boolean generateEvent = false;

		try {
			if (samplingWindowStatus != null) {
				switch (samplingWindowStatus) {
	
				case COLLECTION_WARN_THRESHOLD_EXCEEDED:
					if (sensor.getLowAlarmSeverity() > -1) {
						// prepare additional info for event
						addInfoForEvent = copyAdditionalInfo(sensorData
								.getAdditionalInfo());
						addInfoForEvent.addInfo("sensorLowThreshold",
								".1.3.6.1.4.1.21340.1.2.1.3.0.12",
								String.valueOf(sensorData.getLowThreshold()));
						addInfoForEvent.addInfo("sensorLastResponseTime",
								".1.3.6.1.4.1.21340.1.2.1.3.0.11",
								value.toString());
						// generate proper event message
						eventMessage = String
								.format("%s response time exceeded threshold level %d ms.",
										GenericTaskExceptionEventParamsResolver.replaceNullOrEmptyWithUnknown(sensor.getName()),
										sensorData.getLowThreshold());

						alarmSeverity = sensor.getLowAlarmSeverity();
						oid = ".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.1";
						generateEvent = true;
					}
					break;
				case COLLECTION_CRIT_THRESHOLD_EXCEEDED:
					if (sensor.getHighAlarmSeverity() > -1) {
						// prepare additional info for event
						addInfoForEvent = copyAdditionalInfo(sensorData
								.getAdditionalInfo());
						addInfoForEvent.addInfo("sensorHighThreshold",
								".1.3.6.1.4.1.21340.1.2.1.3.0.13",
								String.valueOf(sensorData.getHighThreshold()));
						addInfoForEvent.addInfo("sensorLastResponseTime",
								".1.3.6.1.4.1.21340.1.2.1.3.0.11",
								value.toString());
						// generate proper event message
						eventMessage = String
								.format("%s response time exceeded threshold level %d ms.",
										GenericTaskExceptionEventParamsResolver.replaceNullOrEmptyWithUnknown(sensor.getName()),
										sensorData.getHighThreshold());
						alarmSeverity = sensor.getHighAlarmSeverity();
						oid = ".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.2";
						generateEvent = true;
					}
					break;
				case COLLECTION_TIMEOUT:
					// Timeout events are gated by the timeout alarm severity and report the
					// timeout from sensorData, not the sampled value.
					if (sensor.getTimeoutAlarmSeverity() > -1) {
						// generate proper event message
						eventMessage = String
								.format("%s outage identified. Did not receive expected response within timeout %d ms.",
										GenericTaskExceptionEventParamsResolver.replaceNullOrEmptyWithUnknown(sensor.getName()),
										sensorData.getTimeout());
						// prepare additional info for event
						addInfoForEvent = copyAdditionalInfo(sensorData
								.getAdditionalInfo());
						addInfoForEvent.addInfo("sensorTimeout",
								".1.3.6.1.4.1.21340.1.2.1.3.0.14",
								String.valueOf(sensorData.getTimeout()));
	
						alarmSeverity = sensor.getTimeoutAlarmSeverity();
						oid = ".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.3";
						generateEvent = true;
					}
					break;
				case COLLECTION_UNEXPECTED_VALUE:
				case COLLECTION_FAILED:
				case COLLECTION_PROBING_ERROR:
					// Needs a stored throwable that is not a TimeoutException. FAILED and
					// PROBING_ERROR are gated by the timeout alarm severity, and UNEXPECTED_VALUE
					// by the unexpected-value alarm severity.
					if (sensorData.getThrowable() != null
							&& !(sensorData.getThrowable() instanceof TimeoutException)) {
						boolean shouldGenerateEvent=true;
						if(samplingWindowStatus == DataCollectionStatus.COLLECTION_FAILED
								|| samplingWindowStatus== DataCollectionStatus.COLLECTION_PROBING_ERROR){
							shouldGenerateEvent= sensor.getTimeoutAlarmSeverity() > -1;
						} else if(samplingWindowStatus == DataCollectionStatus.COLLECTION_UNEXPECTED_VALUE){
							shouldGenerateEvent= sensor.getUnexpectedValueAlarmSeverity() > -1;
						}
						
						if(shouldGenerateEvent){
							// prepare additional info for event
							addInfoForEvent = copyAdditionalInfo(sensorData
									.getAdditionalInfo());
							
							// The resolver hands back its results through static getters after
							// resolveExceptionEventParams, so the class lock keeps the resolve and
							// the reads together against other tasks doing the same.
							synchronized (GenericTaskExceptionEventParamsResolver.class) {	
								GenericTaskExceptionEventParamsResolver.resolveExceptionEventParams(sensor,
										addInfoForEvent, sensorData.getThrowable());
								
								alarmSeverity = GenericTaskExceptionEventParamsResolver
										.getEventAlarmSeverity();
								eventMessage = GenericTaskExceptionEventParamsResolver
										.getEventMessage();
								oid = GenericTaskExceptionEventParamsResolver
										.getEventOid();
								addInfoForEvent = GenericTaskExceptionEventParamsResolver
										.getEventAdditionalInfo();
								
								generateEvent = true;
							}
						}
					}
					break;
				// OK always yields a clearing event; because of the parent-event check it goes out
				// when there is no parent event yet or the parent differs in OID or severity.
				case COLLECTION_OK:
					// prepare additional info for event
					addInfoForEvent = copyAdditionalInfo(sensorData
							.getAdditionalInfo());
					addInfoForEvent.addInfo("sensorLastResponseTime",
							".1.3.6.1.4.1.21340.1.2.1.3.0.11",
							Long.toString(value));

					// generate proper event message
					if (sensor.getServiceStateOkDescription() != null
							&& !sensor.getServiceStateOkDescription().isEmpty()) {
						eventMessage = GenericTaskExceptionEventParamsResolver
								.substituteWildcards(sensor, sensor
										.getServiceStateOkDescription());
					} else {
						eventMessage = String
								.format("%s response time returned to normal level.",
										GenericTaskExceptionEventParamsResolver.replaceNullOrEmptyWithUnknown(sensor.getName()));
					}

					alarmSeverity = CLEARING_EVENT_SEVERITY;
					oid = ".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.4";

					generateEvent = true;
					break;
				default:
					logger.warn(String.format(
							"Unknown status! %s for sensor %d, name %s.",
							samplingWindowStatus, sensor.getSensorId(),
							sensor.getName()));
					break;
				}
	
				if (generateEvent) {
					// An OID of null on either side counts as changed, and so does a severity that
					// differs from the parent event's severity.
					if (sensorData.getParentEvent() == null
							|| (isEventOidChanged(oid,
									sensorData.getParentEvent()) || alarmSeverity != sensorData
									.getParentEvent().getSeverity())) {
	
						logger.debug("Creating event for deviceId= " + deviceId
								+ " mo=" + sensor.getParentMo().getDescription()
								+ " moId=" + sensor.getParentMo().getId()
								+ " and sensorId= " + sensor.getSensorId());
						result = createEvent(
								sourceIp,
								eventMessage,
								sensor.getSensorDevice() != null ? sensor
										.getSensorDevice().getName() : null,
								alarmSeverity,
								addInfoForEvent,
								deviceId,
								sensor.getParentMo() != null ? sensor
										.getParentMo().getId() : null, oid,
								Constants.INTERNAL_LISTENER,
								sensor.getSensorDevice() != null ? sensor
										.getSensorDevice().getGroup() : null);
	
						// The event becomes the parent only when the buffer accepts it; when the
						// buffer is missing or rejects it, the old parent stays, so the next run
						// compares against it again and may raise the event once more.
						if (eventBufferWrapper != null
								&& eventBufferWrapper.addToBuffer(result)) {
							sensorData.setParentEvent(result);
						} else {
							logger.warn("EventDispatcher buffer not found. Created event will be dropped.");
						}
					}
				}
			}
		} catch( Throwable t ) {
			logger.error("Error while event egeneration.");
			logger.error(t, t);
		}
		return result;
	}

	/**
	 * Returns false only when both OIDs are present and equal; a missing OID on either side is
	 * logged and treated as a change.
	 */
	private boolean isEventOidChanged(String oid, EventDTO event) {
		boolean result = true;

		if (oid != null) {
			if (event != null) {
				if (event.getOid() != null) {
					result = !oid.equals(event.getOid());
				} else {
					logger.error(String
							.format("Event with desc %s has missing oid!", event
									.getDescription()));
				}
			}
		} else {
			logger.error("Null oid provided for checking!");
		}

		return result;
	}

	/**
	 * Returns a new AdditionalInfoDTO set from the source's info; a null source gives an empty
	 * DTO.
	 */
	private AdditionalInfoDTO copyAdditionalInfo(
			AdditionalInfoDTO additionalInfo) {
		AdditionalInfoDTO sensorEventVarbinds = new AdditionalInfoDTO();

		if (additionalInfo != null) {
			sensorEventVarbinds.setInfo(additionalInfo.getInfo());
		}

		return sensorEventVarbinds;
	}

	/**
	 * Method for creating eNMS event by the device (sent trap) and registering
	 * additional information about the sensor, which triggered the event.
	 * 
	 * @param sourceIP
	 *            - IP address of the device, which sent the trap.
	 * @param desc
	 *            - description of the event.
	 * @param deviceName
	 *            - name of the device in the system we get the event for
	 * @param severity
	 *            - severity of the created event.
	 * @param additionalInfo
	 *            - additional information about the sensor, which triggered the
	 *            event. Should contain information about sensor type, that sent
	 *            the event.
	 * @param parentDeviceId
	 *            - if the source device is identified, the parent is passed
	 *            here.
	 * 
	 * @return created event.
	 */
	public EventDTO createEvent(String sourceIP, String desc, String deviceName, int severity,
			AdditionalInfoDTO additionalInfo, long parentDeviceId, Long parentMOId, String oid, Integer listenerType, GroupDTO group) {
		// Any failure is logged and rethrown as a RuntimeException, which generateEvent catches
		// and logs.
		try {
			logger.info("start");
			logger.debug("createEvent(" + sourceIP + ", " + desc + ", "
					+ severity + ", " + additionalInfo + ", " + parentDeviceId
					+ ") called.");

			DeviceDTO deviceDto = null;
			// A non-zero id only comes from a sensor that has a device, so the device address and
			// name are read from the sensor's device here.
			if (parentDeviceId != 0) {
				deviceDto = new DeviceDTO();
				deviceDto.setDeviceId(parentDeviceId);
				deviceDto.setAddress(sensor.getSensorDevice().getAddress());
				deviceDto.setName(sensor.getSensorDevice().getName());
				deviceDto.setGroup(group);
			}
			
			EventDTO newEvent = new EventDTO();
			newEvent.setDate(new Date());
			newEvent.setSourceIP(sourceIP);
			newEvent.setDescription(desc);
			newEvent.setInfo(additionalInfo);
			newEvent.setSeverity(severity);
			newEvent.setParentDevice(deviceDto);
			newEvent.setDeviceName(deviceName);
			newEvent.setOid(oid);
			newEvent.setListenerType(listenerType);
			newEvent.setParentMO(parentMOId);
			return newEvent;
		} catch (Throwable tt) {
			logger.error(tt, tt);
			throw new RuntimeException(tt);
		}
	}

	/**
	 * The task id is the sensor id, the same key used in sensorDataMap.
	 */
	public Long getId() {
		return sensor.getSensorId();
	}

	/**
	 * Returns lastProbed plus the interval in milliseconds, e.g. lastProbed at 1,000,000 ms with a
	 * 60,000 ms interval gives 1,060,000; it is null before any probe. Calling it may create the
	 * shared entry in sensorDataMap.
	 */
	public Date getLastExecutionDate() {
		Date result = null;
		initializeSensorData();
		if(sensorData != null && sensorData.getLastProbed() != null){
			result = new Date(sensorData.getLastProbed().getTime() + getInterval());
		}
		
		return result;
	}
}
