/*
 * An SNMPv1 message processing model that catches any IOException or RuntimeException from the
 * library's decoding and reports it instead. The shared static reportMalformed logs the failure
 * and builds a CommandResponderEvent from what the dispatcher passed in. It hands that event to
 * the MalformedNotificationListener and returns the library's parse-error code. VxMPv2c reuses the
 * same method.
 */
package com.brireria.commons.snmp.messageProcessingModels;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MutablePDU;
import org.snmp4j.TransportStateReference;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MutableStateReference;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * SNMPv1 message processing that hands a message it cannot decode to its listener, with the part
 * of the PDU that was decoded (a null PDU when none was), instead of dropping it.
 */
public class VxMPv1 extends MPv1 {

	private static final Logger logger = Logger.getLogger(VxMPv1.class);

	private final MalformedNotificationListener listener;

	public VxMPv1(MalformedNotificationListener listener) {
		this.listener = listener;
	}

	@Override
	public int prepareDataElements(MessageDispatcher messageDispatcher, Address transportAddress,
			BERInputStream wholeMsg, TransportStateReference tmStateReference, Integer32 messageProcessingModel,
			Integer32 securityModel, OctetString securityName, Integer32 securityLevel, MutablePDU pdu,
			PduHandle sendPduHandle, Integer32 maxSizeResponseScopedPDU, StatusInformation statusInformation,
			MutableStateReference mutableStateReference) throws IOException {
		try {
			return super.prepareDataElements(messageDispatcher, transportAddress, wholeMsg, tmStateReference,
					messageProcessingModel, securityModel, securityName, securityLevel, pdu, sendPduHandle,
					maxSizeResponseScopedPDU, statusInformation, mutableStateReference);
		} catch (IOException | RuntimeException e) {
			// getID() gives this model's number, so the report records which version failed.
			return reportMalformed(listener, e, getID(), messageDispatcher, transportAddress, tmStateReference,
					securityModel, securityName, securityLevel, pdu, maxSizeResponseScopedPDU);
		}
	}

	/**
	 * Package-visible and static so the v2c model can share it; it needs a non-null listener and
	 * non-null security and size holders, whose values it reads without checks.
	 */
	static int reportMalformed(MalformedNotificationListener listener, Exception e, int messageProcessingModel,
			MessageDispatcher messageDispatcher, Address transportAddress, TransportStateReference tmStateReference,
			Integer32 securityModel, OctetString securityName, Integer32 securityLevel, MutablePDU pdu,
			Integer32 maxSizeResponseScopedPDU) {
		logger.warn(String.format("Malformed message (message processing model %d) from %s: %s",
				messageProcessingModel, transportAddress, e));
		// The event holds whatever super had filled into securityModel, securityName,
		// securityLevel and pdu before failing, so these are partial and may still be default
		// values.
		listener.processInvalidPdu(new CommandResponderEvent(messageDispatcher,
				tmStateReference == null ? null : tmStateReference.getTransport(), transportAddress,
				messageProcessingModel, securityModel.getValue(), securityName.getValue(), securityLevel.getValue(),
				null, pdu.getPdu(), maxSizeResponseScopedPDU.getValue(), null));
		// Returned rather than thrown, so no exception leaves prepareDataElements for a malformed
		// message.
		return SnmpConstants.SNMP_MP_PARSE_ERROR;
	}
}
