/*
 * Compiles a regular expression once and passes events whose info text contains a match anywhere.
 * It can first fill %oid% placeholders from the variable bindings of a reference event's
 * additional info.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.VariableBindingDTO;

import java.util.regex.Pattern;

/**
 * Passes events whose additional info text the regular expression finds a match in. Given the
 * additional info of another event, each %oid% in the expression stands for that info's value
 * under the OID, so that events can be matched on the values of the one at hand.
 */
public class VarBindsEventFilter extends EventFilter {

	private final Pattern pattern;

	public VarBindsEventFilter(String ruleLogHeader, String regex) {
		this(ruleLogHeader, regex, null);
	}

	public VarBindsEventFilter(String ruleLogHeader, String regex, AdditionalInfoDTO reference) {
		super(ruleLogHeader);
		if (reference != null) {
			for (VariableBindingDTO binding : reference.getVariableBindings()) {
				// Each value is quoted so that it matches literally. With binding 1.3.6.1.2 =
				// "a.b", the expression "x %1.3.6.1.2% y" becomes "x \Qa.b\E y". Placeholders with
				// no binding stay in the expression as literal text.
				regex = regex.replace("%" + binding.getOid() + "%", Pattern.quote(binding.getValue()));
			}
		}
		pattern = Pattern.compile(regex);
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// Uses find, not matches, so the pattern may match part of the text. An event without info
		// text never passes.
		return event.getInfoText() != null && pattern.matcher(event.getInfoText()).find();
	}
}
