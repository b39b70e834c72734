/*
 * Builds the inputers that DataCollector tries for events: a database inputer first, then a binary
 * file inputer. One factory turns an event into the thirteen bind values of an OSS_EVENT insert.
 * The constructor registers that factory under either the Oracle statement or the generic
 * statement, depending on the worker database type. The file inputer wraps an
 * EventDispatcherDataInputer built on the event buffer wrapper, not a database inputer.
 */
package com.brireria.eNmsWorkers.core.collecting;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.BinaryFileDataInputer;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.DataInputer;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.DatabaseDataInputer;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.EventDispatcherDataInputer;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventInputersProvider implements DataInputersProvider<EventDTO> {

	private static final Logger logger = Logger.getLogger(EventInputersProvider.class);
	private static final String insertEvent = 
			"insert into OSS_EVENT (EVENT_DATE, EVENT_DESC, EVENT_DEVICE_NAME, "
			+ "EVENT_INFO, EVENT_LISTENER_TYPE, EVENT_OID, EVENT_PARENTDEVICE, "
			+ "EVENT_PARENT_MO, EVENT_PHASE, EVENT_SEVERITY, EVENT_SOURCEDNS, "
			+ "EVENT_SOURCEIP, EVENT_STATUS) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Has the same thirteen placeholders as insertEvent because the id comes from
	 * HIBERNATE_SEQUENCE.NEXTVAL, so one parameter array fits both statements.
	 */
	private static final String insertEventOracle = 
			"insert into OSS_EVENT (EVENT_ID, EVENT_DATE, EVENT_DESC, EVENT_DEVICE_NAME, "
			+ "EVENT_INFO, EVENT_LISTENER_TYPE, EVENT_OID, EVENT_PARENTDEVICE, "
			+ "EVENT_PARENT_MO, EVENT_PHASE, EVENT_SEVERITY, EVENT_SOURCEDNS, "
			+ "EVENT_SOURCEIP, EVENT_STATUS) values (HIBERNATE_SEQUENCE.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	private final List<DataInputer<EventDTO>> dataInputers = new ArrayList<DataInputer<EventDTO>>();
	
	/**
	 * Maps SQL text to the factory that builds its parameters; the constructor puts exactly one
	 * entry.
	 */
	private final Map<String, GenericDataFactory<EventDTO>> queryToFactory = Collections.synchronizedMap(new HashMap<String, GenericDataFactory<EventDTO>>());	
	
	public EventInputersProvider(String rootPath,final NonBlockingDatabaseConnectionProvider coreModule, EventBufferWrapper eventBufferWrapper) {
		this (null, null, null, rootPath, coreModule, eventBufferWrapper);
	}
	
	public EventInputersProvider(Integer inputPackageSize,
			Long maxWaitTimeMillisec, Long maxFileReaderWaitTimeMIllisec, String rootPath,final NonBlockingDatabaseConnectionProvider coreModule, final EventBufferWrapper eventBufferWrapper) {			
		
		GenericDataFactory<EventDTO> dataFactory = new GenericDataFactory<EventDTO>(){

			@Override
			public Object[] toObjectArray(EventDTO event) {
				
				// Index order must follow the column list of both insert statements; for example,
				// params[6] binds EVENT_PARENTDEVICE.
				Object[] params = new Object[13];
				params[0] = new java.sql.Timestamp(event.getDate().getTime());
				params[1] = event.getDescription();
				params[2] = event.getDeviceName();
				// Info is stored as its toString text, or null when it is absent.
				params[3] = event.getInfo() == null ? null :event.getInfo().toString();
				params[4] = event.getListenerType();
				params[5] = event.getOid();
				// Only the parent device's id is stored, or null when there is no parent.
				params[6] = event.getParentDevice() != null ? event.getParentDevice().getDeviceId() : null;
				params[7] = event.getParentMO();
				params[8] = event.getPhase();
				params[9] = event.getSeverity();
				params[10] = event.getSourceDNS();
				params[11] = event.getSourceIP();
				params[12] = event.getStatus();
				return params;
			}

			@Override
			public EventDTO createDataObject(String fromCSV)
					throws ParseException {
				// Returns null because this factory only builds insert parameters and does no CSV
				// parsing.
				return null;
			}};
			
			// Any type containing "Oracle" gets the sequence-based insert; every other type gets
			// the plain insert.
			if(coreModule.getWorkerDatabaseType().contains("Oracle")){
				queryToFactory.put(insertEventOracle, dataFactory );
			}
			else{
				queryToFactory.put(insertEvent, dataFactory );	
			}
		
			// The database inputer goes first, so DataCollector turns to the file inputer only
			// when the database inputer's process call does not return true.
			try {
				dataInputers.add(new DatabaseDataInputer<EventDTO>(
						inputPackageSize, maxWaitTimeMillisec, coreModule,
						queryToFactory));
				
				dataInputers.add( new BinaryFileDataInputer<EventDTO>(inputPackageSize, maxFileReaderWaitTimeMIllisec, rootPath,
						"EVENTS_", new EventDispatcherDataInputer(eventBufferWrapper) ));
			} catch (IOException e) {
				// An IOException is logged and not rethrown, so the list keeps whatever was added
				// before the failure.
				logger.error("Cannot create BinaryFileDataInputer: "
						+ e.getMessage(), e);
			}
	}
	
	@Override
	public List<DataInputer<EventDTO>> getDataInputers() {
		return this.dataInputers;
	}

}
