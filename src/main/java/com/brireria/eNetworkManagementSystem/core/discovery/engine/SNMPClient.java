/*
 * Reads the target, community and version it is given and hands them to the commons SNMP client.
 * Replies are then normalised: answer turns the three error markers into null, and address
 * collapses "//" in a target. The only state is the commons client's timeout and retries, which
 * every read shares and which snmpSetValue copies. Writes skip the commons client and open their
 * own SNMP4J session per call, taking host, port and write community as explicit arguments.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.engine;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.TreeEvent;

/**
 * The SNMP client of the plug-ins and rules. Reads are handed on to commons.snmp.SNMPClient with
 * the credential's community and version; a target is "udp:host/port". A value the device does
 * not answer, or answers with noSuchObject, noSuchInstance or endOfMibView, is null. The timeout
 * is process-wide, as in commons.snmp.SNMPClient.
 */
public class SNMPClient {

	private static final Logger logger = Logger.getLogger(SNMPClient.class);

	/**
	 * In milliseconds; null keeps the current timeout.
	 */
	public static void setTimeout(Integer timeout) {
		if (timeout != null) {
			com.brireria.commons.snmp.SNMPClient.setTimeout(timeout);
		}
	}

	public static String getValue(String target, SNMPCredentialData cd, String oid) {
		// Only community and version come from the credential; the port is already part of target.
		return getValue(target, cd.snmpCommunity, oid, cd.snmpVersion);
	}

	public static String getValue(String target, String community, String oid, int version) {
		return answer(com.brireria.commons.snmp.SNMPClient.getValue(address(target), community, oid, version));
	}

	/**
	 * One GET of all the OIDs: the values in the OIDs' order, null for one the device lacks, or
	 * null when the device gives no answer. Callers pass null as the last argument; nothing reads
	 * it.
	 */
	public static String[] getValues(String target, SNMPCredentialData cd, String[] oids, Object unused) {
		// The result map is keyed by the OIDs exactly as passed, so each lookup below uses the
		// same strings.
		Map<?, ?> values = com.brireria.commons.snmp.SNMPClient.getValueList(address(target), cd.snmpCommunity, oids,
				cd.snmpVersion);
		if (values == null) {
			return null;
		}
		String[] result = new String[oids.length];
		for (int i = 0; i < oids.length; i++) {
			// An OID missing from the map gives null, the same as one the device answers with an
			// error marker.
			result[i] = answer((String) values.get(oids[i]));
		}
		return result;
	}

	/**
	 * The table of the given columns: row index → {column OID without index and leading dot →
	 * value}, or null when the device gives no answer. The flag changes nothing in how the table
	 * is read.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, String>> getTable(String target, SNMPCredentialData cd, String[] columns,
			String firstRowIndex, String lastRowIndex, boolean flag) {
		// Community and version come from cd; the port is part of target.
		return com.brireria.commons.snmp.SNMPClient.getTable(address(target), cd.snmpCommunity, columns, firstRowIndex,
				lastRowIndex, cd.snmpVersion);
	}

	/**
	 * The ATM plug-in's form; its flags change nothing in how the table is read.
	 */
	public static Map<String, Map<String, String>> getTable(String target, SNMPCredentialData cd, String[] columns,
			String firstRowIndex, String lastRowIndex, boolean flag, boolean secondFlag, boolean thirdFlag) {
		// Delegates with only the first flag.
		return getTable(target, cd, columns, firstRowIndex, lastRowIndex, flag);
	}

	/**
	 * Every OID under the root (full OID without leading dot → value); empty when the device gives
	 * no answer.
	 */
	public static Hashtable<String, String> getTree(String target, SNMPCredentialData cd, String rootOid) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			List<?> events = com.brireria.commons.snmp.SNMPClient.getSubtreeV2(address(target), cd.snmpCommunity,
					rootOid, cd.snmpVersion);
			for (Object each : events) {
				TreeEvent event = (TreeEvent) each;
				// Error events are logged and skipped. The result may therefore hold the part of
				// the subtree that was read before or after the error.
				if (event.isError()) {
					logger.warn("getTree " + target + " " + rootOid + ": " + event.getErrorMessage());
				} else if (event.getVariableBindings() != null) {
					for (VariableBinding binding : event.getVariableBindings()) {
						result.put(binding.getOid().toString(), binding.getVariable().toString());
					}
				}
			}
		} catch (IOException e) {
			// An I/O failure is logged, not thrown; the caller gets whatever was collected, often
			// an empty table.
			logger.warn("getTree " + target + " " + rootOid + ": " + e.getMessage());
		}
		return result;
	}

	/**
	 * Sets the OID to the value, as an octet string, with the write community; an error answer is
	 * logged.
	 */
	public static void snmpSetValue(String host, String writeCommunity, int port, int version, String oid,
			String value) throws IOException {
		// The read methods take the port inside a target string, but this method builds its own
		// address from host and port.
		CommunityTarget target = new CommunityTarget(GenericAddress.parse("udp:" + host + "/" + port),
				new OctetString(writeCommunity));
		target.setVersion(version);
		// Uses the same timeout and retry count as the reads, so setTimeout affects writes too.
		target.setTimeout(com.brireria.commons.snmp.SNMPClient.getTimeout());
		target.setRetries(com.brireria.commons.snmp.SNMPClient.getRetries());
		PDU pdu = new PDU();
		pdu.setType(PDU.SET);
		// The value is always sent as an octet string, whatever the type of the OID.
		pdu.add(new VariableBinding(new OID(oid), new OctetString(value)));
		// A new UDP transport for each call. listen must run before send, or the response cannot
		// be received; the finally block closes the socket even when send throws.
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			snmp.listen();
			ResponseEvent response = snmp.send(pdu, target);
			// A null response means no answer within the timeout and retries. Both this case and
			// an error status are only logged, so the method returns normally either way.
			if (response.getResponse() == null) {
				logger.warn("snmpSetValue " + host + " " + oid + ": no answer");
			} else if (response.getResponse().getErrorStatus() != PDU.noError) {
				logger.warn("snmpSetValue " + host + " " + oid + ": " + response.getResponse().getErrorStatusText());
			}
		} finally {
			snmp.close();
		}
	}

	/**
	 * Some callers write the target as "udp:host//port".
	 */
	private static String address(String target) {
		return target.replace("//", "/");
	}

	private static String answer(String value) {
		// The commons client returns these markers as text values; here they become null, which
		// SnmpCounter treats as no answer.
		if ("noSuchObject".equals(value) || "noSuchInstance".equals(value) || "endOfMibView".equals(value)) {
			return null;
		}
		return value;
	}
}
