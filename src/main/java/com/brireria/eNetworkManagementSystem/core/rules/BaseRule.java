/*
 * Base of the Event Dispatcher's rules. The constructor stores the filter, service manager and
 * event window, then runs configure to fill the subclass's annotated fields. execute takes the
 * window's waiting events for this filter and sorts them by date. It runs each event through the
 * lazily built event filters and hands those that pass to the subclass's process, which marks
 * them. The protected helpers build internal events, link an event under a parent, find the
 * interface an event concerns and fill placeholders in text, all reaching remote services through
 * the service manager.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.VariableBindingDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.rules.EmbeddedRuleParameter;
import com.brireria.eNetworkManagementSystem.utils.rules.EmbeddedRuleParameterId;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A processing rule of the Event Dispatcher, made for one filter. The filter's parameters set the
 * rule's {@link RuleParameter} fields by key, converted to each field's type (a list from comma
 * separated text, a date from "yyyy-MM-dd HH:mm:ss"); a parameter the filter leaves out takes the
 * annotation's value, and an empty value means none. An {@link EmbeddedRuleParameter} field takes
 * one group object per group id from lines "groupId.key=value" under its key. Each run hands
 * {@link #process(EventDTO)} the waiting events, oldest first, that pass all the rule's event
 * filters; the events the rule leaves unmarked do not fit it.
 */
public abstract class BaseRule {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String IF_INDEX_OID = "1.3.6.1.2.1.2.2.1.1.";
	private static final String INTERFACE_ID_OID = "1.3.6.1.4.1.21340.1.2.1.3.0.5";

	protected final Logger logger = Logger.getLogger(getClass());
	protected FilterDTO filter;
	protected RemoteServiceManager serviceManager;
	protected RuleEventWindow eventWindow;
	/**
	 * Orders events oldest first, with undated events before all dated ones: a null date against
	 * any date gives -1, and two null dates compare equal.
	 */
	protected Comparator<EventDTO> eventDateComparator = new Comparator<EventDTO>() {
		public int compare(EventDTO a, EventDTO b) {
			if (a.getDate() == null || b.getDate() == null) {
				return a.getDate() == null ? (b.getDate() == null ? 0 : -1) : 1;
			}
			return a.getDate().compareTo(b.getDate());
		}
	};
	/**
	 * Built on first use by getEventFilters and reset to null by configure, so the filters always
	 * reflect the current parameter fields.
	 */
	private List<EventFilter> eventFilters;

	/**
	 * configure runs inside this constructor, before the subclass's field initializers. A
	 * parameter field given an initializer would have its configured value overwritten once the
	 * subclass constructor continues, so such fields must have none.
	 */
	public BaseRule(FilterDTO filter, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager,
			RuleEventWindow eventWindow) {
		this.filter = filter;
		this.serviceManager = serviceManager;
		this.eventWindow = eventWindow;
		configure(ruleParameters);
	}

	/**
	 * Sets the parameter fields and validates each parameter; the event filters are built anew at
	 * their next use, once the rule's own fields are set.
	 */
	protected void configure(Map<String, Object> ruleParameters) {
		List<Field> fields = new ArrayList<Field>();
		// Walks from the concrete class up to, but not including, BaseRule, so annotated fields of
		// intermediate classes are found too.
		for (Class<?> type = getClass(); type != BaseRule.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(RuleParameter.class)) {
					fields.add(field);
				} else if (field.isAnnotationPresent(EmbeddedRuleParameter.class)) {
					// Embedded fields are set at once: text goes through embeddedGroups, while any
					// other value, null included, is stored as given.
					Object value = ruleParameters == null ? null
							: ruleParameters.get(field.getAnnotation(EmbeddedRuleParameter.class).key());
					try {
						field.setAccessible(true);
						field.set(this, value instanceof String ? embeddedGroups((String) value, field) : value);
					} catch (Exception e) {
						throw new IllegalArgumentException(getRuleLogHeader() + "Parameter "
								+ field.getAnnotation(EmbeddedRuleParameter.class).key() + " cannot take the value " + value, e);
					}
				}
			}
		}
		for (Field field : fields) {
			RuleParameter parameter = field.getAnnotation(RuleParameter.class);
			Object value = ruleParameters == null ? null : ruleParameters.get(parameter.key());
			try {
				field.setAccessible(true);
				field.set(this, convert(value == null ? parameter.value() : value, field));
			} catch (Exception e) {
				throw new IllegalArgumentException(getRuleLogHeader() + "Parameter " + parameter.key()
						+ " cannot take the value " + value, e);
			}
			// Only a missing map entry triggers the warning, even though the annotation's value is
			// then used; an entry with empty text stays silent.
			if (parameter.required() && value == null) {
				logger.warn(getRuleLogHeader() + "Required parameter " + parameter.key() + " is not set.");
			}
		}
		// Runs only after every field is set, so validateParameter may read other parameters; its
		// messages are only logged and never stop configuration.
		for (Field field : fields) {
			String key = field.getAnnotation(RuleParameter.class).key();
			Map<Locales, String> messages = validateParameter(key);
			if (messages != null && !messages.isEmpty()) {
				logger.warn(getRuleLogHeader() + "Parameter " + key + ": " + messages.values());
			}
		}
		eventFilters = null;
	}

	/**
	 * One object of the field's element type per group id of the "groupId.key=value" lines, its
	 * parameter fields set by key as the rule's own are.
	 */
	private static ArrayList<Object> embeddedGroups(String lines, Field field) throws Exception {
		Map<Integer, Map<String, String>> groups = new LinkedHashMap<Integer, Map<String, String>>();
		// Skips blank lines and lines with no dot, and lines whose '=' is missing or comes before
		// the first dot; for example, "x=1.2" is ignored.
		for (String line : lines.split("\n")) {
			int dot = line.indexOf('.');
			int equals = line.indexOf('=');
			if (line.trim().isEmpty() || dot < 0 || equals < dot) {
				continue;
			}
			// The text before the first dot must be an integer, or the NumberFormatException
			// surfaces from configure as an IllegalArgumentException.
			Integer id = Integer.valueOf(line.substring(0, dot).trim());
			if (!groups.containsKey(id)) {
				groups.put(id, new LinkedHashMap<String, String>());
			}
			// Keys are trimmed but values keep their spaces, and a repeated key in one group keeps
			// its last value. For "2.a=x", "1.a=y", "2.b=z", the groups come out in first-seen
			// order: 2 {a=x, b=z}, then 1 {a=y}.
			groups.get(id).put(line.substring(dot + 1, equals).trim(), line.substring(equals + 1));
		}
		// The field must be declared with a type argument, such as List<Group>, or this cast
		// fails; newInstance also needs an accessible no-argument constructor.
		Class<?> groupType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
		ArrayList<Object> result = new ArrayList<Object>();
		for (Map.Entry<Integer, Map<String, String>> group : groups.entrySet()) {
			Object parameters = groupType.newInstance();
			// Only the group class's own declared fields are read, not its superclasses';
			// unannotated fields keep their initial values.
			for (Field groupField : groupType.getDeclaredFields()) {
				groupField.setAccessible(true);
				if (groupField.isAnnotationPresent(EmbeddedRuleParameterId.class)) {
					groupField.set(parameters, group.getKey());
				} else if (groupField.isAnnotationPresent(RuleParameter.class)) {
					String value = group.getValue().get(groupField.getAnnotation(RuleParameter.class).key());
					groupField.set(parameters,
							convert(value == null ? groupField.getAnnotation(RuleParameter.class).value() : value, groupField));
				}
			}
			result.add(parameters);
		}
		return result;
	}

	/**
	 * Text is trimmed before parsing, but a String field receives the original untrimmed value.
	 * Text for a type not handled below comes back unchanged, as does any value that is neither
	 * text nor a collection.
	 */
	private static Object convert(Object value, Field field) throws ParseException {
		Class<?> type = field.getType();
		if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.isEmpty()) {
				return null;
			} else if (type == String.class) {
				return value;
			} else if (Collection.class.isAssignableFrom(type)) {
				List<String> items = new ArrayList<String>();
				// " a, b;;a " becomes [a, b, a], and a Set field then gets [a, b] in that order.
				for (String item : text.split("[,;\\n]")) {
					if (!item.trim().isEmpty()) {
						items.add(item.trim());
					}
				}
				value = items;
			} else if (type == Integer.class || type == int.class) {
				// Bad digits throw NumberFormatException, whereas Boolean.valueOf yields false for
				// anything other than "true" in any letter case.
				return Integer.valueOf(text);
			} else if (type == Long.class || type == long.class) {
				return Long.valueOf(text);
			} else if (type == Boolean.class || type == boolean.class) {
				return Boolean.valueOf(text);
			} else if (type == Double.class || type == double.class) {
				return Double.valueOf(text);
			} else if (type == Date.class) {
				// Parses in the default time zone, and parse ignores any text after a valid date.
				return new SimpleDateFormat(DATE_FORMAT).parse(text);
			}
		}
		// Collections, whether just split or passed in, are copied so the field never shares the
		// caller's collection: a Set field gets an order-keeping LinkedHashSet, any other field a
		// new ArrayList.
		if (value instanceof Collection && Collection.class.isAssignableFrom(type)) {
			return Set.class.isAssignableFrom(type) ? new LinkedHashSet<Object>((Collection<?>) value)
					: new ArrayList<Object>((Collection<?>) value);
		}
		return value;
	}

	/**
	 * The event filters an event must all pass to reach {@link #process(EventDTO)}.
	 */
	protected abstract List<EventFilter> createEventFilters();

	/**
	 * Processes one event that passed the event filters, and marks it in the event window.
	 */
	public abstract void process(EventDTO event);

	/**
	 * Checks the parameter of the given key.
	 * 
	 * @return the messages of what is wrong with it; none when it is right
	 */
	public abstract Map<Locales, String> validateParameter(String parameterKey);

	protected List<EventFilter> getEventFilters() {
		if (eventFilters == null) {
			eventFilters = createEventFilters();
		}
		return eventFilters;
	}

	public void execute() {
		// Copied so that sorting leaves the window's own collection untouched.
		List<EventDTO> events = new ArrayList<EventDTO>(eventWindow.getAvailableEvents(filter.getId()));
		Collections.sort(events, eventDateComparator);
		for (EventDTO event : events) {
			boolean passes = true;
			for (EventFilter eventFilter : getEventFilters()) {
				// && stops calling later filters once one fails, so a filter cannot count on
				// seeing every event.
				passes = passes && eventFilter.filterEvent(event);
			}
			if (passes) {
				process(event);
			}
		}
		// Comes after the loop, once process has marked the events it handled.
		eventWindow.markAllEventsAsNotFit(filter.getId());
	}

	/**
	 * A new event of this rule, not yet saved; a device id or managed object id not above 0 means
	 * none.
	 */
	protected EventDTO createEvent(String sourceIP, String description, int severity, AdditionalInfoDTO info,
			long deviceId, Long managedObjectId, String oid, Integer listenerType) {
		DeviceDTO device = deviceId > 0 ? getService(DeviceService.class).getDeviceById(deviceId, false) : null;
		EventDTO event = createEvent(description, info, oid, device, managedObjectId, 0, severity);
		// Status is 0, and the sourceIP and listenerType set here replace the device address and
		// internal type set by the other overload, even when they are null.
		event.setSourceIP(sourceIP);
		event.setListenerType(listenerType);
		return event;
	}

	/**
	 * A new event of this rule on the device (may be null), not yet saved, from this worker.
	 */
	protected EventDTO createEvent(String description, AdditionalInfoDTO info, String oid, DeviceDTO device,
			Long managedObjectId, int status, Integer severity) {
		EventDTO event = new EventDTO();
		event.setDate(new Date());
		event.setDescription(description);
		event.setInfo(info);
		event.setOid(oid);
		event.setParentDevice(device);
		if (device != null) {
			event.setSourceIP(device.getAddress());
			event.setDeviceName(device.getName());
		}
		// Null and ids of 0 or below both leave the event without a managed object.
		event.setParentMO(managedObjectId != null && managedObjectId > 0 ? managedObjectId : null);
		event.setStatus(status);
		event.setSeverity(severity);
		event.setListenerType(Constants.INTERNAL_LISTENER);
		return event;
	}

	/**
	 * Puts the event under the parent event; the parent is saved first if it is new. The link is
	 * saved with the event.
	 */
	protected void correlateEvents(EventDTO parent, EventDTO event) {
		// The parent's id is read only after the save, so the child takes whatever id the save
		// left on the parent.
		if (parent.getEventId() == 0) {
			eventWindow.saveEvent(parent, getService(EventService.class));
		}
		event.getParentEventIds().add(parent.getEventId());
		logger.debug(getRuleLogHeader() + "Event " + event.getDescription() + " put under event " + parent.getEventId());
	}

	/**
	 * The index of the interface the event is about: its ifIndex varbind, its interfaceId
	 * varbind, or the index of the interface that is its managed object; null for none.
	 */
	protected Long isEventForInterface(EventDTO event) {
		if (event.getInfo() != null) {
			for (VariableBindingDTO binding : event.getInfo().getVariableBindings()) {
				// A leading dot is dropped so both OID forms compare alike. ifIndex OIDs match by
				// prefix and the interfaceId OID only exactly, and the first binding whose value
				// is all digits wins: IF_INDEX_OID + "4" with value "12" gives 12, while "12a" is
				// skipped.
				String oid = binding.getOid().startsWith(".") ? binding.getOid().substring(1) : binding.getOid();
				if ((oid.startsWith(IF_INDEX_OID) || oid.equals(INTERFACE_ID_OID)) && binding.getValue().matches("\\d+")) {
					return Long.valueOf(binding.getValue());
				}
			}
		}
		// Reached only when no binding matched; a managed object that is not an IPInterfaceDTO
		// gives null.
		ManagedObjectDTO managedObject = event.getParentMO() == null ? null
				: getService(ManagedObjectService.class).getManagedObjectById(event.getParentMO());
		return managedObject instanceof IPInterfaceDTO ? ((IPInterfaceDTO) managedObject).getIndex() : null;
	}

	protected String getRuleLogHeader() {
		return String.format("[%s (filter %d)] ", filter.getName(), filter.getId());
	}

	protected <T> T getService(Class<T> serviceInterface) {
		return serviceManager.get(serviceInterface);
	}

	/**
	 * Replaces in the text %DATE% by the event's date, %DESC% by its description, %SOURCE% by its
	 * source address and %VARBIND% by its additional info; what the event lacks becomes empty.
	 */
	protected String substituteWildcards(EventDTO event, String text) {
		// Replacements run in order on the growing text, so a description that contains %SOURCE%
		// has it replaced too, and every occurrence is replaced.
		return text.replace("%DATE%", event.getDate() == null ? "" : event.getDate().toString())
				.replace("%DESC%", event.getDescription() == null ? "" : event.getDescription())
				.replace("%SOURCE%", event.getSourceIP() == null ? "" : event.getSourceIP())
				.replace("%VARBIND%", event.getInfoText() == null ? "" : event.getInfoText());
	}
}
