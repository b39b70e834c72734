/*
 * Matches an event's OID against a fixed list of wanted OIDs. The list is normalised once in the
 * constructor and the event's OID on every check, so ".1.3.6" and "1.3.6" compare equal. Entries
 * ending in "*" act as prefixes.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Passes events whose OID is one of the given OIDs; an OID ending in "*" passes every OID it
 * begins. A leading dot does not matter.
 */
public class OidEventFilter extends EventFilter {

	private final Collection<String> oids = new ArrayList<String>();

	public OidEventFilter(String ruleLogHeader, Collection<String> oids) {
		super(ruleLogHeader);
		for (String oid : oids) {
			// Each entry is trimmed and loses one leading dot here, so the per-event loop only has
			// to normalise the event's side.
			this.oids.add(withoutLeadingDot(oid.trim()));
		}
	}

	public OidEventFilter(String ruleLogHeader, String oid) {
		this(ruleLogHeader, Collections.singletonList(oid));
	}

	private static String withoutLeadingDot(String oid) {
		return oid.startsWith(".") ? oid.substring(1) : oid;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// An event without an OID never passes, even against a bare "*".
		if (event.getOid() == null) {
			return false;
		}
		String oid = withoutLeadingDot(event.getOid());
		for (String wanted : oids) {
			// Example: "1.3.6.1.4*" loses its star and passes "1.3.6.1.4.1.9". Without a star,
			// only an exact match passes. The first hit ends the loop.
			if (wanted.endsWith("*") ? oid.startsWith(wanted.substring(0, wanted.length() - 1)) : oid.equals(wanted)) {
				return true;
			}
		}
		return false;
	}
}
