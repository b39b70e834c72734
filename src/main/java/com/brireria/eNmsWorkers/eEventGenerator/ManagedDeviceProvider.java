/*
 * Loads managed devices by joining OSS_MANAGED_OBJECT to OSS_DEVICE on the NMS device id, keeping
 * rows whose DTYPE is "5", "8" or "9". Each row becomes a ManagedDeviceDTO that wraps a DeviceDTO,
 * and that DeviceDTO holds a GroupDTO carrying only the group id. The query runs through
 * DBManager.executeOnCore with an anonymous parser, and a SQLException is logged and rethrown
 * unchecked.
 */
package com.brireria.eNmsWorkers.eEventGenerator;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.GroupDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

@RawSqlSupport
public class ManagedDeviceProvider {

	protected Logger logger = Logger.getLogger(getClass());

	public Collection<ManagedDeviceDTO> getAllDevices() {
		logger.debug("Getting interfaces");
		Collection<ManagedDeviceDTO> result = new ArrayList<ManagedDeviceDTO>();
		final String getIpInterfaces = "SELECT OSS_MANAGED_OBJECT.MO_ID, "
				+ "OSS_DEVICE.DEVICE_ID, " + "OSS_DEVICE.DEVICE_ADDRESS, "
				+ "OSS_DEVICE.DEVICE_NAME, "
				+ "OSS_DEVICE.GROUP_FK "
				+ "FROM OSS_MANAGED_OBJECT INNER JOIN OSS_DEVICE ON "
				+ "OSS_MANAGED_OBJECT.MANAGED_DEVICE_NMS_DEVICE_ID = OSS_DEVICE.DEVICE_ID "
				+ "WHERE DTYPE IN (?, ?, ?)";
		try {
			// The three DTYPE values fill the three "?" placeholders in order, so adding a type
			// means extending the query, this array and the type-name array together.
			Object[] getManagedDevicesParams = new Object[] { "5", "8", "9" };
			String[] getManagedDevicesTypes = new String[] { String.class.getName(), String.class.getName(), String.class.getName() };
			DBTask getIpInterfacesTask = new DBTaskImpl(getIpInterfaces, getManagedDevicesParams, getManagedDevicesTypes);
			result = (Collection<ManagedDeviceDTO>) DBManager.executeOnCore(
					getIpInterfacesTask, 10,
					new ResultSetParser() {
						public Object parse(ResultSet managedDevices)
								throws SQLException {
							Collection<ManagedDeviceDTO> result = new ArrayList<ManagedDeviceDTO>();
							// Because of the inner join, a managed object whose device id has no
							// OSS_DEVICE row yields no entry here.
							while (managedDevices.next()) {
								ManagedDeviceDTO managedDevice = new ManagedDeviceDTO();
								DeviceDTO nmsDevice = new DeviceDTO();
								nmsDevice.setDeviceId(managedDevices
										.getLong("DEVICE_ID"));
								nmsDevice
										.setAddress(managedDevices.getString("DEVICE_ADDRESS"));
								nmsDevice
										.setName(managedDevices.getString("DEVICE_NAME"));
								// Only the group id is set on the new GroupDTO, and a NULL
								// GROUP_FK becomes 0 through JDBC getLong.
								nmsDevice.setGroup(new GroupDTO());
								nmsDevice.getGroup().setGroupId(managedDevices.getLong("GROUP_FK"));

								managedDevice.setNmsDevice(nmsDevice);
								managedDevice.setId(managedDevices
										.getLong("MO_ID"));
								managedDevice.setNmsDevice(nmsDevice);
								result.add(managedDevice);
								logger.debug("processed managed device with mo_id"
										+ managedDevice.getId());
							}
							return result;
						}
					});
			logger.debug("managed devices count=" + result.size()
					+ " loaded from CoreDB");
		} catch (SQLException e) {
			logger.fatal("Cannot get managed devices " + e.getMessage());
			// The exception is rethrown unchecked, so no partial device list is ever returned.
			throw new RuntimeException(e);
		}
		return result;
	}
}
