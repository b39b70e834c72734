/*
 * Loads every OSS_MANAGED_OBJECT row whose DTYPE is the string "12" into IPInterfaceDTO objects,
 * then attaches IP addresses to each one. The first query builds the interface list. The second
 * query runs once per interface, keyed by its MO_ID, and fills that interface's address set. Both
 * queries go through DBManager.executeOnCore, and an anonymous ResultSetParser turns the rows into
 * DTOs. A SQLException from either step is logged and rethrown unchecked, so callers receive
 * either a complete list or an exception.
 */
package com.brireria.eNmsWorkers.eEventGenerator;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceAddressDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

@RawSqlSupport
public class IPInterfaceProvider {

	protected Logger logger = Logger.getLogger(getClass());

	public Collection<IPInterfaceDTO> getAllInterfaces() {
		logger.debug("Getting interfaces");
		Collection<IPInterfaceDTO> result = new ArrayList<IPInterfaceDTO>();
		final String getIpInterfaces = "SELECT OSS_MANAGED_OBJECT.MO_ID, "
				+ "OSS_MANAGED_OBJECT.IP_IF_IPDEVICE_FK, "
				+ "OSS_MANAGED_OBJECT.IP_IF_PHYSICAL_ADDRESS, "
				+ "OSS_MANAGED_OBJECT.IP_IF_INTERFACE_INDEX, "
				+ "OSS_MANAGED_OBJECT.IP_IF_STATUS, "
				+ "OSS_MANAGED_OBJECT.IP_IF_ALARM_SEVERITY, "
				+ "OSS_MANAGED_OBJECT.IP_IF_MONITORING, "
				+ "OSS_MANAGED_OBJECT.IF_TYPE, "
				+ "OSS_MANAGED_OBJECT.IF_ASSET_INFO, "
				+ "OSS_MANAGED_OBJECT.IF_DESC, "
				+ "OSS_MANAGED_OBJECT.IF_IN_SPEED, "
				+ "OSS_MANAGED_OBJECT.IF_OUT_SPEED, "
				+ " OSS_MANAGED_OBJECT.PARENTID FROM OSS_MANAGED_OBJECT WHERE DTYPE = ?";
		try {
			// The single "?" in the query is bound to this one string parameter, and the type-name
			// array must line up with the parameters slot by slot.
			Object[] getIpInterfacesParams = new Object[] { "12" };
			String[] getIpInterfacesTypes = new String[] { String.class
					.getName() };
			DBTask getIpInterfacesTask = new DBTaskImpl(getIpInterfaces,
					getIpInterfacesParams, getIpInterfacesTypes);
			// The empty list created above is replaced by the collection the parser builds, so no
			// rows gives an empty list rather than null.
			result = (Collection<IPInterfaceDTO>) DBManager.executeOnCore(
					getIpInterfacesTask, 10,
					new ResultSetParser() {
						public Object parse(ResultSet ipInterfaces)
								throws SQLException {
							Collection<IPInterfaceDTO> result = new ArrayList<IPInterfaceDTO>();
							while (ipInterfaces.next()) {
								IPInterfaceDTO interfaceDto = new IPInterfaceDTO();
								interfaceDto.setId(ipInterfaces
										.getLong("MO_ID"));
								// JDBC getLong, getInt and getBoolean return 0 or false for SQL
								// NULL, so a missing index, severity, monitoring flag or PARENTID
								// reaches the DTO as 0 or false rather than null.
								interfaceDto.setIndex(ipInterfaces
										.getLong("IP_IF_INTERFACE_INDEX"));
								interfaceDto
										.setMonitoring(ipInterfaces
												.getBoolean("IP_IF_MONITORING"));
								interfaceDto.setAlarmSeverity(ipInterfaces
										.getInt("IP_IF_ALARM_SEVERITY"));
								interfaceDto.setInterfaceDesc(ipInterfaces.getString("IF_DESC"));
								interfaceDto.setType(ipInterfaces.getString("IF_TYPE"));
								interfaceDto.setAssetInfo(ipInterfaces.getString("IF_ASSET_INFO"));
								interfaceDto.setInSpeed(ipInterfaces.getString("IF_IN_SPEED"));
								interfaceDto.setOutSpeed(ipInterfaces.getString("IF_OUT_SPEED"));
								interfaceDto.setParentId(ipInterfaces.getLong("PARENTID"));
								result.add(interfaceDto);
								logger.debug("processed interface with mo_id"
										+ interfaceDto.getId());
							}
							return result;
						}
					});

			if (result != null) {
				final String getAdressesOfIpInterface = "SELECT ADDRESS_ID, "
						+ "IP_IF_IP_ADDRESS, " + "IP_IF_IP_MASK "
						+ "FROM OSS_IP_INTERFACE_ADDRESS WHERE " + "IP_IF_INTERFACE_FK = ?";
				// One parameter array is shared by every per-interface task, and its only slot is
				// overwritten with the current interface id before each task is built.
				Object[] getAddressesParams = new Object[1];
				String[] getAddressesTypes = new String[] { Long.class
						.getName() };
				// This issues one address query per interface, so 50 interfaces cost 51 database
				// round trips in total.
				for (IPInterfaceDTO iface : result) {
					getAddressesParams[0] = iface.getId();
					DBTask getAddressesTask = new DBTaskImpl(
							getAdressesOfIpInterface, getAddressesParams,
							getAddressesTypes);
					Set<IPInterfaceAddressDTO> addresses = (Set<IPInterfaceAddressDTO>) DBManager
							.executeOnCore(getAddressesTask,
									10,
									new ResultSetParser() {
										public Object parse(
												ResultSet addressesResultSet)
												throws SQLException {
											// Addresses are collected in a HashSet, so their row
											// order is not kept in the DTO.
											Set<IPInterfaceAddressDTO> result = new HashSet<IPInterfaceAddressDTO>();
											while (addressesResultSet.next()) {
												IPInterfaceAddressDTO address = new IPInterfaceAddressDTO();
												address.setId(addressesResultSet.getLong("ADDRESS_ID"));
												address.setIpAddress(addressesResultSet.getString("IP_IF_IP_ADDRESS"));
												address.setIpMask(addressesResultSet.getString("IP_IF_IP_MASK"));
												result.add(address);
											}
											return result;
										}
									});
					// Each interface receives its own set, which is empty when it has no rows in
					// OSS_IP_INTERFACE_ADDRESS.
					iface.setIpAddresses(addresses);
				}
			}
			logger.debug("interfaces count=" + result.size()
					+ " loaded from CoreDB");
		} catch (SQLException e) {
			logger.fatal("Cannot get device interfaces" + e.getMessage());
			// Wrapping in RuntimeException lets callers skip declaring SQLException, and any
			// interfaces already loaded are discarded.
			throw new RuntimeException(e);
		}
		return result;
	}
}
