/*
 * The remote contract for a service desk reached through a communication module; every call takes
 * a module profile first and may fail with CommunicationServiceException. The lookup calls return
 * the category, urgency, priority, status and resolution lists, while createTicket and
 * resolveTicket take ids. registerTicket and unregisterTicket manage the callback for one ticket's
 * resolution.
 */
package com.brireria.commons.communication.serviceDesk.service;

import com.brireria.commons.communication.dto.CommunicationModuleProfileDTO;
import com.brireria.commons.communication.exceptions.CommunicationServiceException;
import com.brireria.commons.communication.serviceDesk.dto.CategoryDTO;
import com.brireria.commons.communication.serviceDesk.dto.PriorityDTO;
import com.brireria.commons.communication.serviceDesk.dto.ResolutionDTO;
import com.brireria.commons.communication.serviceDesk.dto.StatusDTO;
import com.brireria.commons.communication.serviceDesk.dto.TicketDTO;
import com.brireria.commons.communication.serviceDesk.dto.UrgencyDTO;

import java.util.List;

/**
 * The service desk the administration console offers over its communication module: tickets in
 * the trouble-ticket system, and their resolution reported back to a handler. A null profile
 * means the module's default profile.
 */
public interface ServiceDeskCommunicationService {

	/**
	 * Calls the handler back, with the parameters, once the ticket is resolved.
	 */
	void registerTicket(CommunicationModuleProfileDTO profile, long ticketId, TicketResolutionHandler handler,
			Object parameters) throws CommunicationServiceException;

	/**
	 * Returns the new ticket's id as a primitive long; urgencyId and priorityId are boxed, so the
	 * type admits null for either.
	 */
	long createTicket(CommunicationModuleProfileDTO profile, String subject, String description,
			String assignedSystem, Long urgencyId, Long priorityId, String message, String messageContent,
			String assignedLoginString, String assignedAccountUserName) throws CommunicationServiceException;

	/**
	 * Looks a status up by its name; the boxed return type admits null.
	 */
	Long getStatusId(CommunicationModuleProfileDTO profile, String statusName) throws CommunicationServiceException;

	long getTicketResolution(CommunicationModuleProfileDTO profile, long ticketId)
			throws CommunicationServiceException;

	/**
	 * Takes primitive status and resolution ids, so no null can be passed; save is a flag handed
	 * on to the implementation.
	 */
	void resolveTicket(CommunicationModuleProfileDTO profile, long ticketId, long statusId, long resolutionId,
			boolean save) throws CommunicationServiceException;

	long getTicketStatus(CommunicationModuleProfileDTO profile, long ticketId) throws CommunicationServiceException;

	/**
	 * The counterpart of registerTicket, keyed by the same ticket id.
	 */
	void unregisterTicket(CommunicationModuleProfileDTO profile, long ticketId) throws CommunicationServiceException;

	List<CategoryDTO> getCategories(CommunicationModuleProfileDTO profile, long rootId)
			throws CommunicationServiceException;

	List<UrgencyDTO> getUrgencies(CommunicationModuleProfileDTO profile) throws CommunicationServiceException;

	List<PriorityDTO> getPriorities(CommunicationModuleProfileDTO profile) throws CommunicationServiceException;

	List<StatusDTO> getStatuses(CommunicationModuleProfileDTO profile) throws CommunicationServiceException;

	List<ResolutionDTO> getResolutions(CommunicationModuleProfileDTO profile) throws CommunicationServiceException;

	/**
	 * Returns one ticket as a TicketDTO.
	 */
	TicketDTO getTicket(CommunicationModuleProfileDTO profile, long ticketId) throws CommunicationServiceException;
}
