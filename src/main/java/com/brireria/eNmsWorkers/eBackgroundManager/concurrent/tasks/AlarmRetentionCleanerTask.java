/*
 * Deletes old alarms through AlarmService in three passes, each with its own age limit. The passes
 * cover inactive alarms, active alarms whose listenerType matches the internal listener, and a
 * third active set, logged as external, that differs from the second only in the operator code on
 * the listenerType condition. Each pass computes a cutoff by subtracting its day count from the
 * current time, then builds a fresh filter on date, status and listenerType. Deletion goes through
 * the service, not executeQueries, so initParameters binds nothing.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.utils.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmRetentionCleanerTask extends AbstractRetentionCleanerTask {

	private Integer inactiveRetentionDays;
	private Integer internalActiveRetentionDays;
	private Integer externalActiveRetentionDays;
	/**
	 * Holds the cutoff of the most recent pass and is overwritten by each of the three passes.
	 */
	private Date retentionBorder;

	public AlarmRetentionCleanerTask(Long period) {
		super(period);
	}

	@Override
	protected Connection getConnection() {
		return DBManager.getCoreConnection();
	}

	@Override
	protected void initParameters(String query, PreparedStatement statement) throws SQLException {

	}

	@Override
	protected void execute() {
		try {
			logger.info("Alarm retention cleaner task started.");

			// A non-null retentionDays (30 by default) overrides all three specific limits. The
			// per-category setters therefore only take effect when retentionDays has been set to
			// null.
			if (retentionDays != null) {
				inactiveRetentionDays = retentionDays;
				internalActiveRetentionDays = retentionDays;
				externalActiveRetentionDays = retentionDays;
			}

			// Example: with a limit of 30, a run at noon gives a cutoff of noon 30 calendar days
			// earlier.
			Calendar alarmCal = Calendar.getInstance();
			alarmCal.add(Calendar.DATE, -inactiveRetentionDays);
			retentionBorder = alarmCal.getTime();
			FilterSettingsDTO filterSettings = new FilterSettingsDTO();
			filterSettings.setFilterConditions(new ArrayList<>());
			// The numeric codes are passed to the filter exactly as written. Only the listenerType
			// code separates the second pass from the third.
			filterSettings.getFilterConditions().add(new BaseFilterConditionDTO("date", 1, retentionBorder));
			filterSettings.getFilterConditions().add(new BaseFilterConditionDTO("status", 4, 2));
			logger.debug(String.format("Removing inactive alarms older than %s", retentionBorder));
			((AlarmService)serviceManager.get(AlarmService.class)).deleteAlarmList(null, filterSettings);
			
			alarmCal = Calendar.getInstance();
			alarmCal.add(Calendar.DATE, -internalActiveRetentionDays);
			retentionBorder = alarmCal.getTime();
			filterSettings = new FilterSettingsDTO();
			filterSettings.setFilterConditions(new ArrayList<>());
			filterSettings.getFilterConditions().add(new BaseFilterConditionDTO("date", 1, retentionBorder));
			filterSettings.getFilterConditions().add(new BaseFilterConditionDTO("status", 5, 2));
			filterSettings.getFilterConditions()
					.add(new BaseFilterConditionDTO("listenerType", 4, Constants.INTERNAL_LISTENER));
			logger.debug(String.format("Removing active internal alarms older than %s", retentionBorder));
			((AlarmService)serviceManager.get(AlarmService.class)).deleteAlarmList(null, filterSettings);
			
			alarmCal = Calendar.getInstance();
			alarmCal.add(Calendar.DATE, -externalActiveRetentionDays);
			retentionBorder = alarmCal.getTime();
			filterSettings = new FilterSettingsDTO();
			filterSettings.setFilterConditions(new ArrayList<>());
			filterSettings.getFilterConditions().add(new BaseFilterConditionDTO("date", 1, retentionBorder));
			filterSettings.getFilterConditions().add(new BaseFilterConditionDTO("status", 5, 2));
			filterSettings.getFilterConditions()
					.add(new BaseFilterConditionDTO("listenerType", 5, Constants.INTERNAL_LISTENER));
			logger.debug(String.format("Removing active external alarms older than %s", retentionBorder));
			((AlarmService)serviceManager.get(AlarmService.class)).deleteAlarmList(null, filterSettings);

			logger.info("Alarm retention cleaner task finished normally.");
		} catch (Throwable t) {
			logger.error("Alarm retention cleaner task finished with an error.", t);
		}
	}

	public Integer getInactiveRetentionDays() {
		return inactiveRetentionDays;
	}

	public void setInactiveRetentionDays(Integer inactiveRetentionDays) {
		this.inactiveRetentionDays = inactiveRetentionDays;
	}

	public Integer getInternalActiveRetentionDays() {
		return internalActiveRetentionDays;
	}

	public void setInternalActiveRetentionDays(Integer internalActiveRetentionDays) {
		this.internalActiveRetentionDays = internalActiveRetentionDays;
	}

	public Integer getExternalActiveRetentionDays() {
		return externalActiveRetentionDays;
	}

	public void setExternalActiveRetentionDays(Integer externalActiveRetentionDays) {
		this.externalActiveRetentionDays = externalActiveRetentionDays;
	}
}
