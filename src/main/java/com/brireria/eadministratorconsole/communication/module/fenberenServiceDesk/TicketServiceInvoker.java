/*
 * Wraps a SOAP trouble-ticket web service behind TicketService and watches registered tickets
 * until they are resolved. initialize stores the endpoint and credentials. startInternals then
 * loads the status and resolution name-to-id maps from the service and starts a daemon watcher
 * thread; the lookup and "is resolved/fixed" methods give useful answers only after that. Every
 * remote call goes through executeInSession, which logs in lazily, caches the session id and
 * retries once with a fresh login when the service reports an expired session. registerTicket
 * stores handler/data pairs per ticket id in ticketMap, bounded through ticketQueue, and each
 * watcher sweep runs and drops the handlers of tickets that are resolved or no longer exist.
 */
package com.brireria.eadministratorconsole.communication.module.fenberenServiceDesk;

import com.brireria.commons.communication.serviceDesk.service.AcLogin;
import com.brireria.commons.communication.serviceDesk.service.TicketResolutionHandler;
import com.brireria.www.schema.troubleticket.AddTicketRequest;
import com.brireria.www.schema.troubleticket.AddTicketResponse;
import com.brireria.www.schema.troubleticket.Attachment;
import com.brireria.www.schema.troubleticket.AttachmentToAdd;
import com.brireria.www.schema.troubleticket.Category;
import com.brireria.www.schema.troubleticket.GetAttachmentListRequest;
import com.brireria.www.schema.troubleticket.GetAttachmentListResponse;
import com.brireria.www.schema.troubleticket.GetAttachmentRequest;
import com.brireria.www.schema.troubleticket.GetAttachmentResponse;
import com.brireria.www.schema.troubleticket.GetCategoriesRequest;
import com.brireria.www.schema.troubleticket.GetCategoriesResponse;
import com.brireria.www.schema.troubleticket.GetPrioritiesRequest;
import com.brireria.www.schema.troubleticket.GetPrioritiesResponse;
import com.brireria.www.schema.troubleticket.GetResolutionsRequest;
import com.brireria.www.schema.troubleticket.GetResolutionsResponse;
import com.brireria.www.schema.troubleticket.GetStatusesRequest;
import com.brireria.www.schema.troubleticket.GetStatusesResponse;
import com.brireria.www.schema.troubleticket.GetTicketRequest;
import com.brireria.www.schema.troubleticket.GetTicketResponse;
import com.brireria.www.schema.troubleticket.GetTicketStatusAndResolutionRequest;
import com.brireria.www.schema.troubleticket.GetTicketStatusAndResolutionResponse;
import com.brireria.www.schema.troubleticket.GetUrgenciesRequest;
import com.brireria.www.schema.troubleticket.GetUrgenciesResponse;
import com.brireria.www.schema.troubleticket.LoginRequest;
import com.brireria.www.schema.troubleticket.MessageToAdd;
import com.brireria.www.schema.troubleticket.Priority;
import com.brireria.www.schema.troubleticket.Resolution;
import com.brireria.www.schema.troubleticket.Status;
import com.brireria.www.schema.troubleticket.Ticket;
import com.brireria.www.schema.troubleticket.TicketResource;
import com.brireria.www.schema.troubleticket.TicketResourceService;
import com.brireria.www.schema.troubleticket.UpdateTicketStatusAndResolutionRequest;
import com.brireria.www.schema.troubleticket.UpdateTicketStatusAndResolutionResponse;
import com.brireria.www.schema.troubleticket.Urgency;
import com.brireria.www.schema.troubleticket.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * Manages all ws communication with trouble ticketing system.
 */
public class TicketServiceInvoker implements TicketService {
    private static final Logger logger = Logger.getLogger(TicketServiceInvoker.class);
    // sun jaxws lib specific property: high timeouts.
    private static final String REQUEST_TIMEOUT_KEY = "com.sun.xml.ws.request.timeout";
    /**
     * The JAX-WS reference implementation reads this value in milliseconds, so each remote call
     * times out after 30 seconds.
     */
    private static final int REQUEST_TIMEOUT_VALUE = 30000;

    /**
     * Pause between two watcher sweeps; the time a sweep takes comes on top, so a ticket is polled
     * at most once per 30 seconds.
     */
    private static final long SLEEP_CYCLE_MILLIS = 30000L; // milliseconds
    /**
     * Every ticket created by addTicket is sent with this ticket type.
     */
    private static final String TICKET_TYPE_OPERATOR = "Operator";
    /**
     * Object type sent when listing statuses, so statusIdMap only holds the statuses returned for
     * incidents.
     */
    private static final String OBJECT_TYPE_INCIDENT = "INCIDENT";

    private static final String watcherThreadName = "TicketWatcherThread";

    /**
     * Checked against ticketQueue, not ticketMap. The queue gets one id per registerTicket call,
     * so a ticket registered twice counts twice, and the "<=" test lets the queue reach 30001
     * entries before the oldest is evicted.
     */
    private static final int TICKET_MAP_MAX_SIZE = 30000; // resolution handlers map max size.

    // map <ticketId, collection of pairs<resolutionHandler, data>>
    private final Map<Long, Collection<Object[]>> ticketMap = new HashMap<Long, Collection<Object[]>>();
    /**
     * Ids in registration order, used to choose the oldest ticket to evict. An id is offered on
     * every registerTicket call, and the watcher removes resolved tickets only from ticketMap, so
     * ids can stay here after their map entry is gone.
     */
    private final Queue<Long> ticketQueue = new ConcurrentLinkedQueue<Long>();

    /**
     * Null until initialize; executeInSession refuses to run any call while it is null.
     */
    private TicketResource ticketResource = null;
    /**
     * Maps status and resolution names to their ids. Both are null until startInternals, and each
     * init method replaces the whole map instead of updating it.
     */
    private Map<String, Long> statusIdMap = null;
    private Map<String, Long> resolutionIdMap = null;

    /**
     * Credentials kept for the lazy login in executeInSession.
     */
    private String ttUser;
    private String ttPassword;
    /**
     * Cached session id. Null means the next remote call logs in first; initialize and a detected
     * session error both reset it to null.
     */
    private String sessionId = null;

    /**
     * Volatile so the watcher thread sees the false written by shutdown; startWatcherThread sets
     * it back to true so a stopped watcher can be restarted.
     */
    private volatile boolean shouldKeepRuning = true;
    /**
     * Read and replaced only while holding the watcherTask monitor, in startWatcherThread and
     * shutdown.
     */
    private Thread watcherThread;
    /**
     * thread that notifies observers of occurrence of an event (resolution)
     */
    private final Runnable watcherTask = new Runnable() {
        @Override
        public void run() {
            logger.info(watcherThreadName + " started.");
            while (shouldKeepRuning) {
                try {
                    // The ticketMap lock is held for the whole sweep, including the remote status
                    // calls, so registerTicket and the unregister methods block until the sweep
                    // ends.
                    synchronized (ticketMap) {
                        if (!ticketMap.isEmpty()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Observing %d ticket(s).", ticketMap.size()));
                            }
                            // An explicit iterator lets resolved entries be removed during the
                            // loop without a ConcurrentModificationException.
                            for (Iterator<Map.Entry<Long, Collection<Object[]>>> iterator = ticketMap.entrySet().iterator();
                                 iterator.hasNext(); ) {
                                Map.Entry<Long, Collection<Object[]>> entry = iterator.next();
                                Long ticketId = entry.getKey();
                                logger.debug("checking resolution for ticketId=" + ticketId);
                                boolean ticketResolved;
                                try {
                                    // Returns false rather than throwing when the status map is
                                    // not loaded or has no RESOLVED entry, so such tickets simply
                                    // stay registered.
                                    ticketResolved = TicketServiceInvoker.this.isTicketStatusResolved(ticketId);
                                } catch (Throwable e) {
                                    // executeInSession rethrows the SOAP fault as the cause of its
                                    // RuntimeException.
                                    if (e.getCause() instanceof SOAPFaultException &&
                                            e.getCause().getMessage().contains(String.format("Provided Ticket %d doesn't exist", ticketId))) {
                                        // A ticket the service no longer knows is treated as
                                        // resolved, so its handlers run once and it stops being
                                        // polled. The match relies on the exact fault text with
                                        // the id filled in: for ticket 42 the message must contain
                                        // "Provided Ticket 42 doesn't exist".
                                        logger.debug(String.format("Ticket with ID: %d doesn't exist in TT system. Invoking and removing its resolution handlers.", ticketId));
                                        ticketResolved = true;
                                    } else {
                                        // Any other failure ends this sweep. It reaches the outer
                                        // catch, later tickets in the map are skipped until the
                                        // next cycle, and the failing ticket stays registered.
                                        throw e;
                                    }
                                }
                                if (ticketResolved) {
                                    logger.debug("ticket " + ticketId + " resolved. Invoking handlers...");
                                    Collection<Object[]> handlersEntries = entry.getValue();
                                    if (handlersEntries == null || handlersEntries.isEmpty()) {
                                        logger.debug("Ticket resolution handlers not found.");
                                    } else {
                                        logger.info(String.format("Found %d ticket resolution handler(s).", handlersEntries.size()));
                                        for (Object[] handlersEntrie : handlersEntries) {
                                            // Entries are two-element arrays of handler and data,
                                            // as built by registerTicket; an entry of any other
                                            // shape is only warned about.
                                            if (handlersEntrie[0] instanceof TicketResolutionHandler) {
                                                TicketResolutionHandler tckHandler = (TicketResolutionHandler) handlersEntrie[0];
                                                if (tckHandler != null) {
                                                    try {
                                                        // Each handler's failure is caught and logged on its
                                                        // own, so one failing handler neither stops the
                                                        // others nor keeps the ticket registered.
                                                        tckHandler.handleTicketResolved(ticketId, handlersEntrie[1]);
                                                    } catch (Throwable e) {
                                                        logger.error(
                                                                String.format("An error occured during execution of ticket resolution handler " +
                                                                        "for ticket id: %d. Error message: %s", ticketId, e.getMessage()), e);
                                                    }
                                                }
                                            } else {
                                                logger.warn("Unsupported type of ticket resolution handler.");
                                            }
                                        }
                                    }
                                    logger.debug("unregister ticket: " + ticketId);
                                    // The ticket is dropped through the iterator even when it had
                                    // no handlers; its id is not removed from ticketQueue.
                                    iterator.remove();
                                } else {
                                    logger.trace("ticket " + ticketId + " unresolved yet..");
                                }
                            }
                        } else {
                            logger.debug("No tickets to observe.");
                        }
                    }
                } catch (Throwable e) {
                    // Catching everything keeps the thread alive; the loop goes on after the sleep
                    // in the finally block.
                    logger.error(watcherThreadName + ": unexpected exception: " + e.getMessage(), e);
                } finally {
                    try {
                        // Sleeping in finally means a sweep that failed still waits a full cycle
                        // before the next attempt.
                        Thread.sleep(SLEEP_CYCLE_MILLIS);
                    } catch (InterruptedException e) {
                        // An interrupt, as sent by shutdown, ends the loop at once instead of
                        // waiting for the next flag check.
                        break;
                    }
                }
            }
            logger.info(watcherThreadName + " finished.");
        }
    };

    /**
     * Switches the invoker to a new endpoint and credentials. Clearing sessionId makes the next
     * remote call log in with the new user; no login happens here, so wrong credentials only show
     * on the first request.
     */
    public void initialize(String url, String user, String pass) {
        try {
            logger.info(String.format("Connecting to WS: %s.", url));
            sessionId = null;
            ttUser = user;
            ttPassword = pass;
            // The returned port is also cast to BindingProvider below, to keep HTTP session
            // cookies across calls and to set the request timeout.
            ticketResource = new TicketResourceService(url).getTicketResourceSoap11();
            // set timeout to 30 seconds
            ((BindingProvider)ticketResource).getRequestContext().put("javax.xml.ws.session.maintain",true);
            ((BindingProvider)ticketResource).getRequestContext().put(REQUEST_TIMEOUT_KEY, REQUEST_TIMEOUT_VALUE);
        } catch (Throwable e) {
            logger.error(e,e);
            // Any failure while building the port is logged and rethrown unchecked, with the
            // original as cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * getStatuses goes through executeInSession, so this may log in and throws on any remote
     * failure. A null or empty list leaves an empty map, after which getStatusId throws for every
     * name and isTicketStatusResolved always returns false. If two statuses share a name, the
     * later one in the list wins.
     */
    private void initStatusesMap() {
        logger.debug("Getting all statuses.");
        List<Status> statuses = getStatuses();

        statusIdMap = Collections.synchronizedMap(new HashMap<String, Long>());

        if (statuses != null && !statuses.isEmpty()) {
            for (Status status : statuses) {
                logger.debug("Status found: statusName=" + status.getName() + ", statusId=" + status.getId());
                statusIdMap.put(status.getName(), status.getId());
            }
        } else {
            logger.debug("List of statuses is null or empty.");
        }
    }

    /**
     * Same pattern as initStatusesMap: an empty result leaves an empty map, so getResolutionId
     * throws for every name and isTicketResolutionFixed always returns false. On duplicate names
     * the later resolution wins.
     */
    private void initResolutionsMap(){
        logger.debug("Getting all resolutions.");
        List<Resolution> resolutions = getResolutions();

        resolutionIdMap = Collections.synchronizedMap(new HashMap<String, Long>());

        if(resolutions!=null && !resolutions.isEmpty()){
            for (Resolution resolution: resolutions) {
                logger.debug("Status found: resolutionName=" + resolution.getName() + ", resolutionId="+ resolution.getId());
                resolutionIdMap.put(resolution.getName(), resolution.getId());
            }

        }
        else{
            logger.debug("List of resolutions is null or empty.");
        }
    }

    /**
     * The order matters: both maps must exist before the watcher's first sweep, because
     * isTicketStatusResolved needs the RESOLVED id. If either lookup throws, the thread is never
     * started.
     */
    public void startInternals() {
        initStatusesMap();
        initResolutionsMap();
        startWatcherThread();
    }

    /**
     * All ticket-creating overloads end in addTicket; arguments they do not take are passed as
     * null, and addTicket fills in defaults for them.
     */
    @Override
    public long createTicket(String subject, String categoryCode) {
        return createTicketWithAssignedUser(subject, categoryCode, null, null, null);
    }

    @Override
    public long createTicket(String subject, String categoryCode, String message) {
        return createTicketWithAssignedUser(subject, categoryCode, message, null, null);
    }

    @Override
    public long createTicket(String subject, String categoryCode, String message, String attachmentContent) {
        return createTicketWithAssignedUser(subject, categoryCode, message, null, attachmentContent);
    }

    /**
     * Unlike the overloads above, this one forwards a description but never an assignee.
     */
    @Override
    public long createTicket(String subject, String categoryCode, String message, String description, String attachmentContent) {
        return addTicket(subject, categoryCode, message, null, attachmentContent, description, null, null, null);
    }
    @Override
    public long createTicketWithAssignedUser(String subject, String categoryCode, AcLogin assignedTo) {
        return createTicketWithAssignedUser(subject, categoryCode, null, assignedTo, null);
    }
    @Override
    public long createTicketWithAssignedUser(String subject, String categoryCode, String message, AcLogin assignedTo) {
        return createTicketWithAssignedUser(subject, categoryCode, message, assignedTo, null);
    }
    @Override
    public long createTicketWithAssignedUser(String subject, String categoryCode, String message, AcLogin assignedTo, String attachmentContent) {
        return addTicket(subject, categoryCode, message, assignedTo, attachmentContent, null, null, null, null);
    }

    /**
     * The login string is wrapped in an AcLogin, so whether a login is sent is decided in
     * addTicket from the value that AcLogin holds.
     */
    @Override
    public long createTicket(String subject,
                             String description,
                             String category,
                             Long urgency,
                             Long priority,
                             String attachment,
                             String message,
                             String assignedToUserLogin,
                             String assignedToUserGroup) {

        return addTicket(subject, category, message, new AcLogin(assignedToUserLogin), attachment, description,
                urgency, priority, assignedToUserGroup);
    }

    /**
     * @param message it is a base message added when ticket is generated
     */
    private long addTicket(final String subject, final String categoryCode,
                           String message,
                           AcLogin assignedTo,
                           String attachmentContent, String description, Long urgencyId, Long priorityId, String groupName) {
        logger.debug("start");

        // Only subject and category are checked, before any remote work. Message, attachment,
        // description, urgency, priority and group may all be null.
        if(subject==null || subject.isEmpty()){
            logger.error("Ticket subject is null or empty.");
            throw new IllegalArgumentException("Ticket subject must not be null or empty.");
        }
        if (categoryCode == null) {
            logger.error("Category code is null.");
            throw new IllegalArgumentException("Ticket category code must not be null.");
        }

        AttachmentToAdd[] attachments = null;
        if (attachmentContent != null) {
            logger.debug("Creating ticket attachement.");
            AttachmentToAdd attachment = new AttachmentToAdd();
            // getBytes() encodes with the platform default charset; the content is always sent as
            // one file named request.txt.
            attachment.setContent(attachmentContent.getBytes());
            attachment.setFileName("request.txt");
            attachments = new AttachmentToAdd[]{attachment};
        }

        User requestedByExtUser = null;

        // base is always built, but it is only sent when a message is given; otherwise the request
        // carries no message.
        MessageToAdd base = new MessageToAdd();
        MessageToAdd[] messages = null;
        if (message != null) {
            logger.debug("Creating ticket message.");
            base.setMessage(message);
            messages = new MessageToAdd[]{base};
        }

        String assignedToUserLogin = null;
        // A login equal to the literal "unassigned" is handled like having no assignee, and no
        // login is sent.
        if (assignedTo != null && ! "unassigned".equals(assignedTo.assignedToUserLogin)) {
            assignedToUserLogin = assignedTo.assignedToUserLogin;
        }

        long ticketId = -1;

        logger.trace("starting addTicket() remote function");

        logger.debug("Creating AddTicket request object.");

        final AddTicketRequest request = new AddTicketRequest();

        request.setSubject(subject);
        // When the description is null or empty, the service receives the placeholder "Check
        // subject".
        request.setDescription(
                description!=null && !description.isEmpty() ? description: "Check subject"
        );
        request.setCategoryCode(categoryCode);
        // A null urgency or priority falls back to id 4.
        request.setUrgencyId(urgencyId != null ? urgencyId : 4L);
        request.setPriorityId(priorityId != null ? priorityId : 4L);

        request.setTicketType(TICKET_TYPE_OPERATOR);
        request.setAssignedToUserGroup(groupName);

        if (attachments != null) {
            request.getAttachment().addAll(Arrays.asList(attachments));
        }
        if (messages != null) {
            request.getMessage().addAll(Arrays.asList(messages));
        }
        request.setRequestedByExtUser(requestedByExtUser);
        request.setAssignedToUserLogin(assignedToUserLogin);

        // The request is built once and captured by the action, which only stamps the session id.
        // A retry after re-login therefore resends the same request under the new session.
        final AddTicketResponse response = executeInSession(new TTAction<AddTicketResponse>() {
            @Override
            public AddTicketResponse execute(String sessionId) {
                request.setSessionId(sessionId);
                return ticketResource.addTicket(request);
            }
        });

        // executeInSession throws on a null response, so response is never null here; the id is
        // whatever the service assigned.
        ticketId = response.getTicketId();

        logger.info("created ticket, id=" + ticketId);

        return ticketId;
    }

    @Override
    public Ticket getTicket(long ticketId) {
        Ticket ticket = null;

        logger.debug(String.format("Getting ticket by its id: %d", ticketId));

        final GetTicketRequest request = new GetTicketRequest();
        request.setTicketId(ticketId);

        final GetTicketResponse response = executeInSession(new TTAction<GetTicketResponse>() {
            @Override
            public GetTicketResponse execute(String sessionId) {
                request.setSessionId(sessionId);
                return ticketResource.getTicket(request);
            }
        });
        // A response with no ticket gives null to the caller instead of an exception.
        ticket = response.getTicket();
        if(ticket!=null){
            logger.debug("Ticket returned, id="+ticket.getTicketId());
        }
        else{
            logger.debug(String.format("Ticket with id: %d not found.", ticketId));
        }

        return ticket;
    }

    @Override
    public Long getStatusId(String statusCode) {
        logger.debug(String.format("Getting status by name: %s.", statusCode));

        Long statusId = null;
        // If the map is not loaded, the call only warns and then fails like an unknown name.
        // Callers get the same RuntimeException before startInternals and for a name the service
        // did not return.
        if (statusIdMap != null) {
            statusId = statusIdMap.get(statusCode);
        } else {
            logger.warn("Statuses map is not initialized!");
        }
        if (statusId == null) {
            String msg = "no status with name " + statusCode + " present in the TroubleTicketing system";
            logger.warn(msg);
            throw new RuntimeException(msg);
        }
        return statusId;
    }

    @Override
    public Long getResolutionId(String resolutionCode) {
        logger.debug(String.format("Getting resolution by name: %s.", resolutionCode));

        Long resolutionId = null;
        // Same rule as getStatusId: an unloaded map and an unknown name both end in a
        // RuntimeException.
        if (resolutionIdMap!=null){
            resolutionId = resolutionIdMap.get(resolutionCode);
        } else{
            logger.warn("Resolutions map is not initialized!");
        }
        if (resolutionId == null) {
            final String msg = "no resolution with name " + resolutionCode + " present in the TroubleTicketing system";
            logger.warn(msg);

            throw new RuntimeException(msg);
        }
        return resolutionId;
    }

    /**
     * One list call, then one more call per attachment id, each through executeInSession. Null
     * list entries and ids that return no attachment are skipped, and the result is an empty list,
     * never null. For example, three ids with one missing make four remote calls and return two
     * attachments.
     */
    @Override
    public List<Attachment> getAttachments(Long ticketId){
        logger.debug(String.format("Getting all attachements for ticket with id: %s.", ticketId));
        List<Attachment> attachments = new ArrayList<Attachment>();

        final GetAttachmentListRequest request = new GetAttachmentListRequest();
        request.setTicketId(ticketId);

        GetAttachmentListResponse response = executeInSession(new TTAction<GetAttachmentListResponse >() {
            @Override
            public GetAttachmentListResponse execute(String sessionId) {
                request.setSessionId(sessionId);
                return ticketResource.getAttachmentList(request);
            }
        });

        List<GetAttachmentListResponse.Attachments> attachmentsIds = response.getAttachments();

        if(attachmentsIds!=null && attachmentsIds.size()>0){
            for (GetAttachmentListResponse.Attachments entry: attachmentsIds) {
                if(entry!=null){
                    final GetAttachmentRequest getAttachmentRequest = new GetAttachmentRequest();
                    getAttachmentRequest.setAttachmentId(entry.getAttachmentId());

                    logger.debug(String.format("Getting attachment by its id: %s.", entry.getAttachmentId()));
                    GetAttachmentResponse getAttachmentResponse = executeInSession(new TTAction<GetAttachmentResponse >() {
                        @Override
                        public GetAttachmentResponse execute(String sessionId) {
                            getAttachmentRequest.setSessionId(sessionId);
                            return ticketResource.getAttachment(getAttachmentRequest);
                        }
                    });
                    if(getAttachmentResponse.getAttachment()!=null){
                        attachments.add(getAttachmentResponse.getAttachment());
                    }
                    else{
                        logger.debug(String.format("Attachment with id: %s not found.", entry.getAttachmentId()));
                    }
                }
            }
        }
        else{
            logger.debug("List of attachments is null or empty.");
        }

        return attachments;
    }

    @Override
    public long getTicketResolution(long ticketId) {
        logger.debug(String.format("Getting ticket resolution by ticket id: %d.", ticketId));

        final GetTicketStatusAndResolutionRequest request = new GetTicketStatusAndResolutionRequest();
        request.setTicketId(ticketId);

        // getTicketResolution and getTicketStatus use the same remote operation, so a caller
        // needing both values makes two round trips.
        return executeInSession(new TTAction<GetTicketStatusAndResolutionResponse>() {
            @Override
            public GetTicketStatusAndResolutionResponse execute(String sessionId) {
                request.setSessionId(sessionId);
                return ticketResource.getTicketStatusAndResolution(request);
            }
        }).getResolutionId();
    }

    @Override
    public long getTicketStatus(long ticketId) {
        logger.debug(String.format("Getting ticket status by ticket id: %d.", ticketId));

        final GetTicketStatusAndResolutionRequest request = new GetTicketStatusAndResolutionRequest();
        request.setTicketId(ticketId);

        return executeInSession(new TTAction<GetTicketStatusAndResolutionResponse>() {
            @Override
            public GetTicketStatusAndResolutionResponse execute(String sessionId) {
                request.setSessionId(sessionId);
                return ticketResource.getTicketStatusAndResolution(request);
            }
        }).getStatusId();
    }

    /**
     * Only sends the update and does not touch the watcher's registrations. Registered handlers
     * run only when a later sweep reads the RESOLVED status, or drop away through
     * unregisterTicket.
     */
    @Override
    public void resolveTicket(long ticketId, long statusId, long resolutionId, boolean applyToDependentTickets) {
        logger.debug("start");

        final UpdateTicketStatusAndResolutionRequest request = new UpdateTicketStatusAndResolutionRequest();
        request.setTicketId(ticketId);
        request.setStatusId(statusId);
        request.setResolutionId(resolutionId);
        request.setApplyToDependentTickets(applyToDependentTickets);

        executeInSession(new TTAction<UpdateTicketStatusAndResolutionResponse>() {
            @Override
            public UpdateTicketStatusAndResolutionResponse execute(String sessionId) {
                request.setSessionId(sessionId);
                return ticketResource.updateTicketStatusAndResolution(request);
            }
        });
    }

    @Override
    public List<Category> getCategories(long typeId) {
        logger.debug("start");
        final GetCategoriesRequest request = new GetCategoriesRequest();
        // The typeId argument is sent as the request's system id.
        request.setSystemId(typeId);

        GetCategoriesResponse response = executeInSession(new TTAction<GetCategoriesResponse>() {
            @Override
            public GetCategoriesResponse execute(String sessionId) {
                request.setSessionId(sessionId);
                return ticketResource.getCategories(request);
            }
        });

        return response.getCategories();
    }

    @Override
    public List<Urgency> getUrgencies(){
        logger.debug("start");

        GetUrgenciesResponse response = executeInSession(new TTAction<GetUrgenciesResponse>() {
            @Override
            public GetUrgenciesResponse execute(String sessionId) {
                // This request is built inside the action, so each attempt, including a retry,
                // gets a new object.
                GetUrgenciesRequest request = new GetUrgenciesRequest();
                request.setSessionId(sessionId);
                return ticketResource.getUrgencies(request);
            }
        });

        return response.getUrgencies();
    }

    @Override
    public List<Priority> getPriorities(){
        logger.debug("start");

        GetPrioritiesResponse response = executeInSession(new TTAction<GetPrioritiesResponse>() {
            @Override
            public GetPrioritiesResponse execute(String sessionId) {
                GetPrioritiesRequest request = new GetPrioritiesRequest();
                request.setSessionId(sessionId);
                return ticketResource.getPriorities(request);
            }
        });

        return response.getPriorities();
    }

    @Override
    public List<Status> getStatuses(){
        logger.debug("start");

        GetStatusesResponse response = executeInSession(new TTAction<GetStatusesResponse>() {
            @Override
            public GetStatusesResponse execute(String sessionId) {
                GetStatusesRequest request = new GetStatusesRequest();
                request.setSessionId(sessionId);
                // Restricts the listing to incident statuses; initStatusesMap stores exactly this
                // list.
                request.setObjectType(OBJECT_TYPE_INCIDENT);
                return ticketResource.getStatuses(request);
            }
        });

        return response.getStatuses();
    }

    @Override
    public List<Resolution> getResolutions(){
        logger.debug("start");

        GetResolutionsResponse response = executeInSession(new TTAction<GetResolutionsResponse>() {
            @Override
            public GetResolutionsResponse execute(String sessionId) {
                GetResolutionsRequest request = new GetResolutionsRequest();
                request.setSessionId(sessionId);
                return ticketResource.getResolutions(request);
            }
        });

        return response.getResolutions();
    }

    @Override
    public boolean isTicketResolutionFixed(long ticketId){
        boolean isFixed = false;
        logger.debug(String.format("Checking if ticket with id: %d is fixed", ticketId));
        if(resolutionIdMap!=null){
            // Without a loaded map or a FIXED entry, this returns false without any remote call.
            Long fixedResolutionId = resolutionIdMap.get("FIXED");
            if(fixedResolutionId!=null){
                // The stored Long is unboxed and compared with the long from the service. For
                // example, if FIXED maps to 7 and the ticket's resolution id is 7, the result is
                // true.
                isFixed = fixedResolutionId==getTicketResolution(ticketId);
            }
            else{
                logger.error(String.format("Id of resolution %s not found in resolution map.", "FIXED"));
            }
        }
        else{
            logger.warn("Resolutions map is not initialized.");
        }

        return isFixed;
    }

    @Override
    public boolean isTicketStatusResolved(long ticketId){
        boolean isResolved = false;
        logger.debug(String.format("Checking if ticket with id: %d is resolved", ticketId));
        if(statusIdMap!=null){
            // fixedResolutionId here holds the id of the RESOLVED status; the remote status call
            // is made only when that id is known.
            Long fixedResolutionId = statusIdMap.get("RESOLVED");
            if(fixedResolutionId!=null){
                isResolved = fixedResolutionId == getTicketStatus(ticketId);
            }
            else{
                logger.error(String.format("Id of status %s not found in status map.", "RESOLVED"));
            }
        }
        else{
            logger.warn("Statuses map is not initialized!");
        }

        return isResolved;
    }
    @Override
    public void registerTicket(long ticketId, TicketResolutionHandler tickerResolutionHandler, Object data) {
        logger.debug(String.format("Registering ticket with id: %d in watcher thread.", ticketId));
        // A null handler is ignored, and nothing is put in the map or the queue.
        if (tickerResolutionHandler != null) {
            boolean isRegistered = false;
            synchronized (ticketMap) {
                // Each pass either registers or evicts one queued id. Every eviction shortens the
                // queue, so the loop ends. For example, at 30000 queued ids the registration goes
                // through and the queue grows to 30001; the next call first evicts one id, then
                // registers.
                while (!isRegistered) {
                    /**
                     * Repletion of ticket map
                     */
                    if (ticketQueue.size() <= TICKET_MAP_MAX_SIZE) {
                        Collection<Object[]> entryHandlers = null;
                        // Reuses the ticket's existing handler list, or starts a new one for a
                        // ticket seen for the first time.
                        if ((entryHandlers = ticketMap.get(ticketId)) == null) {
                            entryHandlers = new ArrayList<Object[]>();
                        }

                        // An equal handler is removed before the new pair is added, so each
                        // handler has one entry per ticket, and registering it again replaces its
                        // data.
                        for (Iterator<Object[]> it = entryHandlers.iterator(); it.hasNext(); ) {
                            Object[] registeredEntry = it.next();

                            if (registeredEntry[0] instanceof TicketResolutionHandler) {
                                // removing already registered handler if it equals new one
                                if (((TicketResolutionHandler) registeredEntry[0]).equals(tickerResolutionHandler)) {
                                    it.remove();
                                }
                            }
                        }
                        entryHandlers.add(new Object[]{tickerResolutionHandler, data});

                        // The put is needed for a new list; for an existing one it stores the same
                        // list again.
                        ticketMap.put(new Long(ticketId), entryHandlers);
                        // The id is queued again even when the ticket was already mapped, which is
                        // why duplicates count toward the limit.
                        ticketQueue.offer(new Long(ticketId));
                        isRegistered = true;
                    } else {
                        logger.info("Too many tickets resolution handlers was registered in the system. Removing the oldest one.");
                        // Drops every handler of the oldest queued ticket without calling any of
                        // them. If that ticket was already removed from the map, the remove does
                        // nothing and the loop tests the size again.
                        ticketMap.remove(ticketQueue.poll());
                    }
                }
            }
        } else {
            logger.debug("Ticket resolution handler is null.");
        }
    }

    @Override
    public void unregisterTicket(long ticketId) {
        logger.debug("unregister ticket: " + ticketId);

        synchronized (ticketMap) {
            // Removes the handlers first, then every copy of the id from the queue, so this ticket
            // no longer counts toward the eviction limit.
            ticketMap.remove(ticketId);

            for (Iterator<Long> ticketIdIt = ticketQueue.iterator(); ticketIdIt.hasNext(); ) {
                if (ticketIdIt.next().longValue() == ticketId) {
                    ticketIdIt.remove();
                }
            }
        }
    }

    /**
     * Handlers are matched with equals. When the ticket has no handler left, or was never mapped,
     * it is dropped completely through unregisterTicket.
     */
    @Override
    public void unregisterTicketHandler(long ticketId, TicketResolutionHandler handler) {
        logger.debug("unregister handler for ticket: " + ticketId);

        synchronized (ticketMap) {
            Collection<Object[]> entryHandlers = ticketMap.get(ticketId);

            if(entryHandlers !=null && !entryHandlers.isEmpty()) {
                for (Iterator<Object[]> it = entryHandlers.iterator(); it.hasNext();) {
                    Object[] registeredEntry = it.next();

                    if (registeredEntry[0] instanceof TicketResolutionHandler) {
                        if (((TicketResolutionHandler) registeredEntry[0]).equals(handler)) {
                            it.remove();
                        }
                    }
                }
            }

            if(ticketMap.get(ticketId)==null || ticketMap.get(ticketId).isEmpty()){
                // The nested call takes the ticketMap lock again; this works because Java monitors
                // are reentrant for the thread that holds them.
                unregisterTicket(ticketId);
            }
        }
    }

    /**
     * Uses the watcherTask monitor, as startWatcherThread does, so a start and a stop cannot
     * interleave. The interrupt wakes the watcher from its sleep, and join waits at most 10
     * seconds before returning.
     */
    @Override
    public void shutdown() {
        synchronized (watcherTask) {
            shouldKeepRuning = false;
            if (watcherThread != null && watcherThread.isAlive()) {
                logger.info("Interrupting " + watcherThreadName);
                watcherThread.interrupt();
                try {
                    watcherThread.join(TimeUnit.SECONDS.toMillis(10L));
                    logger.debug(watcherThreadName + " interrupted correctly.");
                } catch (InterruptedException e) {
                    logger.error("Interrupted while waiting for watcher thread.", e);
                }
            } else {
                logger.info(watcherThreadName + " is already interrupted.");
            }
        }
    }

    /**
     * Starts a new thread only when none is alive. Daemon status means the watcher never keeps the
     * JVM from exiting.
     */
    private void startWatcherThread() {
        synchronized (watcherTask) {
            shouldKeepRuning = true;
            if (watcherThread != null && watcherThread.isAlive()) {
                logger.info(watcherThreadName + " is already running.");
            } else {
                logger.info("Starting " + watcherThreadName);
                watcherThread = new Thread(watcherTask, watcherThreadName);
                watcherThread.setDaemon(true);
                watcherThread.start();
            }
        }
    }


    /**
     * Execute WS request in TT session. Perform login if needed
     */
    private <T> T executeInSession(TTAction<T> action) {
        return executeInSession(action, true);
    }

    /**
     * Execute WS request in TT session. Perform login if needed
     *
     * @param withRelogin whether to log in again and retry once on a session error
     */
    private <T> T executeInSession(TTAction<T> action, boolean withRelogin) {
        try {
            if (ticketResource == null) {
                throw new RuntimeException("TicketServiceInvoker is not initialized.");
            }

            // Lazy login: the first call after initialize, or after a session error, fetches and
            // caches a session id before the action runs.
            if (sessionId == null) {
                logger.debug("Logging in ...");
                LoginRequest request = new LoginRequest();
                request.setLogin(ttUser);
                request.setPassword(ttPassword);
                sessionId = ticketResource.login(request).getSessionId();
                logger.debug("Logged in.");
            } else {
                logger.debug("User is already logged in.");
            }

            T response = action.execute(sessionId);

            // A null response counts as a failure, so callers of executeInSession can use the
            // result directly.
            if (response == null) {
                String mgs = "WS response object is null.";
                logger.error(mgs);
                throw new RuntimeException(mgs);
            }

            return response;
        } catch(Exception e) {
            // Retries at most once, because the retry passes false. For example, an expired
            // session fails the first call, sessionId is cleared, and the second call logs in and
            // sends the request again; if that also fails, the error is wrapped and thrown.
            if (withRelogin && isSessionError(e)) {
                // re-execute with new session
                logger.info(e.getMessage());
                sessionId = null;
                return executeInSession(action, false);
            } else {
                logger.error(e,e);
                // The message is carried over and the original exception chained as the cause.
                throw new RuntimeException(e.getMessage(), e);
            }
        } catch(Throwable e) {
            // Throwables that are not Exceptions are wrapped with their message only, without a
            // cause.
            logger.error(e, e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Checks whether the exception reports an expired or invalid session.
     */
    private static boolean isSessionError(Exception e) {
        // Recognises a session error only by this exact message text; a null message never counts
        // as a session error.
        boolean isSessionError = false;
        if (e.getMessage() != null &&
                e.getMessage().toString().contains("Provided session expired or is invalid.")
                ) {
            isSessionError = true;
        }
        return isSessionError;
    }

    /**
     * Defines actions with WS (request and response objects provided) to be executed in TT session (login/relogin).
     *
     * @param <T>
     */
    private interface TTAction<T> {
        /**
         * Called with the current session id, which the action must set on its request. A
         * RemoteException it throws is caught as an Exception in executeInSession.
         */
        T execute(String sessionId) throws RemoteException;
    }
}
