/*
 * Serves as the worker-side ICoreModule: it reads a managed object's application-specific
 * parameters from the core database. The lookup builds a one-parameter DBTask, runs it through
 * DBManager.executeOnCore, and turns each row into a ManagedObjectSpecificDataDTO with an
 * anonymous ResultSetParser. Two setters pass the pooled data sources into the fields this class
 * inherits from DatabaseConnectionProviderImpl.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.ResultSetParser;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.encryption.DesEncryption;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CoreModule extends DatabaseConnectionProviderImpl
		implements ICoreModule {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CoreModule.class
			.getName());

	public String getCurrentLanguage() {
		return "en";
	}

	@Override
	public Collection<ManagedObjectSpecificDataDTO> getManagedApplicationSpecificParameters(
			Long managedObjectId) {
		
		logger.trace("Getting specific data for moId=" + managedObjectId);
		
		Collection<ManagedObjectSpecificDataDTO> result = null;
		String selectSql;
		try {
			// Rows are sorted by MO_SPECIFIC_DATA_ORDER and then by id, so items with the same
			// order come back in id order.
			selectSql = "select MO_SPECIFIC_DATA_ID,"
					+ "MO_SPECIFIC_DATA_NAME,MO_SPECIFIC_DATA_VALUE,"
					+ "MO_SPECIFIC_DATA_MO_FK,"
					+ "MO_SPECIFIC_DATA_AS_PASSWORD,"
					+ "MO_SPECIFIC_DATA_CODE,MO_SPECIFIC_DATA_CONFIG,MO_SPECIFIC_DATA_ORDER,MO_SPECIFIC_DATA_TYPE from "
					+ "OSS_MO_SPECIFIC_DATA where MO_SPECIFIC_DATA_MO_FK = ? "
					+ "order by MO_SPECIFIC_DATA_ORDER, MO_SPECIFIC_DATA_ID";

			// Values and their Java type names are parallel arrays: index 0 binds the single
			// placeholder to managedObjectId as a Long.
			Object[] taskParams = new Object[1];
			String[] taskParamTypes = new String[1];
			taskParams[0] = managedObjectId;
			taskParamTypes[0] = Long.class.getName();

			DBTask task = new DBTaskImpl(selectSql, taskParams, taskParamTypes);
			// The parser's return value becomes the method result; the cast holds because the
			// parser below always returns an ArrayList.
			result = (Collection<ManagedObjectSpecificDataDTO>) DBManager
					.executeOnCore(task, 10,
							new ResultSetParser() {

								@Override
								public Object parse(ResultSet rs)
										throws SQLException {
									ManagedObjectSpecificDataDTO data;
									ArrayList<ManagedObjectSpecificDataDTO> col = new ArrayList<ManagedObjectSpecificDataDTO>();
									// asPwd is reread for every row, so each row's own flag
									// decides both displayAsPassword and whether its value is
									// decrypted.
									int asPwd = 0;
									while (rs.next()) {
										data = new ManagedObjectSpecificDataDTO();
										data.setCode(rs
												.getString("MO_SPECIFIC_DATA_CODE"));
										data.setConfig(rs
												.getString("MO_SPECIFIC_DATA_CONFIG"));
										data.setDataOrder(rs
												.getInt("MO_SPECIFIC_DATA_ORDER"));
										asPwd = rs
												.getInt("MO_SPECIFIC_DATA_AS_PASSWORD");
										data.setDisplayAsPassword(asPwd == 1);
										data.setId(rs
												.getLong("MO_SPECIFIC_DATA_ID"));
										data.setName(rs
												.getString("MO_SPECIFIC_DATA_NAME"));
										data.setType(rs
												.getString("MO_SPECIFIC_DATA_TYPE"));
										// Only a flag of exactly 1 sends the stored value through
										// DesEncryption.decryptPassword. Any other value, such as
										// 0 or 2, is copied as stored and marks the item as not a
										// password.
										if (asPwd == 1) {
											data.setValue(DesEncryption
													.decryptPassword(rs
															.getString("MO_SPECIFIC_DATA_VALUE")));
										} else {
											data.setValue(rs
													.getString("MO_SPECIFIC_DATA_VALUE"));
										}
										col.add(data);
									}

									return col;
								}
							});
			if (result.isEmpty()) {
				logger.trace("no specific data found for moId=" + managedObjectId);
			} else {
				logger.trace(result.size() + " specific data items found for moId=" + managedObjectId);
			}
		} catch (Throwable t) {
			logger.error(t,t);
		}
		
		return result;
	}

	@Override
	public DeviceDTO getDeviceData(String ipAddress) {
		return null;
	}

	@Override
	public IPDeviceDTO getIpDeviceData(String ipAddress) {
		return null;
	}

	@Override
	public ManagedObjectDTO getManagedObjectById(Long moId) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Collection<CounterDTO> getManagedObjectCounters(Long moId) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Collection<CounterDTO> getDeviceCounters(String address) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public SensorDTO saveSensor(SensorDTO sensor) {
		throw new RuntimeException("not implemented");
	}
	
	/**
	 * Fills workerDataSource, while setDataSource below fills coreDataSource; both fields are
	 * inherited from DatabaseConnectionProviderImpl.
	 */
	public void setModuleDataSource(ComboPooledDataSource ds){
		workerDataSource = ds;
	}
	 public void setDataSource(ComboPooledDataSource dataSource) {
		 this.coreDataSource = dataSource;
	     }
}
