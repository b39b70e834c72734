/*
 * Provides the shared machinery for software-inventory sensors, while subclasses read the device's
 * current entries over SNMP. This class loads the entries stored for a sensor, writes the
 * differences back to OSS_INSTALLED_SOFTWARE in one batch and raises one internal event per
 * difference. The added, changed and removed collections are taken as given; nothing here compares
 * old and new entries. initDBManager hands DBManager this sensor's core reference when DBManager
 * has none.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InstalledSoftwareEntryDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.ResultSetParser;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;
import com.brireria.eNetworkManagementSystem.utils.Constants;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base of the sensors that keep a device's installed software (OSS_INSTALLED_SOFTWARE of the core
 * database) in step with what the device reports, and send an event for each change.
 */
public abstract class InstalledSoftwareSensor extends EventProducer implements SensorProbingModule,
		CoreReferenceRequired, SelfDescribing {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(InstalledSoftwareSensor.class);
	private static final String SOFTWARE_CHANGED_OID = ".1.3.6.1.4.1.21340.1.2.1.3.2.2.0.9";
	/**
	 * Indexed by generateEvent's change argument: 0 found, 1 changed, 2 removed.
	 */
	private static final String[] CHANGES = { "found", "changed", "removed" };

	/**
	 * Set through setCoreReference; initDBManager passes it on to DBManager.
	 */
	private ICoreModule coreReference;

	/**
	 * The sensor's type name.
	 */
	public String getName() {
		// Uses the runtime class, so each subclass reports its own simple name.
		return getClass().getSimpleName();
	}

	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	public ICoreModule getCoreReference() {
		return coreReference;
	}

	/**
	 * Gives DBManager this sensor's core reference unless it has one.
	 */
	protected void initDBManager() {
		// The first reference given wins; later sensors leave it as it is.
		if (DBManager.getCoreReference() == null) {
			DBManager.setCoreReference(coreReference);
		}
	}

	/**
	 * SNMP, matching the SNMP credential data that getInstalledSoftwareEntries receives.
	 */
	public CredentialType getCredentialType() {
		return CredentialType.SNMP;
	}

	/**
	 * The entries the device reports now.
	 */
	protected abstract Collection<InstalledSoftwareEntryDTO> getInstalledSoftwareEntries(String target,
			SNMPCredentialData credentialData);

	/**
	 * Sets the entry's version from its name.
	 */
	protected abstract void processEntryVersion(InstalledSoftwareEntryDTO entry);

	@SuppressWarnings("unchecked")
	protected Collection<InstalledSoftwareEntryDTO> getSoftwareEntriesFromDB(Long sensorId) {
		// Returns one row per entry stored for the sensor; the column order is what the parser
		// below reads by index.
		DBTask task = new DBTaskImpl("SELECT ENTRY_ID, DEVICE_FK, SENSOR_FK, SOFTWARE_NAME, SOFTWARE_TYPE, SOFTWARE_VERSION"
				+ " FROM OSS_INSTALLED_SOFTWARE WHERE SENSOR_FK = ?", new Object[] { sensorId },
				new String[] { Long.class.getName() });
		try {
			return (Collection<InstalledSoftwareEntryDTO>) DBManager.executeOnCore(task, 10, new ResultSetParser() {
				public Object parse(ResultSet rs) throws SQLException {
					Collection<InstalledSoftwareEntryDTO> entries = new ArrayList<InstalledSoftwareEntryDTO>();
					while (rs.next()) {
						InstalledSoftwareEntryDTO entry = new InstalledSoftwareEntryDTO();
						// getLong returns 0 for a SQL NULL column, so a missing key reads as 0.
						entry.setEntryId(rs.getLong(1));
						entry.setDeviceId(rs.getLong(2));
						entry.setSensorId(rs.getLong(3));
						entry.setSoftwareName(rs.getString(4));
						entry.setSoftwareType(rs.getString(5));
						entry.setVersion(rs.getString(6));
						entries.add(entry);
					}
					return entries;
				}
			});
		} catch (SQLException e) {
			// SQL failures are rethrown unchecked, with the cause kept.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inserts the added entries, updates the versions of the changed ones and deletes the removed
	 * ones, in one batch.
	 */
	protected void saveChangesToDatabase(Collection<InstalledSoftwareEntryDTO> added,
			Collection<InstalledSoftwareEntryDTO> changed, Collection<InstalledSoftwareEntryDTO> removed,
			DeviceDTO device) {
		List<DBTask> tasks = new ArrayList<DBTask>();
		// Types listed in the same order as the insert's five values.
		String[] insertTypes = { Long.class.getName(), Long.class.getName(), String.class.getName(),
				String.class.getName(), String.class.getName() };
		for (InstalledSoftwareEntryDTO entry : nonNull(added)) {
			// ENTRY_ID is left out of the insert. Changed and removed entries are matched by
			// ENTRY_ID, so they must be entries read from the database.
			tasks.add(new DBTaskImpl("INSERT INTO OSS_INSTALLED_SOFTWARE (DEVICE_FK, SENSOR_FK, SOFTWARE_NAME,"
					+ " SOFTWARE_TYPE, SOFTWARE_VERSION) VALUES (?, ?, ?, ?, ?)", new Object[] { entry.getDeviceId(),
					entry.getSensorId(), entry.getSoftwareName(), entry.getSoftwareType(), entry.getVersion() },
					insertTypes));
		}
		for (InstalledSoftwareEntryDTO entry : nonNull(changed)) {
			// Only the version is updated; name and type stay as stored.
			tasks.add(new DBTaskImpl("UPDATE OSS_INSTALLED_SOFTWARE SET SOFTWARE_VERSION = ? WHERE ENTRY_ID = ?",
					new Object[] { entry.getVersion(), entry.getEntryId() },
					new String[] { String.class.getName(), Long.class.getName() }));
		}
		for (InstalledSoftwareEntryDTO entry : nonNull(removed)) {
			tasks.add(new DBTaskImpl("DELETE FROM OSS_INSTALLED_SOFTWARE WHERE ENTRY_ID = ?",
					new Object[] { entry.getEntryId() }, new String[] { Long.class.getName() }));
		}
		// No call is made when all three collections are empty or null.
		if (!tasks.isEmpty()) {
			try {
				DBManager.executeCoreTaskListInBatchMode(tasks);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Collection<InstalledSoftwareEntryDTO> nonNull(Collection<InstalledSoftwareEntryDTO> entries) {
		// Null is treated as no entries.
		return entries != null ? entries : new ArrayList<InstalledSoftwareEntryDTO>();
	}

	/**
	 * Sends an event for the entry found (change 0), changed (1) or removed (2) on the sensor's
	 * device.
	 */
	protected void generateEvent(InstalledSoftwareEntryDTO newEntry, InstalledSoftwareEntryDTO oldEntry,
			SensorDTO sensor, int severity, int change) {
		// For a removal the new entry is null, so the stored entry names the software.
		InstalledSoftwareEntryDTO entry = newEntry != null ? newEntry : oldEntry;
		DeviceDTO device = sensor.getSensorDevice();
		// Example: software "snmpd" with change 1 on device "core1" gives "snmpd changed on
		// core1". The change must be 0, 1 or 2.
		String description = String.format("%s %s on %s", entry.getSoftwareName(), CHANGES[change], device.getName());
		// The event's source is the sensor's device and its listener type is internal. Its owner
		// is the sensor's parent managed object when there is one, and its info starts empty. The
		// device id decides in initializeEvent whether a parent device is attached.
		EventDTO event = initializeEvent(new EventDTO(), device.getAddress(), device.getName(), description, severity,
				new AdditionalInfoDTO(), device.getDeviceId(), sensor.getParentMo() != null ? sensor.getParentMo().getId()
						: null, SOFTWARE_CHANGED_OID, Constants.INTERNAL_LISTENER, device.getGroup());
		// If no buffer is set or the dispatcher refuses the event, the event is only logged and is
		// not sent again.
		if (!addToBuffer(event)) {
			logger.warn("Event not sent: " + description);
		}
	}
}
