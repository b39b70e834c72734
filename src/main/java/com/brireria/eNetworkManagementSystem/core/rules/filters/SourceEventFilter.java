/*
 * Matches events by device name against a set chosen when the filter is built. The name comes from
 * the parent device when the event has one.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.util.Collection;

/**
 * Passes events from the selected devices, by name.
 */
public class SourceEventFilter extends EventFilter {

	private final Collection<String> selectedDevices;

	public SourceEventFilter(String ruleLogHeader, Collection<String> selectedDevices) {
		super(ruleLogHeader);
		this.selectedDevices = selectedDevices;
	}

	public Collection<String> getSelectedDevices() {
		return selectedDevices;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// EventProducer sets a parent device only for a nonzero device id, so other events fall
		// back to their own device name.
		String name = event.getParentDevice() != null ? event.getParentDevice().getName() : event.getDeviceName();
		// A null selection passes nothing.
		return selectedDevices != null && selectedDevices.contains(name);
	}
}
