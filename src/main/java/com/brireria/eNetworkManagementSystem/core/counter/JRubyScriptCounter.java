/*
 * A probing module that evaluates a JRuby script through the javax.script API to produce a counter
 * value. probeStatistics builds a new engine on each call, binds the device and parameter map, and
 * returns the result as text. validateParam and getDefinition describe the single required
 * "script" parameter. The group probe always throws, and getParams returns null.
 */
package com.brireria.eNetworkManagementSystem.core.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;

/**
 * Counter whose value is the result of the JRuby script in the parameter "script". The script
 * sees the probed device as device and the counter's parameters as params.
 */
public class JRubyScriptCounter implements CounterProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(JRubyScriptCounter.class);

	private static final String SCRIPT_PARAM = "script";

	public JRubyScriptCounter() {
	}

	/**
	 * The script's result as text (null for nil); a failing script throws VxGeneralException.
	 */
	public String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
			Integer timeout) throws Throwable {
		// Read outside the try, so a non-String value throws ClassCastException unwrapped; a
		// missing key yields null, and eval then fails inside the try.
		String script = (String) params.get(SCRIPT_PARAM);
		try {
			// A new manager and engine on every call, so no Ruby state carries over between
			// probes; null means no engine answers to the name "jruby", and that case is wrapped
			// below like any other failure.
			ScriptEngine engine = new ScriptEngineManager().getEngineByName("jruby");
			if (engine == null) {
				throw new IllegalStateException("Cannot create JRuby script engine.");
			}
			// New bindings keep this probe's device and params apart from the engine's default
			// scope.
			Bindings bindings = engine.createBindings();
			bindings.put("device", device);
			bindings.put("params", params);
			// eval returns the value of the script's last expression.
			Object result = engine.eval(script, bindings);
			logger.debug("JRuby counter for device " + (device != null ? device.getAddress() : null) + ": " + result);
			// E.g. a script ending in 42 gives "42", and nil gives null.
			return result == null ? null : result.toString();
		} catch (Throwable t) {
			logger.error("JRuby counter error: " + t.getMessage(), t);
			// Only the message and cause of the caught throwable are passed on, not the throwable
			// itself; when there is no cause, the original stack is found only in the log line
			// above.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
	}

	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
			Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}

	public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
		// This module supplies no parameters of its own.
		return null;
	}

	/**
	 * "script" must not be empty; other parameters pass.
	 */
	public String validateParam(String paramName, Object paramValue) {
		// Whitespace counts as empty: both "  " and null fail, and the parameter's name is
		// returned to mark the failure.
		if (SCRIPT_PARAM.equals(paramName) && (paramValue == null || paramValue.toString().trim().length() == 0)) {
			return paramName;
		}
		// The empty string means the value passed.
		return "";
	}

	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address,
			boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		// Name and type are both the JRUBY_SCRIPT token.
		result.setName(CounterTypeEnum.JRUBY_SCRIPT.getToken());
		result.setType(CounterTypeEnum.JRUBY_SCRIPT.getToken());
		// With populateParameters false, the definition carries no parameter list, only name, type
		// and credential type.
		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			params.add(new ProbingObjectParameterDefinitionDTO(SCRIPT_PARAM, "String", "", true));
			result.setParameters(params);
		}
		return result;
	}
}
