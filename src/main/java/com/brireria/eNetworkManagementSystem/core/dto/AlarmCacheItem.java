/*
 * Cache entry that carries only the id of the changed alarm; its index and expiry come from
 * CacheItem.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * A cached change of an alarm.
 */
public class AlarmCacheItem extends CacheItem {

	private static final long serialVersionUID = 1L;

	private Long alarmId;

	public Long getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(Long alarmId) {
		this.alarmId = alarmId;
	}
}
