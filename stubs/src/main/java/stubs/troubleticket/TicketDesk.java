/*
 * The constructor fills the passwords and the reference lists once. After that, every web-service
 * call but login looks up its session id, which nothing ever removes, and is answered with a fault
 * when the id is unknown. Ticket and attachment ids come from counters that start at 1 and
 * increase within one run. Each public method is synchronized, so web-service calls and the staff
 * calls listTickets and resolve share the in-memory maps one call at a time.
 */
package stubs.troubleticket;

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
import com.brireria.www.schema.troubleticket.LoginResponse;
import com.brireria.www.schema.troubleticket.Priority;
import com.brireria.www.schema.troubleticket.Resolution;
import com.brireria.www.schema.troubleticket.Status;
import com.brireria.www.schema.troubleticket.Ticket;
import com.brireria.www.schema.troubleticket.TicketResource;
import com.brireria.www.schema.troubleticket.UpdateTicketStatusAndResolutionRequest;
import com.brireria.www.schema.troubleticket.UpdateTicketStatusAndResolutionResponse;
import com.brireria.www.schema.troubleticket.Urgency;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * Stand-in for the trouble-ticket system, the part behind its web service (served by
 * {@link TroubleTicketServer}): users, categories, urgencies, priorities, statuses and resolutions
 * from a data file (stubs/troubleticket-data.txt), tickets and their attachments in memory. A new
 * ticket gets the file's first status and first resolution; the staff's resolve gives it the
 * status named RESOLVED, the one the console's ticket watcher waits for. A wrong password, an
 * unknown session and an unknown ticket, category, status, resolution or attachment are answered
 * with a SOAP fault whose text the console matches. It logs each call.
 */
@WebService(endpointInterface = "com.brireria.www.schema.troubleticket.TicketResource",
		targetNamespace = "http://www.brireria.com/schema/troubleticket", serviceName = "TicketResourceService",
		portName = "TicketResourceSoap11")
public class TicketDesk implements TicketResource {

	private static final Logger logger = Logger.getLogger(TicketDesk.class);

	private static final String RESOLVED = "RESOLVED";

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final List<Category> categories = new ArrayList<Category>();
	private final List<Urgency> urgencies = new ArrayList<Urgency>();
	private final List<Priority> priorities = new ArrayList<Priority>();
	private final List<Status> statuses = new ArrayList<Status>();
	private final List<Resolution> resolutions = new ArrayList<Resolution>();

	/** Session id to login. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<Long, Ticket> tickets = new LinkedHashMap<Long, Ticket>();
	private final Map<Long, Attachment> attachments = new HashMap<Long, Attachment>();
	private final Map<Long, List<Long>> ticketAttachments = new HashMap<Long, List<Long>>();
	private long lastTicketId;
	private long lastAttachmentId;

	public TicketDesk(File dataFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(dataFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("\\s+", 3);
				if (words[0].isEmpty() || words[0].startsWith("#")) {
					continue;
				} else if (words[0].equals("user")) {
					passwords.put(words[1], words[2]);
				} else if (words[0].equals("category")) {
					String[] codeAndName = words[2].split("\\s+", 2);
					Category category = new Category();
					category.setCategoryId(Long.valueOf(words[1]));
					category.setCategoryCode(codeAndName[0]);
					category.setName(codeAndName[1]);
					categories.add(category);
				} else if (words[0].equals("urgency")) {
					Urgency urgency = new Urgency();
					urgency.setId(Long.parseLong(words[1]));
					urgency.setName(words[2]);
					urgencies.add(urgency);
				} else if (words[0].equals("priority")) {
					Priority priority = new Priority();
					priority.setId(Long.parseLong(words[1]));
					priority.setName(words[2]);
					priorities.add(priority);
				} else if (words[0].equals("status")) {
					Status status = new Status();
					status.setId(Long.parseLong(words[1]));
					status.setName(words[2]);
					statuses.add(status);
				} else if (words[0].equals("resolution")) {
					Resolution resolution = new Resolution();
					resolution.setId(Long.parseLong(words[1]));
					resolution.setName(words[2]);
					resolutions.add(resolution);
				} else {
					throw new IOException("Unknown line in " + dataFile + ": " + line);
				}
			}
		} finally {
			reader.close();
		}
		logger.info(String.format("Trouble-ticket data: %d users, %d categories, %d statuses, %d resolutions",
				passwords.size(), categories.size(), statuses.size(), resolutions.size()));
	}

	public synchronized LoginResponse login(LoginRequest request) {
		logger.info("login " + request.getLogin());
		if (request.getLogin() == null || request.getPassword() == null
				|| !request.getPassword().equals(passwords.get(request.getLogin()))) {
			throw fault("User or password is invalid.");
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, request.getLogin());
		LoginResponse response = new LoginResponse();
		response.setSessionId(sessionId);
		return response;
	}

	public synchronized AddTicketResponse addTicket(AddTicketRequest request) {
		String login = session(request.getSessionId());
		Category category = null;
		for (Category candidate : categories) {
			if (candidate.getCategoryCode().equals(request.getCategoryCode())) {
				category = candidate;
			}
		}
		if (category == null) {
			throw fault(String.format("Provided category %s doesn't exist", request.getCategoryCode()));
		}
		Ticket ticket = new Ticket();
		ticket.setTicketId(++lastTicketId);
		ticket.setCategoryId(category.getCategoryId());
		ticket.setSubject(request.getSubject());
		ticket.setDescription(request.getDescription());
		ticket.setUrgencyId(request.getUrgencyId());
		ticket.setPriorityId(request.getPriorityId());
		ticket.setStatusId(statuses.get(0).getId());
		ticket.setResolutionId(resolutions.get(0).getId());
		tickets.put(ticket.getTicketId(), ticket);
		List<Long> ids = new ArrayList<Long>();
		for (AttachmentToAdd added : request.getAttachment()) {
			Attachment attachment = new Attachment();
			attachment.setAttachmentId(++lastAttachmentId);
			attachment.setFileName(added.getFileName());
			attachment.setContent(added.getContent());
			attachments.put(lastAttachmentId, attachment);
			ids.add(lastAttachmentId);
		}
		ticketAttachments.put(ticket.getTicketId(), ids);
		logger.info(String.format("addTicket by %s: ticket %d \"%s\" in %s, %d attachment(s), %d message(s)", login,
				ticket.getTicketId(), ticket.getSubject(), category.getCategoryCode(), ids.size(),
				request.getMessage().size()));
		AddTicketResponse response = new AddTicketResponse();
		response.setTicketId(ticket.getTicketId());
		return response;
	}

	public synchronized GetTicketResponse getTicket(GetTicketRequest request) {
		session(request.getSessionId());
		logger.info("getTicket " + request.getTicketId());
		GetTicketResponse response = new GetTicketResponse();
		response.setTicket(ticket(request.getTicketId()));
		return response;
	}

	public synchronized GetAttachmentListResponse getAttachmentList(GetAttachmentListRequest request) {
		session(request.getSessionId());
		logger.info("getAttachmentList " + request.getTicketId());
		ticket(request.getTicketId());
		GetAttachmentListResponse response = new GetAttachmentListResponse();
		for (Long id : ticketAttachments.get(request.getTicketId())) {
			GetAttachmentListResponse.Attachments entry = new GetAttachmentListResponse.Attachments();
			entry.setAttachmentId(id);
			response.getAttachments().add(entry);
		}
		return response;
	}

	public synchronized GetAttachmentResponse getAttachment(GetAttachmentRequest request) {
		session(request.getSessionId());
		logger.info("getAttachment " + request.getAttachmentId());
		Attachment attachment = attachments.get(request.getAttachmentId());
		if (attachment == null) {
			throw fault(String.format("Provided attachment %d doesn't exist", request.getAttachmentId()));
		}
		GetAttachmentResponse response = new GetAttachmentResponse();
		response.setAttachment(attachment);
		return response;
	}

	public synchronized GetTicketStatusAndResolutionResponse getTicketStatusAndResolution(
			GetTicketStatusAndResolutionRequest request) {
		session(request.getSessionId());
		Ticket ticket = ticket(request.getTicketId());
		logger.info(String.format("getTicketStatusAndResolution %d: %s, %s", ticket.getTicketId(),
				statusName(ticket.getStatusId()), resolutionName(ticket.getResolutionId())));
		GetTicketStatusAndResolutionResponse response = new GetTicketStatusAndResolutionResponse();
		response.setStatusId(ticket.getStatusId());
		response.setResolutionId(ticket.getResolutionId());
		return response;
	}

	public synchronized UpdateTicketStatusAndResolutionResponse updateTicketStatusAndResolution(
			UpdateTicketStatusAndResolutionRequest request) {
		String login = session(request.getSessionId());
		Ticket ticket = ticket(request.getTicketId());
		String status = statusName(request.getStatusId());
		String resolution = resolutionName(request.getResolutionId());
		if (status == null) {
			throw fault(String.format("Provided status %d doesn't exist", request.getStatusId()));
		}
		if (resolution == null) {
			throw fault(String.format("Provided resolution %d doesn't exist", request.getResolutionId()));
		}
		ticket.setStatusId(request.getStatusId());
		ticket.setResolutionId(request.getResolutionId());
		logger.info(String.format("updateTicketStatusAndResolution by %s: ticket %d %s, %s", login,
				ticket.getTicketId(), status, resolution));
		return new UpdateTicketStatusAndResolutionResponse();
	}

	public synchronized GetCategoriesResponse getCategories(GetCategoriesRequest request) {
		session(request.getSessionId());
		logger.info("getCategories " + request.getSystemId());
		GetCategoriesResponse response = new GetCategoriesResponse();
		response.getCategories().addAll(categories);
		return response;
	}

	public synchronized GetUrgenciesResponse getUrgencies(GetUrgenciesRequest request) {
		session(request.getSessionId());
		logger.info("getUrgencies");
		GetUrgenciesResponse response = new GetUrgenciesResponse();
		response.getUrgencies().addAll(urgencies);
		return response;
	}

	public synchronized GetPrioritiesResponse getPriorities(GetPrioritiesRequest request) {
		session(request.getSessionId());
		logger.info("getPriorities");
		GetPrioritiesResponse response = new GetPrioritiesResponse();
		response.getPriorities().addAll(priorities);
		return response;
	}

	public synchronized GetStatusesResponse getStatuses(GetStatusesRequest request) {
		session(request.getSessionId());
		logger.info("getStatuses " + request.getObjectType());
		GetStatusesResponse response = new GetStatusesResponse();
		response.getStatuses().addAll(statuses);
		return response;
	}

	public synchronized GetResolutionsResponse getResolutions(GetResolutionsRequest request) {
		session(request.getSessionId());
		logger.info("getResolutions");
		GetResolutionsResponse response = new GetResolutionsResponse();
		response.getResolutions().addAll(resolutions);
		return response;
	}

	/**
	 * The staff's list: one line per ticket, its id, subject, category, status and resolution.
	 */
	public synchronized String listTickets() {
		StringBuilder text = new StringBuilder("id\tsubject\tcategory\tstatus\tresolution\n");
		for (Ticket ticket : tickets.values()) {
			String category = null;
			for (Category candidate : categories) {
				if (candidate.getCategoryId().equals(ticket.getCategoryId())) {
					category = candidate.getCategoryCode() + " " + candidate.getName();
				}
			}
			text.append(String.format("%d\t%s\t%s\t%s\t%s%n", ticket.getTicketId(), ticket.getSubject(), category,
					statusName(ticket.getStatusId()), resolutionName(ticket.getResolutionId())));
		}
		return text.toString();
	}

	/**
	 * The staff resolve a ticket: it gets the status RESOLVED and the resolution of that name or
	 * id.
	 *
	 * @throws IllegalArgumentException When the ticket or resolution is unknown.
	 */
	public synchronized String resolve(long ticketId, String resolution) {
		Ticket ticket = tickets.get(ticketId);
		if (ticket == null) {
			throw new IllegalArgumentException("No ticket " + ticketId);
		}
		Long resolutionId = null;
		for (Resolution candidate : resolutions) {
			if (candidate.getName().equalsIgnoreCase(resolution) || String.valueOf(candidate.getId()).equals(resolution)) {
				resolutionId = candidate.getId();
			}
		}
		if (resolutionId == null) {
			throw new IllegalArgumentException("No resolution " + resolution);
		}
		Long statusId = null;
		for (Status candidate : statuses) {
			if (candidate.getName().equals(RESOLVED)) {
				statusId = candidate.getId();
			}
		}
		if (statusId == null) {
			throw new IllegalArgumentException("No status " + RESOLVED + " in the data file");
		}
		ticket.setStatusId(statusId);
		ticket.setResolutionId(resolutionId);
		String text = String.format("Ticket %d is %s, %s", ticketId, statusName(statusId), resolutionName(resolutionId));
		logger.info("Staff: " + text);
		return text;
	}

	private String session(String sessionId) {
		String login = sessions.get(sessionId);
		if (login == null) {
			throw fault("Provided session expired or is invalid.");
		}
		return login;
	}

	private Ticket ticket(Long ticketId) {
		Ticket ticket = tickets.get(ticketId);
		if (ticket == null) {
			throw fault(String.format("Provided Ticket %d doesn't exist", ticketId));
		}
		return ticket;
	}

	private String statusName(Long id) {
		for (Status status : statuses) {
			if (id.equals(status.getId())) {
				return status.getName();
			}
		}
		return null;
	}

	private String resolutionName(Long id) {
		for (Resolution resolution : resolutions) {
			if (id.equals(resolution.getId())) {
				return resolution.getName();
			}
		}
		return null;
	}

	/** A SOAP 1.1 Server fault with this text as its faultstring. */
	private static SOAPFaultException fault(String text) {
		logger.info("Fault: " + text);
		try {
			return new SOAPFaultException(SOAPFactory.newInstance().createFault(text,
					new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server")));
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}
}
