package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.utils.WMIUtils;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * This class is designed to measure the time needed to connect to the IIS
 * WMI namespace.
 * 
 */
public class IISSensor implements SensorProbingModule, SelfDescribing {

	private static final long serialVersionUID = 3314998476682109277L;

	private static final Logger logger = Logger.getLogger(IISSensor.class);

	/**
	 * Used as both name and type in getDefinition.
	 */
	private final static String sensorName = "IIS Sensor";

	/**
	 * 
	 * @return name of sensor
	 */
	public static String getName() {
		return sensorName;
	}

	/**
	 * Performing probe to WMI
	 */
	@Override
	public Float probe(DeviceDTO device, Long parentMoId,
			Map<String, Object> params, Integer timeout, boolean discoveryLauncher,
			boolean acquireSingleSample) throws TimeoutException {
		String hostname = (String) params.get("host");
		String username = (String) params.get("user");
		String password = (String) params.get("password");
		Float value = null;

		logger.debug("IIS sensor: host=" + hostname + " username=" + username);
		String domain = "";
		try {
			// The clock starts before the login is parsed and stops after the session is
			// destroyed, so teardown time is part of the measurement.
			long start = System.currentTimeMillis();
			String wmiNamespace = "ROOT\\MicrosoftIISV2";

			JISession dcomSession = null;
			try {

				if (username.contains("\\")) {
					domain = username.substring(0, username.indexOf('\\'));
					username = username.substring(username.indexOf('\\') + 1,
							username.length());
				} else {
					domain = hostname;
				}

				dcomSession = WMIUtils.init(domain, username, password);
				IJIDispatch wbemServices = WMIUtils.getWbemServices(
						dcomSession, domain, hostname, wmiNamespace);

				// A null service counts as a failure, so an unreachable namespace reports no
				// timing.
				if (wbemServices == null) {
					throw new Exception("Could not connect to the WMI service");
				}

			} finally {

				if (dcomSession != null) {
					try {
						JISession.destroySession(dcomSession);

					} catch (Throwable ex) {
						// Teardown errors are only logged, so a connection that succeeded still
						// returns its time.
						logger.error(ex);
					}
				}
			}

			long timeElapsed = System.currentTimeMillis() - start;

			// A probe finishing within the same millisecond would read 0 and is reported as 1,
			// e.g. 0 ms becomes 1.0, so success is not reported as zero.
			if (timeElapsed == 0) {
				timeElapsed = 1;
			}

			value = new Float(timeElapsed);

			return value;
		} catch (Throwable t) {
			logger.error("IIS sensor error: " + t.getMessage());
			// Failures reach the caller as VxGeneralException rather than the declared
			// TimeoutException.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
	}

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {

		return null;
	}

	/**
	 * This sensor has no parameters to verify.
	 */
	@Override
	public String validateParam(String paramName, Object paramValue) {

		return "";
	}

	/**
	 * 
	 * @return Credential type which is needed
	 */
	@Override
	public CredentialType getCredentialType() {

		return CredentialType.NO_CREDENTIAL;
	}

	/**
	 * This method is used to provide the definition
	 */
	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId,
			String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();

		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		// populateParameters is ignored, and the definition carries no parameters.
		return result;
	}
}
