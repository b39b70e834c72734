package com.brireria.commons.snmp.messageProcessingModels;

import org.snmp4j.CommandResponderEvent;

/**
 * Listener that processes malformed notification.
 * 
 */
public interface MalformedNotificationListener {
	/**
	 * Callback that processes a malformed notification.
	 * 
	 * @param event
	 *            The received PDU.
	 */
	public void processInvalidPdu(CommandResponderEvent event);
}
