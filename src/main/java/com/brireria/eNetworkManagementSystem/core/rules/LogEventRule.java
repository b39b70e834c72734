package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.DescriptionEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.ListenerTypeEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.OidEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SeverityEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.VarBindsEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.NegEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rule that saves matching events to a local file.<br/>
 * This rule filters on the event's oid or description or variable bindings or listener type or severity. Matching
 * events get saved to a text file.
 */

@Rule(name = "Log event", description = "Logs events to file.", priority = 200, multiconfigurable = true)
public class LogEventRule extends BaseStatefulRule {

	/**
	 * Indexed by the event's numeric severity, so only 0 to 7 map to a name. For example, severity
	 * 3 is logged as "Error", and any other value is logged as "Unknown".
	 */
	private static final String[] severities = new String[] { "Emergency", "Alert", "Critical",
		"Error", "Warning", "Notice", "Informational", "Debug" };

	/**
	 * annotKey for output parameter {@link #pathToFile}.
	 */
	public static final String pathToLogFile_annotKey = "pathToFile";

	/**
	 * annotName for output parameter {@link #pathToFile}.
	 */
	private static final String pathToLogFile_annotName = "Path to log file";

	/**
	 * annotDescription for output parameter {@link #pathToFile}.
	 */
	private static final String pathToLogFile_annotDesc = "Path to file where events are logged.";

	/**
	 * SNMP OID of triggering event(s). Leave empty to accept all.
	 */
	@RuleParameter(key = "event.oid", name = "Event OID", description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Collection<String> queryEvents;

	/**
	 * SNMP OID of EXCLUDED event(s). Leave empty to accept all.
	 */
	@RuleParameter(key = "event.excluded.oid", name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> excludedEvents;

	/**
	 * Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.
	 */
	@RuleParameter(key = "event.description", name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsDescription;

	/**
	 * Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.
	 */
	@RuleParameter(key = "event.varBinds", name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsVarBinds;

	/**
	 * The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.
	 */
	@RuleParameter(key = "event.severity", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsSeverity;

	/**
	 * Type of accepted events. Events of type different than this value will not be processed.
	 */
	@RuleParameter(key = "event.type", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsListenerType;

	/**
	 * 	Path to file where events are logged.
	 */
	@RuleParameter(key="pathToFile"
		, name = pathToLogFile_annotName
		, description = pathToLogFile_annotDesc
		, required = true
		, type = RuleParameterTypes.STRING
		, value = ""
		, category = RuleParameterCategory.OUTPUT_ATTRIBUTE
		, multiconfigurable = true)
	private String pathToFile;

	/**
	 * These stay null while pathToFile is null. process then skips writing but still marks the
	 * event as processed.
	 */
	private File logFile;
	private FileWriter fileWriter;
	private BufferedWriter writer;

	/**
	 * Create a new LogEventRule based on a given filter DTO with given list of parameters, using given service manager for communication with server.
	 * @param rule Filter DTO with basic rule configuration.
	 * @param ruleParameters list of rule parameters (arguments).
	 * @param serviceManager {@link RemoteServiceManager} for communication with server.
	 * @param eventWindow Rule event window that contains incoming events.
	 */
	public LogEventRule(FilterDTO rule, Map<String, Object> ruleParameters,
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
		// A file that cannot be opened is rethrown unchecked, so constructing the rule fails
		// instead of producing a rule with no writer.
		try {
			initialize();
		} catch (IOException e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the pathToFile key is checked; any other key, or null, yields an empty map. Validation
	 * creates the file on disk when it does not exist yet.
	 */
	public Map<Locales, String> validateParameter(String parameterKey) {
		Map<Locales, String> result = new HashMap<Locales, String>();

		if (parameterKey != null && parameterKey.equals(pathToLogFile_annotKey)) {
			if (pathToFile == null || pathToFile.isEmpty()) {
				result.put(
					Locales.EN_US
					, "Path to log file cannot be empty."
				);
			} else {
				File file = new File(pathToFile);
				if (!file.exists()) {
					try {
						// An IOException here, for example from a missing parent directory,
						// records an error. The isFile check below then runs on a path that still
						// does not exist.
						file.createNewFile();
					} catch (IOException e) {
						result.put(
							Locales.EN_US
							, "Cannot create file: " + pathToFile
						);
					}
				}
				// Both messages use the EN_US key, so this put replaces an earlier "Cannot create
				// file" message. A path that exists but is not a regular file, such as a
				// directory, also ends here.
				if (!file.isFile()) {
					result.put(
						Locales.EN_US
						, "Incorrect path to log file: " + pathToFile
					);

					if (file.exists()) {
						file.delete();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Each filter is added only when its parameter is set and non-empty, so an unset parameter
	 * narrows nothing.
	 */
	protected List<EventFilter> createEventFilters() {
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();

		if(queryEvents != null && queryEvents.size() > 0) {
			eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
		}

		if(excludedEvents != null && excludedEvents.size() > 0) {
			// Excluded OIDs reuse the OID filter, wrapped in NegEventFilter.
			eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), excludedEvents)));
		}

		if (queryEventsDescription != null && !queryEventsDescription.isEmpty()) {
			eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(), queryEventsDescription));
		}

		if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
			eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(), queryEventsVarBinds));
		}

		if (queryEventsSeverity != null) {
			eventFilters.add(new SeverityEventFilter(getRuleLogHeader(), queryEventsSeverity));
		}

		if (queryEventsListenerType != null) {
			eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
		}

		return eventFilters;
	}

	/**
	 * Initiates needed resources.
	 * @param filter Filter DTO with basic rule configuration.
	 * @param ruleParameters map with rule parameters (as keys) and their values.
	 */
	@Override
	public void reload(FilterDTO filter, Map<String, Object> ruleParameters) {
		super.reload(filter, ruleParameters);
		try {
			// Parameters may have changed, so the writers are rebuilt from the current pathToFile.
			// A null path leaves the previous writers in place.
			initialize();
		} catch (IOException e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
	}
	private void initialize() throws IOException {
		// A null path leaves logFile and both writers untouched.
		if (this.pathToFile != null) {
			this.logFile = new File(this.pathToFile);

			if (!logFile.exists()) {
				logFile.createNewFile();
			}

			// Append mode keeps earlier log lines across reloads and reopenings.
			this.fileWriter = new FileWriter(logFile, true);
			this.writer = new BufferedWriter(fileWriter);
		}
	}

	@Override
	public void process(EventDTO event) {
		// Any failure, including a failed retry, is logged and marks the event NOT_FIT instead of
		// propagating.
		try {
			if (this.writer != null) {
				try {
					this.writer.write(createEventLog(event));
					this.writer.newLine();
					// Flushing per event puts each line on disk before the writers are closed
					// below.
					this.writer.flush();
				} catch (IOException e) {
					// Closing the writers in the finally block means the next event's first write
					// throws IOException on the closed stream. That event is then written here
					// after reopening the file. A second failure goes to the outer catch.
					initialize();
					this.writer.write(createEventLog(event));
					this.writer.newLine();
					this.writer.flush();
				} finally {
					// Both writers are closed after every event, whichever branch ran. Each close
					// is guarded so that a close failure neither skips the other close nor changes
					// the event's status.
					if (this.fileWriter != null) {
						try {
							this.fileWriter.close();
						} catch (Throwable t) {
							logger.error(t, t);
						}
					}
					if (this.writer != null) {
						try {
						this.writer.close();
						} catch (Throwable t) {
							logger.error(t, t);
						}
					}
				}
			}

			// Reached even when no writer exists, so an event is marked processed without being
			// logged if no path is set.
			eventWindow.markEventAsProcessed(event, filter.getId());
		}catch(Throwable t){
			logger.error(t, t);
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}

	/**
	 * Creates event log string.
	 * @param event {@link EventDTO} to evaluate.
	 * @return String with log for event.
	 */
	private String createEventLog(EventDTO event) {
		// Produces "date;severity;sourceIP;oid;description;" with a trailing separator. Null
		// fields are left empty, and a null event gives an empty string.
		StringBuilder result = new StringBuilder();

		if (event != null) {
			if (event.getDate() != null) {
				result.append(event.getDate());
			}
			result.append(";");

			if (event.getSeverity() >= 0 && event.getSeverity() < severities.length) {
				result.append(severities[event.getSeverity()]);
			} else {
				result.append("Unknown");
			}
			result.append(";");

			result.append(event.getSourceIP() != null ? event.getSourceIP() : "");
			result.append(";");

			result.append(event.getOid() != null ? event.getOid() : "");
			result.append(";");

			result.append(event.getDescription() != null ? event.getDescription() : "");
			result.append(";");
		}

		return result.toString();
	}
}
