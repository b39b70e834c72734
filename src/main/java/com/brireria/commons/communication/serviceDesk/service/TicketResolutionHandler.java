/*
 * A callback contract, called with a ticket id and the data given when the ticket was registered.
 */
package com.brireria.commons.communication.serviceDesk.service;

/**
 * What is called back when a registered ticket is resolved.
 */
public interface TicketResolutionHandler {

	void handleTicketResolved(Long ticketId, Object data);
}
