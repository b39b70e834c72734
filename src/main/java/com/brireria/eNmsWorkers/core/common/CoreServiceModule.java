/*
 * Gives modules device, managed-object, counter and sensor operations by forwarding each call to a
 * remote service, looked up from the RemoteServiceManager at call time, and it also holds a
 * BeanFactory set from outside. Every lookup and call is wrapped so that any Throwable is logged
 * and null is returned instead.
 */
package com.brireria.eNmsWorkers.core.common;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.module.ManagedObjectSupported;
import com.brireria.eNmsWorkers.core.utils.ContextAvailable;
import com.brireria.eNmsWorkers.core.utils.CoreModule;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;

public class CoreServiceModule extends CoreModule implements ManagedObjectSupported, ContextAvailable {

	private static final Logger logger = Logger.getLogger(CoreServiceModule.class.getName());
	/**
	 * This must be set before any data method runs, otherwise the lookup throws
	 * NullPointerException, which is caught and becomes a null result.
	 */
	private RemoteServiceManager remoteServiceManager;
	/**
	 * It is only stored and returned, and no method here reads beans from it.
	 */
	private BeanFactory factory;

	public CoreServiceModule() {
	}

	public void setRemoteServiceManager(RemoteServiceManager remoteServiceManager) {
		this.remoteServiceManager = remoteServiceManager;
	}

	public void setContext(BeanFactory factory) {
		this.factory = factory;
	}

	public BeanFactory getContext() {
		return this.factory;
	}

	public DeviceDTO getDeviceData(String ipAddress) {
		DeviceDTO result = null;
		try {
			// The service is looked up on every call rather than cached, so a manager replaced
			// through the setter takes effect on the next call. Catching Throwable turns Errors
			// into null too, so callers cannot tell a failure from a null answer.
			result = ((ModuleService) remoteServiceManager.get(ModuleService.class)).getDeviceData(ipAddress);
		} catch (Throwable t) {
			logger.error(t, t);
		}
		return result;
	}

	public IPDeviceDTO getIpDeviceData(String ipAddress) {
		IPDeviceDTO result = null;
		try {
			result = ((ModuleService) remoteServiceManager.get(ModuleService.class)).getIpDeviceData(ipAddress);
		} catch (Throwable t) {
			logger.error(t, t);
		}
		return result;
	}

	public ManagedObjectDTO getManagedObjectById(Long moId) {
		ManagedObjectDTO result = null;
		try {
			// This method goes to ManagedObjectService, while the other data methods here go to
			// ModuleService.
			result = ((ManagedObjectService) remoteServiceManager.get(ManagedObjectService.class)).getManagedObjectById(moId);
		} catch (Throwable t) {
			logger.error(t, t);
		}
		return result;
	}

	public Collection<CounterDTO> getManagedObjectCounters(Long moId) {
		Collection<CounterDTO> result = null;
		try {
			result = ((ModuleService) remoteServiceManager.get(ModuleService.class)).getManagedObjectCounters(moId);
		} catch (Throwable t) {
			logger.error(t, t);
		}
		return result;
	}

	@Override
	public Collection<CounterDTO> getDeviceCounters(String address) {
		Collection<CounterDTO> result = null;
		try {
			result = ((ModuleService) remoteServiceManager.get(ModuleService.class)).getDeviceCounters(address);
		} catch (Throwable t) {
			logger.error(t, t);
		}
		return result;
	}

	public SensorDTO saveSensor(SensorDTO sensor) {
		SensorDTO result = null;
		try {
			// A null return does not show whether the remote save ran before the failure was
			// caught.
			result = ((ModuleService) remoteServiceManager.get(ModuleService.class)).saveSensor(sensor);
		} catch (Throwable t) {
			logger.error(t, t);
		}
		return result;
	}
}
