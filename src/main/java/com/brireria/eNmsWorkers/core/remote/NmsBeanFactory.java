package com.brireria.eNmsWorkers.core.remote;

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
import com.brireria.eNetworkManagementSystem.core.service.TreeViewService;
import com.brireria.eNetworkManagementSystem.core.service.WorkerServiceRegistrator;
import com.brireria.lazyloading.core.RemoteCollectionSerializerFactory;
import com.brireria.lazyloading.core.dto.RemoteCollectionDTO;
import com.brireria.lazyloading.core.service.CollectionExpanderService;

import org.apache.log4j.Logger;

/**
 * Connects with remote eNms application available 
 * via webservice interface. One instance can spawn multiple services.
 * <br><br>
 * Makes connection of every CoreService that eNms is using. 
 * 
 *
 */
public class NmsBeanFactory extends RemoteBeanFactory {

	private static final Logger logger = Logger.getLogger(NmsBeanFactory.class.getName());

	// Default invocation read timeout
	private static int DEFAULT_READ_TIMEOUT = 60000;
	
	// Sensor Service read timeout
	private final long SENSOR_SERVICE_READ_TIMEOUT = 30000;
		
	private RemoteCollectionSerializerFactory serializerFactory;
	
	/**
	 * Initializes RemoteBeanFactory. 
	 */
	public NmsBeanFactory(final String server, final String encryptionKey) {
		// Must run first: getEncryptedBean below uses the server and key set here. A null key
		// makes this constructor throw BeanInitializationException.
		super(server, encryptionKey);
		
		final CollectionExpanderService expander = getCollectionExpanderService();
		serializerFactory = new RemoteCollectionSerializerFactory(expander);
		// Static, so the expander of the most recently built factory is the one every
		// RemoteCollectionDTO uses.
		RemoteCollectionDTO.staticService = expander;
	}

	
	/**
	 * Creates a proxy bean of remote sensor service.
	 */
	public SensorService getSensorService() {
		logger.debug("Obtaining remote SensorService bean...");
		
		return getEncryptedBean("/remoting/encrypted/RemoteSensorService",
				SensorService.class, DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote device service.
	 */
	public DeviceService getDeviceService() {
		logger.debug("Obtaining remote DeviceService bean...");
		
		return getEncryptedBean("/remoting/encrypted/RemoteDeviceService",
				DeviceService.class, DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote alarm service.
	 */
	public AlarmService getAlarmService() {
		logger.debug("Obtaining remote AlarmService bean...");
		
		return getEncryptedBean("/remoting/encrypted/RemoteAlarmService",
				AlarmService.class, DEFAULT_READ_TIMEOUT);
	}

	
	
	/**
	 * Creates a proxy bean of remote event service.
	 */
	public EventService getEventService() {
		// The overload text appears only in the log. getEncryptedBean takes no overload setting.
		logger.debug("Obtaining remote EventService bean... with overload " + "true");
		
		return getEncryptedBean("/remoting/encrypted/RemoteEventService", EventService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote filter service.
	 */
	public FilterService getFilterService() {
		logger.debug("Obtaining remote FilterService bean... " );
		
		return getEncryptedBean("/remoting/encrypted/RemoteFilterService", FilterService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote ManagedObjectStatus service.
	 */
	public ManagedObjectStatusService getManagedObjectStatusService() {
		logger.debug("Obtaining remote ManagedObjectStatusService bean... with overload " + "true");
		
		return getEncryptedBean("/remoting/encrypted/RemoteManagedObjectStatusService", ManagedObjectStatusService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote ProbingObjectStatus service.
	 */
	public ProbingObjectStatusService getProbingObjectStatusService() {
		logger.debug("Obtaining remote ProbingObjectStatusService bean... with overload " + "true");
		
		return getEncryptedBean("/remoting/encrypted/RemoteProbingObjectStatusService", ProbingObjectStatusService.class,
				DEFAULT_READ_TIMEOUT);
	}

	/**
	 * Creates a proxy bean of remote counter service.
	 */
	public CounterService getCounterService() {
		logger.debug("Obtaining remote CounterService bean...");

		return getEncryptedBean("/remoting/encrypted/RemoteCounterService", CounterService.class,
				DEFAULT_READ_TIMEOUT);
	}

	/**
	 * Creates a proxy bean of remote credential service.
	 */
	public CredentialService getCredentialService() {
		logger.debug("Obtaining remote CredentialService bean...");
		
		return getEncryptedBean("/remoting/encrypted/RemoteCredentialService", CredentialService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote worker service registrator.
	 */
	public WorkerServiceRegistrator getWorkerRegistratorService() {
		logger.debug("Obtaining remote WorkerServiceRegistrator bean... ");

		return getEncryptedBean("/remoting/encrypted/WorkerServiceRegistrator",
				WorkerServiceRegistrator.class, DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote managed object service.
	 */
	public ManagedObjectService getManagedObjectService() {
		logger.debug("Obtaining remote ManagedObjectService bean... ");
		
		return getEncryptedBean("/remoting/encrypted/RemoteManagedObjectService", ManagedObjectService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote module service.
	 */
	public ModuleService getModuleService() {
		logger.debug("Obtaining remote ModuleService bean... ");
		
		return getEncryptedBean("/remoting/encrypted/RemoteModuleService", ModuleService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote tree view service.
	 */
	public TreeViewService getTreeViewService() {
		logger.debug("Obtaining remote TreeViewService bean... ");
		
		return getEncryptedBean("/remoting/encrypted/RemoteTreeViewService", TreeViewService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Creates a proxy bean of remote ManagedApplicationService.
	 */
	public ManagedApplicationService getManagedApplicationService() {
		logger.debug("Obtaining remote ManagedApplicationService bean... ");
		
		return getEncryptedBean("/remoting/encrypted/RemoteManagedApplicationService", ManagedApplicationService.class,
				DEFAULT_READ_TIMEOUT);
	}
	
	/**
	 * Called from the constructor, so it must not depend on fields of this subclass.
	 */
	public CollectionExpanderService getCollectionExpanderService() {
		logger.debug("Obtaining remote CollectionExpanderService bean... ");
		
		return getEncryptedBean("/remoting/encrypted/RemoteCollectionExpanderService", CollectionExpanderService.class,
				DEFAULT_READ_TIMEOUT);
	}

	/**
	 * Each call wraps a new proxy and starts a new delivery thread.
	 */
	public ListenerService getListenerService() {
		logger.debug("Obtaining remote ListenerService bean... ");

		return new ListenerServiceWrapper(getEncryptedBean("/remoting/encrypted/RemoteListenerService", ListenerService.class,
				DEFAULT_READ_TIMEOUT));
	}
	
	public MibService getMibService() {
		logger.debug("Obtaining remote MibService bean...");

		return getEncryptedBean("/remoting/encrypted/RemoteMibService", MibService.class,
				DEFAULT_READ_TIMEOUT);
	}


	
}
