package fenberen.bss.enetworkmanagementsystem.modules.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.utils.WMIUtils;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * This class is designed to receive status information of IIS Web Server.
 * 
 */
public class IISCounter implements CounterProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(IISCounter.class);

	/**
	 * Used as both name and type in getDefinition.
	 */
	private final static String counterName = "IIS";

	/**
	 * 
	 * @return name of counter
	 */
	public static String getName() {
		return counterName;
	}

	/**
	 * Method for probing IISCounter status information
	 */
	public String probeStatistics(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {

		logger.debug("Starting IIS counter");

		String value = null;
		String hostname = (String) params.get("host");
		String username = (String) params.get("user");
		String password = (String) params.get("password");
		String namespace = (String) params.get("namespace");
		String query = (String) params.get("query");
		String domain = "";

		try {
			JISession dcomSession = null;
			try {

				// A login such as "CORP\\admin" gives domain "CORP" and user "admin". A login
				// without a backslash keeps the whole user name and uses the host name as the
				// domain. A null user throws here and ends in the outer catch.
				if (username.contains("\\")) {
					domain = username.substring(0, username.indexOf('\\'));
					username = username.substring(username.indexOf('\\') + 1,
							username.length());
				} else {
					domain = hostname;
				}

				// Creating session to DCOM server at host (IIS Web Server)
				dcomSession = WMIUtils.init(domain, username, password);

				// Connecting using WMI
				IJIDispatch wbemServices = WMIUtils.getWbemServices(
						dcomSession, domain, hostname, namespace);

				// Getting the information using query
				String[] result = WMIUtils.executeQuery(wbemServices, query);

				// Only the first result element is used. If the query returns no rows, result[0]
				// throws and the message reads "Numeric value expected: null".
				try {
					value = result[0].toString();
					// Validating results as number
					@SuppressWarnings("unused")
					Float floatValue = Float.parseFloat(value);

				} catch (Exception e) {
					// A value such as "12.5" passes, while "n/a" becomes "Numeric value expected:
					// n/a". The parse exception is not attached.
					throw new Exception("Numeric value expected: " + value);
				}

			} finally {

				// Teardown errors are only logged, so they don't replace the probe result or the
				// exception already in flight.
				if (dcomSession != null) {
					try {
						JISession.destroySession(dcomSession);

					} catch (Throwable ex) {
						logger.error("IIS counter error: " + ex.getMessage());
					}
				}
			}

			return value;

		} catch (Throwable t) {
			logger.error("IIS counter error: " + t.getMessage());
			// The wrapper receives the message and the cause of the caught throwable, not the
			// throwable itself.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
	}

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	@Override
	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}

	@Override
	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	/**
	 * Returns true only when the value is non-null and its toString() is not empty, so callers
	 * negate it to detect a missing value.
	 */
	private boolean testIfEmptyString(Object paramValue) {

		boolean result;

		if (paramValue != null && !paramValue.toString().equals("")) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * This method verifies parameters and returns the name of an invalid one.
	 */
	@Override
	public String validateParam(String paramName, Object paramValue) {
		// Only namespace and query are checked. A null or empty value returns the parameter's own
		// name, and every other case, including any other parameter name, returns an empty string.
		if (paramName.equals("namespace")) {
			if (!testIfEmptyString(paramValue)) {
				return paramName;
			}
		} else if (paramName.equals("query")) {
			if (!testIfEmptyString(paramValue)) {
				return paramName;
			}
		}
		return "";
	}

	/**
	 * This method is used to provide parameters
	 */
	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId,
			String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();

		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		// namespace is given "ROOT\\CIMV2", and query an empty string that validateParam would
		// flag until it is filled in.
		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = null;

			param = new ProbingObjectParameterDefinitionDTO("namespace",
					"String", "ROOT\\CIMV2", true);
			params.add(param);

			param = new ProbingObjectParameterDefinitionDTO("query", "String",
					"", true);
			params.add(param);

			result.setParameters(params);
		}

		return result;
	}

}
