/*
 * Reads one numeric counter value from a Windows host over WMI. probeStatistics takes the WMI
 * credential from the device, opens a DCOM session through WMIUtils, runs the query passed under
 * the "query" key and returns the first result if it parses as a float. The session is destroyed
 * whether or not the query succeeds. The other methods describe the module: its type token, its
 * WMI credential type, a definition that lists the query parameter, and a check that the query is
 * present.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.devices;

import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.utils.WMIUtils;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class WmiCounter implements CounterProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = Logger.getLogger(WmiCounter.class); 

	@Override
	public String probeStatistics(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		
		logger.debug("Starting WMI counter");
		
		String value = null;
		try
		{
			String query = (String) params.get("query");
			
			// Default namespace, used unless the credential has a "wmiNamespace" entry.
			String wmiNamespace = "ROOT\\CIMV2";
			String hostname = device.getAddress();
			String username = "";
			String password = "";
			String domain = "";
			 
			// Get WMI credential
			try
			{
				CredentialDTO cd = device.getDefaultCredentialByType(CredentialType.WMI);
				
				if (cd == null)
					throw new Exception("WMI credentials not defined");
				
				// Keys are matched exactly, and a repeated key keeps the last value seen. Unknown
				// keys are ignored, so username and password stay empty strings when absent.
				for (CredentialDataDTO cdd : cd.getCredentialData())
				{
					String key = cdd.getKey();
					String keyValue = cdd.getValue();

					if (key.equals("wmiNamespace"))
						wmiNamespace = keyValue;
					
					if (key.equals("wmiUsername"))
						username = keyValue;
					
					if (key.equals("wmiPassword"))
						password = keyValue;
				}
		
			}
			catch (Throwable t)
			{
				throw new Exception("Loading WMI credentials errror: " + t.getMessage());	
			}

		
			JISession dcomSession = null;
			try
			{
		
				// Only the first backslash splits the name, so "CORP\admin" gives domain "CORP"
				// and user "admin", and "A\B\c" gives domain "A" and user "B\c". Without a
				// backslash the host address serves as the domain.
				if (username.contains("\\"))
				{
					domain = username.substring(0, username.indexOf('\\'));
					username = username.substring(username.indexOf('\\') + 1, username.length());
				}
				else
				{
					domain = hostname;
				}
		
				dcomSession = WMIUtils.init(domain, username, password);
				IJIDispatch wbemServices = WMIUtils.getWbemServices(dcomSession, domain, hostname, wmiNamespace);
				
				// Execute query
				String[] result = WMIUtils.executeQuery(wbemServices, query);
				
				// Set value and check numeric value
				try
				{
					// Only a value that parses as a float is returned. For example, "12.5" is
					// kept, while "n/a" or an empty result array fails the probe.
					value = result[0].toString();
					Float.parseFloat(value);
				}
				catch(Exception e)
				{
					throw new Exception("Numeric value expected: " + value);
				}
			}
			finally
			{
				// Runs on both success and failure, so the session is released even when the query
				// or the float check throws. A failed destroy is only printed, so it does not
				// replace the probe's own result or exception.
				if (dcomSession!=null)
				{
					try
					{
						JISession.destroySession(dcomSession);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch(Throwable t)
		{
			// Every failure, including missing credentials, is logged and rethrown as
			// VxGeneralException with the original message and the original's cause.
			logger.error("WMI counter error: " + t.getMessage());
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
		
		return value;
	}

	@Override
	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}

	@Override
	public String getType() {
		return CounterTypeEnum.WMI.getToken();
	}

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	/**
	 * Returns true only when the value is non-null and its string form is non-empty.
	 */
	private boolean testIfEmptyString(Object paramValue)
	{
		boolean result;
		if(paramValue==null || paramValue.toString().equals(""))
		{
			result=false;
		}
		else
		{
			result=true;
		}
		return result;

	}

	@Override
	public String validateParam(String paramName, Object paramValue) {
		// Returns the parameter name to flag a null or empty query. Any other parameter name, or a
		// non-empty query, gives "".
		if (paramName.equals("query"))
		{
			if (!testIfEmptyString(paramValue))
				return paramName;
		}
		return "";
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
	    
	    result.setCredentialType(getCredentialType());
	    // Name and type are both set to the WMI counter token.
	    result.setName(getType());
	    result.setType(getType());

		// When false, the definition carries no parameter list.
		if(populateParameters){
	    
	    Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
	    ProbingObjectParameterDefinitionDTO param = null;

		param = new ProbingObjectParameterDefinitionDTO("query", "String", "", true);
	    params.add(param);
		result.setParameters(params);
			}
		
		return result;
	}

	@Override
	public CredentialType getCredentialType() {
		return CredentialType.WMI;
	}

}
