/*
 * Collects one numeric counter sample per call by delegating the probe to a protocol plugin chosen
 * for the counter, then turns the raw value into status, events and a result record. Per-counter
 * state (sampling window, last value, last probe time, status) lives in a static map keyed by
 * counter id, so it outlives any single task object and is shared by all tasks for the same
 * counter. call() first loads or creates that state, skips suppressed counters, probes and
 * validates, then feeds the outcome through the sampling window, primary status, timeout and
 * threshold events and status update in that order. getLastExecutionDate reads the same shared
 * state to schedule the next run.
 */
package com.brireria.eNmsWorkers.eCounterCollector.model;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.exceptions.ModuleNotFoundException;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.ProbingObjectCacheNotifier;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPlugin;
import com.brireria.eNetworkManagementSystem.module.ModulesUtils;
import com.brireria.eNetworkManagementSystem.probing.CounterProbingResult;
import com.brireria.eNetworkManagementSystem.probing.ProbingResult;
import com.brireria.eNetworkManagementSystem.probing.utils.CounterProbingTool;
import com.brireria.eNetworkManagementSystem.probing.utils.SamplingWindowUtil;
import com.brireria.eNmsWorkers.core.model.CollectorTask;
import com.brireria.eNmsWorkers.core.model.CounterTask;
import com.brireria.eNmsWorkers.core.model.WorkerInfo;
import com.brireria.eNmsWorkers.core.service.CollectorDiagnosticService;
import com.brireria.eNmsWorkers.core.utils.ContextAvailable;
import com.brireria.eNmsWorkers.core.utils.GenericTaskExceptionResolver;
import com.brireria.storage.service.StorageService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Generic implementation of data collection by counters. It allows to plug
 * protocol modules which realize data collection logic.
 */
public class GenericCounterTask extends CollectorTask implements CounterTask
{
	private static final Logger logger = Logger
		.getLogger(GenericCounterTask.class);

	/**
	 * Guarded by synchronizing on itself; entries are never removed here, so state for a counter
	 * id survives across task instances.
	 */
	private static final Map<Long, CounterProbingTool.CounterData> counterDataMap = new HashMap<Long, CounterProbingTool.CounterData>();

	private final CounterDTO counter;
	private final Map<String, Object> params;
	private final IPlugin plugin;
	private final String srcIP;

	private final ProbingObjectCacheNotifier probingCacheStatusNotifier = ProbingObjectCacheNotifier
		.getInstance();

	/**
	 * Set lazily by initializeCounterData before call or getLastExecutionDate use it.
	 */
	private CounterProbingTool.CounterData counterData = null;

	public GenericCounterTask(CounterDTO counter,
		final Map<String, Object> plugins,
		RemoteServiceManager remoteServiceManager,
		EventBufferWrapper eventBufferWrapper, ICoreModule coreModule)
		throws ModuleNotFoundException
	{
		// Interval arrives in seconds and is converted, e.g. 60 becomes 60000 ms; the timeout is
		// passed through unconverted.
		super(TimeUnit.MILLISECONDS.convert(counter.getProbingInterval()
			.intValue(), TimeUnit.SECONDS), (long) counter.getProbingTimeout()
			.intValue());
		this.counter = counter;
		this.plugin = ModulesUtils.getModuleForCounter(plugins, counter);
		this.srcIP = getCounterOwnerSourceIp();

		Map<String, Object> counterParams = new HashMap<String, Object>();
		
		// The storage service is offered to the plugin only when the core module exposes a
		// context; otherwise the plugin gets an empty parameter map.
		if (coreModule instanceof ContextAvailable) {
			StorageService storage = (StorageService) ((ContextAvailable)coreModule).getContext().getBean("storage");
					
			counterParams.put("storageService", storage);
		}
		params = plugin.setParamsForCounter(counterParams, counter, null);
		

		// The event buffer is set on CounterProbingTool statically, so the last constructed task's
		// buffer is the one used for events.
		CounterProbingTool.setEventBuffer(eventBufferWrapper);
	}

	/**
	 * Falls back from device address to managed application instance name to parent description;
	 * any exception is logged and null is returned.
	 */
	private String getCounterOwnerSourceIp()
	{
		String counterOwnerIp = null;
		try
		{
			if (counter.getDevice() != null)
			{
				counterOwnerIp = counter.getDevice().getAddress();
			}
			else if (counter.getParentMo() instanceof ManagedApplicationDTO)
			{
				counterOwnerIp = ((ManagedApplicationDTO) counter
					.getParentMo()).getInstanceName();
			}
			else
				counterOwnerIp = counter.getParentMo().getDescription();
		}
		catch (Exception e)
		{
			logger.error(e, e);
		}
		return counterOwnerIp;
	}

	@Override
	public ProbingResult call()
	{
		Date startDate = new Date();
		ProbingResult record = null;
		initializeCounterData();
		// Suppressed counters get their status set and published inside the check, and the caller
		// receives null instead of a result.
		if (isCounterConditionallyDisabled())
		{
			return null;
		}
		Double doubleValue = null;
		long responseTime = 0;
		String value = "0";
		DataCollectionStatus collectionStatus = DataCollectionStatus.COLLECTION_OK;
		try
		{
			// Recorded before probing, so failed probes also advance the last probe time used by
			// getLastExecutionDate.
			counterData.setLastProbed(startDate);
			
			long start = System.currentTimeMillis();
			
			value = plugin.probeStatistics(counter.getDataInputMethod(),
					counter.getDevice(),
					counter.getParentMo() != null ? counter.getParentMo().getId() : null,
					params, 
					counter.getProbingTimeout()); 
			
			responseTime = System.currentTimeMillis() - start;
			// A probe under one millisecond is reported as 1 so a zero response time never
			// appears.
			if (responseTime == 0)
			{
				responseTime = 1;
			}

			// The raw plugin value is recorded before validation, including values that then fail
			// to parse.
			CollectorDiagnosticService.addWorkerInfo(new WorkerInfo(value, 0));
			
			// Null, empty or non-numeric values throw here and are handled by the catch block
			// below.
			validateResult(value);
			
			doubleValue = Double.parseDouble(value);
			collectionStatus = DataCollectionStatus.COLLECTION_OK;
			
			// May downgrade the OK status based on the value and the stored counter state.
			collectionStatus = CounterProbingTool.examineInternalStatus(collectionStatus, doubleValue, counter, counterData);

			counterData.setLastSampleValue(doubleValue.floatValue());
			counterData.setThrowable(null);
		} catch (Throwable t) 
		{

			String counterFailedMessage = "Counter failed for deviceIP="
				+ (counter.getDevice() != null ? counter.getDevice()
					.getAddress() : counter.getParentMo().getDescription())
				+ " mo="
				+ (counter.getParentMo() != null ? counter.getParentMo().getDescription() : null)
				+ " moId="
				+ (counter.getParentMo() != null ? counter.getParentMo().getId() : null)
				+ " counterId="
				+ counter.getId()
				+ " counterName=" + counter.getName();
		
			// The resolver maps the throwable to a collection status and logs it with the message
			// describing device, object and counter.
			collectionStatus = GenericTaskExceptionResolver.resolveThrowable(t, logger,
				counterFailedMessage);
			
			counterData.setThrowable(t);

		} finally
		{
			// Any status that does not count as an acquired sample forces the reported value to
			// "0", so the final parse always sees a number. doubleValue itself is not cleared and
			// still reaches the sampling window when it was parsed.
			if (!DataCollectionStatus.isSampleAquired(collectionStatus))
			{
				value = "0";
			}
		}
		
		CounterProbingTool.addInternalStatusToSamplingWindow(collectionStatus, counterData, doubleValue != null ? doubleValue.floatValue() : null);
		
		DataCollectionStatus samplingWindowStatus = null;
		
		// Average-based counters judge the window by its stored values; others judge the sorted
		// window of collection statuses.
		if (counter.getAverageBasedAlarmGeneration() != null && counter.getAverageBasedAlarmGeneration())
		{
			samplingWindowStatus = SamplingWindowUtil.examineSamplingWindowValues(counter, counterData.getSamplingWindow(), counterData.getSamplingWindowValues(), counter.getId());

		} else 
		{
			samplingWindowStatus = SamplingWindowUtil.examineSamplingWindow(collectionStatus, counterData.getSamplingWindow(), counterData.getSamplingWindowSorted(), counter.getId());
		}
		PrimaryStatusEnum currentPrimaryStatus = CounterProbingTool.examinePrimaryStatus(samplingWindowStatus, counter);
		// When no new primary status is derived, the previously stored primary status is kept.
		if (currentPrimaryStatus == null)
			currentPrimaryStatus = PrimaryStatusEnum.resolveValue(counterData.getStatus().getPrimaryStatus());
		
		CounterProbingTool.generateTimeoutEvent(doubleValue != null ? doubleValue.floatValue() : null, responseTime, counter, counterData, srcIP);
		
		CounterProbingTool.generateThresholdEvent(responseTime, counter, counterData, samplingWindowStatus, srcIP);
		
		CounterProbingTool.updateCounterStatus(responseTime, collectionStatus, doubleValue != null ? doubleValue.floatValue() : null, 
				currentPrimaryStatus, counter, counterData);
		
		
		this.probingCacheStatusNotifier.notifyAboutStatus(counterData
			.getStatus());

		logger.debug("Counter Task "
			+ counter.getName()
			+ " FINISHED for "
			+ (counter.getDevice() != null ? counter.getDevice().getAddress()
				: counter.getParentMo().getDescription()) + " with value "
			+ value);
		
		// The record's value is the parsed probe value on success and 0 otherwise, e.g. a timeout
		// produces 0.0 with the resolved status.
		record = new CounterProbingResult(counter.getId(),
				counterData.getLastProbed(), collectionStatus,
			Double.parseDouble(value));

		return record;
	}

	private boolean isCounterConditionallyDisabled()
	{
		boolean result = false;
		if (probingCacheStatusNotifier.isConditionallySupressed(counter
			.getConditions()))
		{
			logger.debug(String.format(
				"Counter (id: %d) is conditionally disabled", counter.getId()));
			// Uses the counter's conditional status when set, otherwise OK, and marks the
			// secondary status as conditionally disabled.
			counterData.getStatus().setPrimaryStatus(
				counter.getConditionalStatus() != null ? counter
					.getConditionalStatus().getIndex() : PrimaryStatusEnum.OK
					.getIndex());
			counterData.getStatus().setSecondaryStatus(
				DataCollectionStatus.COLLECTION_COND_DISABLED.getIndex());
			probingCacheStatusNotifier.notifyAboutStatus(counterData.getStatus());
			result =  true;
		}
		
		return result;
	}

	private void initializeCounterData()
	{
		// Runs once per task object; the map lookup happens under the lock so two tasks for one
		// counter id share a single state object.
		if (counterData == null) {
			synchronized (counterDataMap) {
				if (!counterDataMap.containsKey(counter.getId())) {
					counterData = new CounterProbingTool.CounterData(counter);
					counterDataMap.put(counter.getId(), counterData);

				} else {
					counterData = counterDataMap.get(counter.getId());
					// Reused state is adjusted to the current counter definition.
					counterData.resetIfNeeded(counter);
				}
			}

			PrimaryStatusEnum initialStatus = CounterProbingTool.initializeStatus(counter,
					counterData, null);
			
			DataCollectionStatus lastSampleStatus = null;
			// With an empty sampling window the initial status update gets a null last sample
			// status.
			if (counterData.getSamplingWindow().length > 0) {
				lastSampleStatus = counterData.getSamplingWindowItem(counterData
						.getSamplingWindow().length - 1);
			}
			CounterProbingTool.updateCounterStatus(null, lastSampleStatus, counterData.getLastSampleValue(),
					initialStatus, counter, counterData);
		}
	}

	private  void validateResult(String value)
	{
		if (value != null && !value.isEmpty())
		{
			try
			{
				Double.parseDouble(value);
			} catch (Throwable t)
			{
				throw new VxGeneralException("Cannot parse probing result to double.");
			}
		}
		else
		{
			throw new VxGeneralException("Probing result is null or empty.");
		}
	}

	/**
	 * Returns counter object identifier associated with this task
	 */
	public Long getId()
	{
		return counter.getId();
	}
	

	/**
	 * Returns the date of the last probing of this task shifted by the probing
	 * interval, or null if this task was not executed
	 */
	public Date getLastExecutionDate() {
		Date result = null;
		initializeCounterData();
		if (counterData != null && counterData.getLastProbed() != null) {
			// Last probe time plus the interval, e.g. last probed at T with a 60 second interval
			// gives T plus 60000 ms.
			result = new Date(counterData.getLastProbed().getTime() + getInterval(TimeUnit.MILLISECONDS));
		}
		return result;
	}
}
