/*
 * Adapts a remote ticket web service to the console's service desk interface: the class is both
 * the communication module (definition, default parameters, connection test) and the service
 * itself. Every service method hands a Callable to callWrapped, which, while holding the lock on
 * this, makes sure a TicketServiceInvoker is built for the given or default profile and then runs
 * the call against it. The shared state is the invoker plus the profile it was built from. That
 * invoker is rebuilt when the URL, user name or password differ, or when none exists yet. Remote
 * schema objects are copied into the commons DTOs, and failure messages are mapped to translation
 * keys.
 */
package com.brireria.eadministratorconsole.communication.module.fenberenServiceDesk;

import com.brireria.commons.communication.dto.CommunicationModuleDTO;
import com.brireria.commons.communication.dto.CommunicationModuleProfileDTO;
import com.brireria.commons.communication.exceptions.CommunicationServiceException;
import com.brireria.commons.communication.exceptions.InactiveProfileException;
import com.brireria.commons.communication.serviceDesk.dto.CategoryDTO;
import com.brireria.commons.communication.serviceDesk.dto.PriorityDTO;
import com.brireria.commons.communication.serviceDesk.dto.ResolutionDTO;
import com.brireria.commons.communication.serviceDesk.dto.StatusDTO;
import com.brireria.commons.communication.serviceDesk.dto.TicketDTO;
import com.brireria.commons.communication.serviceDesk.dto.UrgencyDTO;
import com.brireria.commons.communication.serviceDesk.service.ServiceDeskCommunicationService;
import com.brireria.commons.communication.serviceDesk.service.TicketResolutionHandler;
import com.brireria.eadministratorconsole.core.communication.AbstractCommunicationProvider;
import com.brireria.eadministratorconsole.core.communication.CommunicationProviderTestResult;
import com.brireria.www.schema.troubleticket.Category;
import com.brireria.www.schema.troubleticket.Priority;
import com.brireria.www.schema.troubleticket.Resolution;
import com.brireria.www.schema.troubleticket.Status;
import com.brireria.www.schema.troubleticket.Ticket;
import com.brireria.www.schema.troubleticket.Urgency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/***
 * Implementation of Fenberen Service Desk communication service provider and server communication module.
 *
 */
public class FenberenServiceDeskCommunicationProvider extends
		AbstractCommunicationProvider<ServiceDeskCommunicationService> implements
		ServiceDeskCommunicationService {

	/**
	 * Used both as the key in the module definition and to look up the default profile in
	 * getDefaultProfile, so both refer to the same module.
	 */
	private static final String COMMUNICATION_MODULE_KEY = "FenberenServiceDesk";
	private static final String COMMUNICATION_MODULE_NAME = "Fenberen Service Desk Server";
	private static final String SPECIFIC_VIEW_CLASS = "FenberenServiceDeskPlugin";

	/**
	 * Profile parameter names read through getParameterValue; reinitializationRequired compares
	 * exactly these three values to decide whether the connection must be rebuilt.
	 */
	private static final String WS_URL_PARAM_KEY = "WS_URL";
	private static final String USERNAME_PARAM_KEY = "Username";
	private static final String PASSWORD_PARAM_KEY = "Password";

	/**
	 * Profile the current invoker was built from. It is null before the first initialize and
	 * during a rebuild, which makes the next call rebuild.
	 */
	private CommunicationModuleProfileDTO profileInUse;
	/**
	 * Connection to the remote ticket service, replaced as a whole by initialize; every service
	 * method reaches the remote side only through this field.
	 */
	private TicketServiceInvoker invoker;

	public FenberenServiceDeskCommunicationProvider() {
		super("FenberenServiceDeskPlugin.swf", "FenberenServiceDeskPluginLocale.swf");
	}

	@Override
	public CommunicationModuleDTO getDefinition() {
		// The interface name comes from getServiceInterface, so the definition and the class
		// returned there always agree.
		CommunicationModuleDTO moduleDefinition = new CommunicationModuleDTO();
		moduleDefinition.setName(COMMUNICATION_MODULE_NAME);
		moduleDefinition.setKey(COMMUNICATION_MODULE_KEY);
		moduleDefinition.setCommunicationInterface(getServiceInterface()
				.getName());
		moduleDefinition.setSpecificViewClass(SPECIFIC_VIEW_CLASS);
		return moduleDefinition;
	}

	@Override
	public Map<String, String> getDefaultProfileParameters() {
		// Defaults for a new profile hold one entry for each of the three keys that initialize
		// reads.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(USERNAME_PARAM_KEY, "admin");
		parameters.put(PASSWORD_PARAM_KEY, "pass");
		parameters.put(WS_URL_PARAM_KEY,
				"http://localhost:9250/eTroubleticketing-fds/ws/ticketService.wsdl");
		return parameters;
	}

	@Override
	public ServiceDeskCommunicationService getService() {
		// The provider implements the service interface itself, so callers get this instance and
		// each call goes through callWrapped.
		return this;
	}

	@Override
	public Class<ServiceDeskCommunicationService> getServiceInterface() {
		return ServiceDeskCommunicationService.class;
	}

	@Override
	public CommunicationProviderTestResult test(final CommunicationModuleProfileDTO profile) {
		// Result code 0 means the profile could be initialized; 1 means failure, with an optional
		// translation key giving the reason.
		CommunicationProviderTestResult result = null;

		try {

			// Builds or reuses the invoker exactly as a service call would; success means
			// TicketServiceInvoker was initialized and started without throwing.
			initialize(profile);

			result = new CommunicationProviderTestResult(
					0, null);
		} catch (InactiveProfileException e) {
			result = new CommunicationProviderTestResult(
					1,
					e.getTranslationKey());
		} catch (Throwable throwable) {
			// Failures are classified by searching the message text, and the first match wins. A
			// message holding "User or password is invalid." yields code 1 with
			// "test.result.authenticationFailure". A null message, or one matching none of the
			// four texts, falls through to code 1 with no key.
			if (throwable.getMessage() != null) {
				if (throwable.getMessage().contains("InaccessibleWSDLException")) {
					result = new CommunicationProviderTestResult(
							1,
							"test.result.connectionFailure");
				} else if (throwable.getMessage().contains("User or password is invalid.")) {
					result = new CommunicationProviderTestResult(
							1,
							"test.result.authenticationFailure");
				} else if (throwable.getMessage().contains("Permission denied. Insufficient rights.")) {
					result = new CommunicationProviderTestResult(
							1,
							"test.result.authorizationFailure");
				} else if (throwable.getMessage().contains("MalformedURLException")) {
					result = new CommunicationProviderTestResult(
							1,
							"test.result.malformedUrl");
				}
			}
			if (null == result) {
				result = new CommunicationProviderTestResult(
						1, null);
			}
		}
		return result;
	}

	/**
	 * Resolves the profile and makes sure the invoker matches it. A null profile means the
	 * module's default profile; if that is null too, nothing happens and any existing invoker is
	 * kept. An inactive profile throws before any connection work.
	 */
	private void initialize(CommunicationModuleProfileDTO profile)
			throws InactiveProfileException {
		if (profile == null) {
			profile = getDefaultProfile();
		}
		if (profile != null) {
			if (!profile.isActive()) {
				throw new InactiveProfileException();
			}
			// Double-checked: the outer test avoids taking the lock when nothing changed, and the
			// inner one, under the lock on this, stops two threads from both rebuilding. The lock
			// is reentrant, so it is fine that callWrapped already holds it.
			if (reinitializationRequired(profile)) {
				synchronized (this) {
					if (reinitializationRequired(profile)) {
						if (profile != null) {
							// Clearing profileInUse first means that if initialize or
							// startInternals throws, the next call sees no profile in use and
							// rebuilds instead of reusing a half-built invoker.
							profileInUse = null;
							if (invoker != null) {
								// The old invoker is shut down before its replacement is created.
								invoker.shutdown();
							}
							invoker = new TicketServiceInvoker();
							invoker.initialize(getParameterValue(profile,
									WS_URL_PARAM_KEY),
									getParameterValue(profile,
											USERNAME_PARAM_KEY),
									getParameterValue(profile,
											PASSWORD_PARAM_KEY));
							invoker.startInternals();
							profileInUse = profile;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when there is no invoker or no profile in use, or when any of the three
	 * connection parameters differ as strings. For example, the same URL and user name with a
	 * changed password gives true, and the connection is rebuilt. A change confined to fields
	 * other than these three gives false.
	 */
	private boolean reinitializationRequired(CommunicationModuleProfileDTO newProfile) {
		boolean required = false;
		if (invoker != null && profileInUse != null) {
			String usernameInUse = getParameterValue(profileInUse,
					USERNAME_PARAM_KEY);
			String passwordInUse = getParameterValue(profileInUse,
					PASSWORD_PARAM_KEY);
			String wsUrlInUse = getParameterValue(profileInUse, WS_URL_PARAM_KEY);

			String usernameInRequest = getParameterValue(newProfile,
					USERNAME_PARAM_KEY);
			String passwordInRequest = getParameterValue(newProfile,
					PASSWORD_PARAM_KEY);
			String wsUrlInRequest = getParameterValue(newProfile,
					WS_URL_PARAM_KEY);

			required = invoker == null
					|| profileInUse == null
					|| !usernameInUse.equals(usernameInRequest)
					|| !passwordInUse.equals(passwordInRequest)
					|| !wsUrlInUse.equals(wsUrlInRequest);
		} else {
			required = true;
		}
		return required;
	}

	private CommunicationModuleProfileDTO getDefaultProfile() {
		return notificationService.getDefaultProfile(COMMUNICATION_MODULE_KEY);
	}

	/**
	 * Runs one remote call for the given profile. Under the lock on this, the invoker is checked
	 * or rebuilt and then the callable runs, so calls from several threads go one at a time and
	 * never see the invoker swapped mid-call. An InactiveProfileException is rethrown unchanged.
	 * Other failures become a CommunicationServiceException carrying the same translation keys
	 * that test uses, or a RuntimeException wrapping the cause when the message is null or
	 * unmatched.
	 */
	private <T> T callWrapped(Callable<T> callable,
			CommunicationModuleProfileDTO profile)
			throws CommunicationServiceException {
		try {
			synchronized (this) {
				initialize(profile);
				return callable.call();
			}
		} catch (InactiveProfileException e) {
			throw e;
		} catch (Throwable throwable) {
			if (throwable.getMessage() != null) {
				if (throwable.getMessage().contains("InaccessibleWSDLException")) {
					throw new CommunicationServiceException("test.result.connectionFailure");
				} else if (throwable.getMessage().contains("User or password is invalid.")) {
					throw new CommunicationServiceException("test.result.authenticationFailure");
				} else if (throwable.getMessage().contains("Permission denied. Insufficient rights.")) {
					throw new CommunicationServiceException("test.result.authorizationFailure");
				} else if (throwable.getMessage().contains("MalformedURLException")) {
					throw new CommunicationServiceException("test.result.malformedUrl");
				} else {
					throw new RuntimeException(throwable);
				}
			} else {
				throw new RuntimeException(throwable);
			}
		}
	}

	// Service

	@Override
	public void registerTicket(CommunicationModuleProfileDTO profile,
			final long ticketId, final TicketResolutionHandler handler,
			final Object parameters) throws CommunicationServiceException {

		// registerTicket has no result, so the callable returns null; callWrapped is used here
		// only for initialization and error mapping.
		callWrapped(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				invoker.registerTicket(ticketId, handler, parameters);
				return null;
			}
		}, profile);

	}

	@Override
	public long createTicket(CommunicationModuleProfileDTO profile,
			final String subject, final String description,
			final String assignedSystem, final Long urgencyId,
			final Long priorityId, final String message,
			final String messageContent, final String assignedLoginString,
			final String assignedAccountUserName)
			throws CommunicationServiceException {
		// Arguments are final so the anonymous Callable can capture them; the boxed id returned
		// through callWrapped is unboxed to long.
		return callWrapped(new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				return invoker.createTicket(subject, description,
						assignedSystem, urgencyId, priorityId, message,
						messageContent, assignedLoginString,
						assignedAccountUserName);
			}
		}, profile);
	}

	@Override
	public Long getStatusId(CommunicationModuleProfileDTO profile,
			final String statusName) throws CommunicationServiceException {
		return callWrapped(new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				return invoker.getStatusId(statusName);
			}
		}, profile);
	}

	@Override
	public long getTicketResolution(CommunicationModuleProfileDTO profile,
			final long ticketId) throws CommunicationServiceException {
		return callWrapped(new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				return invoker.getTicketResolution(ticketId);
			}
		}, profile);
	}

	@Override
	public void resolveTicket(CommunicationModuleProfileDTO profile,
			final long ticketId, final long statusId, final long resolutionId,
			final boolean save) throws CommunicationServiceException {
		// A void remote operation, so the Callable<Long> just returns null.
		callWrapped(new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				invoker.resolveTicket(ticketId, statusId, resolutionId, save);
				return null;
			}
		}, profile);
	}

	@Override
	public long getTicketStatus(CommunicationModuleProfileDTO profile,
			final long ticketId) throws CommunicationServiceException {
		return callWrapped(new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				return invoker.getTicketStatus(ticketId);
			}
		}, profile);
	}

	@Override
	public void unregisterTicket(CommunicationModuleProfileDTO profile,
			final long ticketId) throws CommunicationServiceException {
		callWrapped(new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				invoker.unregisterTicket(ticketId);
				return null;
			}
		}, profile);
	}

	@Override
	public List<CategoryDTO> getCategories(CommunicationModuleProfileDTO profile,
			final long rootId) throws CommunicationServiceException {
		// A null list from the invoker gives null, not an empty list, and null entries are
		// skipped. Three categories with one null therefore yield two CategoryDTOs. Only id, code
		// and name are copied.
		return callWrapped(new Callable<List<CategoryDTO>>() {
			
			@Override
			public List<CategoryDTO> call() throws Exception {
				List<CategoryDTO> result = null;
				List<Category> categories = invoker.getCategories(rootId);
				if (null != categories) {
					result = new ArrayList<CategoryDTO>();
					for (Category category : categories) {
						if (null != category) {
							CategoryDTO newCategory = new CategoryDTO();
							newCategory.setCategoryId(category.getCategoryId());
							newCategory.setCategoryCode(category
									.getCategoryCode());
							newCategory.setName(category.getName());
							result.add(newCategory);
						}
					}
				}
				return result;
			}
		}, profile);
	}

	@Override
	public List<UrgencyDTO> getUrgencies(CommunicationModuleProfileDTO profile) throws CommunicationServiceException {
		// Same conversion as getCategories, but only id and name are copied.
		return callWrapped(new Callable<List<UrgencyDTO>>() {
			
			@Override
			public List<UrgencyDTO> call() throws Exception {
				List<UrgencyDTO> result = null;
				List<Urgency> urgencies = invoker.getUrgencies();
				if (null != urgencies) {
					result = new ArrayList<UrgencyDTO>();
					for (Urgency urgency : urgencies) {
						if (null != urgency) {
							UrgencyDTO newUrgency = new UrgencyDTO();
							newUrgency.setId(urgency.getId());
							newUrgency.setName(urgency.getName());
							result.add(newUrgency);
						}
					}
				}
				return result;
			}
		}, profile);
	}

	@Override
	public List<PriorityDTO> getPriorities(CommunicationModuleProfileDTO profile) throws CommunicationServiceException {
		return callWrapped(new Callable<List<PriorityDTO>>() {
			
			@Override
			public List<PriorityDTO> call() throws Exception {
				List<PriorityDTO> result = null;
				List<Priority> priorities = invoker.getPriorities();
				if (null != priorities) {
					result = new ArrayList<PriorityDTO>();
					for (Priority priority : priorities) {
						if (null != priority) {
							PriorityDTO newPriority = new PriorityDTO();
							newPriority.setId(priority.getId());
							newPriority.setName(priority.getName());
							result.add(newPriority);
						}
					}
				}
				return result;
			}
		}, profile);
	}

	@Override
	public List<StatusDTO> getStatuses(CommunicationModuleProfileDTO profile) throws CommunicationServiceException {
		return callWrapped(new Callable<List<StatusDTO>>() {
			
			@Override
			public List<StatusDTO> call() throws Exception {
				List<StatusDTO> result = null;
				List<Status> statuses = invoker.getStatuses();
				if (null != statuses) {
					result = new ArrayList<StatusDTO>();
					for (Status status : statuses) {
						if (null != status) {
							StatusDTO newStatus = new StatusDTO();
							newStatus.setId(status.getId());
							newStatus.setName(status.getName());
							result.add(newStatus);
						}
					}
				}
				return result;
			}
		}, profile);		
	}

	@Override
	public List<ResolutionDTO> getResolutions(CommunicationModuleProfileDTO profile) throws CommunicationServiceException {
		return callWrapped(new Callable<List<ResolutionDTO>>() {

			@Override
			public List<ResolutionDTO> call() throws Exception {
				List<ResolutionDTO> result = null;
				List<Resolution> resolutions = invoker.getResolutions();
				if (null != resolutions) {
					result = new ArrayList<ResolutionDTO>();
					for (Resolution resolution : resolutions) {
						if (null != resolution) {
							ResolutionDTO newResolution = new ResolutionDTO();
							newResolution.setId(resolution.getId());
							newResolution.setName(resolution.getName());
							result.add(newResolution);
						}
					}
				}
				return result;
			}
		}, profile);
	}

	@Override
	public TicketDTO getTicket(CommunicationModuleProfileDTO profile,
			final long ticketId) throws CommunicationServiceException {
		// Returns null when the invoker finds no ticket; otherwise it copies the eight fields set
		// below, and no other field of the remote ticket is carried over.
		return callWrapped(new Callable<TicketDTO>() {

			@Override
			public TicketDTO call() throws Exception {
				TicketDTO result = null;
				Ticket ticket = invoker.getTicket(ticketId);
				if (null != ticket) {
					result = new TicketDTO();
					result.setTicketId(ticket.getTicketId());
					result.setCategoryId(ticket.getCategoryId());
					result.setDescription(ticket.getDescription());
					result.setPriorityId(ticket.getPriorityId());
					result.setResolutionId(ticket.getResolutionId());
					result.setStatusId(ticket.getStatusId());
					result.setSubject(ticket.getSubject());
					result.setUrgencyId(ticket.getUrgencyId());
				}
				return result;
			}
		}, profile);
	}
	
}
