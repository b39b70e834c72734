/*
 * The same catch-and-report behaviour as VxMPv1 for SNMPv2c, delegating to VxMPv1.reportMalformed
 * so both models log and notify alike.
 */
package com.brireria.commons.snmp.messageProcessingModels;

import java.io.IOException;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.MutablePDU;
import org.snmp4j.TransportStateReference;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MutableStateReference;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * SNMPv2c message processing that hands a message it cannot decode to its listener (see VxMPv1).
 */
public class VxMPv2c extends MPv2c {

	/**
	 * Receives every message that cannot be decoded; it must not be null, since reportMalformed
	 * calls it without a check.
	 */
	private final MalformedNotificationListener listener;

	public VxMPv2c(MalformedNotificationListener listener) {
		this.listener = listener;
	}

	@Override
	public int prepareDataElements(MessageDispatcher messageDispatcher, Address transportAddress,
			BERInputStream wholeMsg, TransportStateReference tmStateReference, Integer32 messageProcessingModel,
			Integer32 securityModel, OctetString securityName, Integer32 securityLevel, MutablePDU pdu,
			PduHandle sendPduHandle, Integer32 maxSizeResponseScopedPDU, StatusInformation statusInformation,
			MutableStateReference mutableStateReference) throws IOException {
		// RuntimeException is caught as well as IOException, so a decoder error reaches the
		// listener as a malformed message rather than reaching the dispatcher as an exception.
		try {
			return super.prepareDataElements(messageDispatcher, transportAddress, wholeMsg, tmStateReference,
					messageProcessingModel, securityModel, securityName, securityLevel, pdu, sendPduHandle,
					maxSizeResponseScopedPDU, statusInformation, mutableStateReference);
		} catch (IOException | RuntimeException e) {
			// getID() here gives the v2c model number, so the log line tells these reports apart
			// from v1 ones.
			return VxMPv1.reportMalformed(listener, e, getID(), messageDispatcher, transportAddress, tmStateReference,
					securityModel, securityName, securityLevel, pdu, maxSizeResponseScopedPDU);
		}
	}
}
