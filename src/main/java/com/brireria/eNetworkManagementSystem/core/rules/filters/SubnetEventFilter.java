/*
 * Parses the event's source address and each configured subnet with InetAddress, then compares the
 * leading prefix bits. An entry without "/" uses the full address length, so it must equal the
 * address exactly. Entries only meet addresses of the same length, so IPv4 and IPv6 never mix. Any
 * exception ends the whole check with a logged warning and a false result.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.net.InetAddress;
import java.util.Collection;

/**
 * Passes events from an address in one of the given subnets ("10.1.0.0/16"; an address alone is
 * itself).
 */
public class SubnetEventFilter extends EventFilter {

	private final Collection<String> subnets;

	public SubnetEventFilter(String ruleLogHeader, Collection<String> subnets) {
		super(ruleLogHeader);
		this.subnets = subnets;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		if (event.getSourceIP() == null) {
			return false;
		}
		try {
			// getByName looks up a host name when the text is not a literal address.
			byte[] address = InetAddress.getByName(event.getSourceIP()).getAddress();
			for (String subnet : subnets) {
				String[] parts = subnet.trim().split("/");
				byte[] network = InetAddress.getByName(parts[0]).getAddress();
				int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : network.length * 8;
				if (network.length == address.length && inSubnet(address, network, bits)) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.warn(ruleLogHeader + "Cannot match " + event.getSourceIP() + " against " + subnets + ": " + e);
		}
		return false;
	}

	private static boolean inSubnet(byte[] address, byte[] network, int bits) {
		for (int i = 0; i < bits; i++) {
			// Bit i sits in byte i / 8 under mask 0x80 >> (i % 8). For example, bit 9 is byte 1
			// with mask 0x40.
			int mask = 0x80 >> (i % 8);
			if ((address[i / 8] & mask) != (network[i / 8] & mask)) {
				return false;
			}
		}
		return true;
	}
}
