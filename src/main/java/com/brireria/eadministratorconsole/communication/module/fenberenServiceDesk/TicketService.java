/*
 * Declares the remote ticket service operations: createTicket overloads taking growing amounts of
 * assignment detail, lookups of tickets, statuses and resolutions, catalogue lists, resolution
 * handler registration, and shutdown.
 */
package com.brireria.eadministratorconsole.communication.module.fenberenServiceDesk;

import com.brireria.commons.communication.serviceDesk.service.AcLogin;
import com.brireria.commons.communication.serviceDesk.service.TicketResolutionHandler;
import com.brireria.www.schema.troubleticket.Attachment;
import com.brireria.www.schema.troubleticket.Category;
import com.brireria.www.schema.troubleticket.Priority;
import com.brireria.www.schema.troubleticket.Resolution;
import com.brireria.www.schema.troubleticket.Status;
import com.brireria.www.schema.troubleticket.Ticket;
import com.brireria.www.schema.troubleticket.Urgency;

import java.util.List;

public interface TicketService {

    /**
     * Interface fields are implicitly static and final, so this is a fixed name for the service
     * shared by every implementation.
     */
    public static final String hessianServiceIdentifier = "FenberenTroubleTicketing";
    
    long createTicket(String subject, String description);

    long createTicket(String subject, String description, String assignedSystem);

    long createTicket(String subject, String description, String assignedSystem, String assignedAccount);

    long createTicket(String subject, String description, String assignedSystem, String message, String messageContent);

    long createTicketWithAssignedUser(String subject, String description, AcLogin assignedLogin);
    
    long createTicketWithAssignedUser(String subject, String description, String assignedSystem, AcLogin assignedLogin);
    
    long createTicketWithAssignedUser(String subject, String description, String assignedSystem, AcLogin assignedLogin, String assignedAccount);

    /**
     * The only overload taking urgency and priority ids, as nullable Longs, with the assigned
     * login as a plain string; its argument order matches the provider's createTicket.
     */
    long createTicket(String subject, String description, String assignedSystem, Long urgencyId, Long priorityId, String message, String messageContent, String assignedLogin, String assignedAccount);

    Ticket getTicket(long ticketId);

    /**
     * Returns a boxed Long, so a name lookup can yield null, unlike the primitive results of
     * getTicketStatus and getTicketResolution.
     */
    Long getStatusId(String statusName);

    Long getResolutionId(String resolutionName);

    List<Attachment> getAttachments(Long ticketId);

    long getTicketResolution(long ticketId);

    long getTicketStatus(long ticketId);

    boolean isTicketResolutionFixed(long ticketId);

    boolean isTicketStatusResolved(long ticketId);

    /**
     * unregisterTicket takes only the ticket id, while unregisterTicketHandler also names the
     * handler to remove for that ticket.
     */
    void registerTicket(long ticketId, TicketResolutionHandler handler, Object params);

    void unregisterTicket(long ticketId);
	
	void unregisterTicketHandler(long ticketId, TicketResolutionHandler handler);

    void shutdown();

    List<Category> getCategories(long rootId);

    List<Urgency> getUrgencies();

    List<Priority> getPriorities();

    List<Status> getStatuses();

    List<Resolution> getResolutions();

    void resolveTicket(long ticketId, long statusId, long resolutionId, boolean save);
}
