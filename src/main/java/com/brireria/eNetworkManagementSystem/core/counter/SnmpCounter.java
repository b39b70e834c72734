/*
 * Computes a counter's value by parsing the "oid" parameter as an arithmetic expression and
 * reading each OID in it over SNMP through SNMPClient, using credentials taken from the same
 * params map. probeStatistics builds the target and sets the process-wide SNMP timeout before
 * evaluating, then formats the double as text. validateParam reuses the same parser with a null
 * target, so OIDs count as 1 and only the syntax is checked, with no network traffic. Expression
 * keeps one cursor, pos, that all its recursive methods share, so each instance serves a single
 * evaluate call.
 */
package com.brireria.eNetworkManagementSystem.core.counter;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Counter whose value is an OID read over SNMP, or an arithmetic expression over OIDs (+ - * /
 * and parentheses, e.g. "(1.3.6.1.2.1.33.1.3.3.1.4.1/10)"), given in the parameter "oid". A
 * token with at least two dots is an OID, any other a number.
 */
public class SnmpCounter implements CounterProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(SnmpCounter.class);

	private static final String OID_PARAM = "oid";

	public SnmpCounter() {
	}

	/**
	 * The expression's value; an OID the device does not answer throws TimeoutException, any other
	 * failure VxGeneralException.
	 */
	public String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
			Integer timeout) throws Throwable {
		Object expression = params.get(OID_PARAM);
		SNMPCredentialData cd = new SNMPCredentialData(params);
		String target = "udp:" + device.getAddress() + "/" + cd.snmpPort;
		// The timeout is static in SNMPClient, so it applies to every SNMP read in the process
		// from now on, not only to this probe; a null timeout leaves the current one in place.
		SNMPClient.setTimeout(timeout);
		try {
			// A missing "oid" parameter becomes the text "null". The parser rejects it at position
			// 0 ("Number or OID expected"), and it leaves below as VxGeneralException.
			double value = new Expression(String.valueOf(expression), target, cd).evaluate();
			// In double arithmetic, division by zero does not throw. "5/0" gives Infinity and
			// "0/0" gives NaN, so both are turned into an error here.
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				throw new ArithmeticException(expression + " gives " + value + ".");
			}
			// Whole values below 1e15 in magnitude print without a fraction, since the double
			// holds such integers exactly. For example, 12.0 gives "12", 2.5 gives "2.5", and 1e16
			// stays "1.0E16".
			String result = value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value)
					: Double.toString(value);
			logger.debug("SNMP counter " + expression + " for target " + target + ": " + result);
			return result;
		} catch (TimeoutException e) {
			logger.debug("SNMP counter " + expression + " for target " + target + ": " + e.getMessage());
			throw e;
		} catch (Throwable t) {
			logger.error("SNMP counter " + expression + " for target " + target + ", error: " + t.getMessage());
			// Parse errors, arithmetic errors and a non-numeric SNMP value (NumberFormatException
			// from factor) all end here and leave as VxGeneralException carrying the original
			// message.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
	}

	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
			Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}

	public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
		return null;
	}

	/**
	 * "oid" must be a well-formed expression; other parameters pass.
	 */
	public String validateParam(String paramName, Object paramValue) {
		if (OID_PARAM.equals(paramName)) {
			try {
				new Expression(String.valueOf(paramValue), null, null).evaluate();
			} catch (Exception e) {
				logger.debug("Invalid " + paramName + ": " + e.getMessage());
				return paramName;
			}
		}
		return "";
	}

	public CredentialType getCredentialType() {
		return CredentialType.SNMP;
	}

	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address,
			boolean populateParameters) {
		// Name and type are the same SNMP token that CounterHelper stores as a template's data
		// input method. Parameters are attached only when populateParameters is set, so otherwise
		// getParameters stays unset.
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(CounterTypeEnum.SNMP.getToken());
		result.setType(CounterTypeEnum.SNMP.getToken());
		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			params.add(new ProbingObjectParameterDefinitionDTO(OID_PARAM, "String", "", true));
			result.setParameters(params);
		}
		return result;
	}

	/**
	 * Recursive descent: expression = term {(+|-) term}, term = factor {(*|/) factor}, factor = -factor
	 * | (expression) | number | OID. Without a target every OID counts as 1, which checks the syntax.
	 */
	private static class Expression {

		private final String text;
		private final String target;
		private final SNMPCredentialData cd;
		/**
		 * Index of the next unread character, starting at 0. It is advanced only by accept,
		 * skipSpaces and the token loop in factor.
		 */
		private int pos;

		Expression(String text, String target, SNMPCredentialData cd) {
			this.text = text;
			this.target = target;
			this.cd = cd;
		}

		/**
		 * After the top-level expression, only whitespace may remain. For example, "1 2" parses
		 * the 1, stops at the 2, and throws "Unexpected '2' at 2".
		 */
		double evaluate() throws TimeoutException {
			double value = expression();
			skipSpaces();
			if (pos < text.length()) {
				throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' at " + pos + " in " + text);
			}
			return value;
		}

		/**
		 * Left to right, so "10-2-3" is (10-2)-3 = 5.
		 */
		private double expression() throws TimeoutException {
			double value = term();
			while (true) {
				if (accept('+')) {
					value += term();
				} else if (accept('-')) {
					value -= term();
				} else {
					return value;
				}
			}
		}

		/**
		 * Every operand of + and - is a whole term, so * and / bind tighter: "2+3*4" is 14.
		 * Division is also left to right: "8/2/2" is 2.
		 */
		private double term() throws TimeoutException {
			double value = factor();
			while (true) {
				if (accept('*')) {
					value *= factor();
				} else if (accept('/')) {
					value /= factor();
				} else {
					return value;
				}
			}
		}

		private double factor() throws TimeoutException {
			// Unary minus applies to one factor and may repeat. "--5" gives 5, and "-2*3" negates
			// only the 2 before multiplying, giving -6.
			if (accept('-')) {
				return -factor();
			}
			if (accept('(')) {
				double value = expression();
				if (!accept(')')) {
					throw new IllegalArgumentException("')' expected at " + pos + " in " + text);
				}
				return value;
			}
			// The token is the longest run of digits and dots from here, so letters and any other
			// characters end it. Only the dot count decides its kind: "10" and "2.5" are numbers,
			// while "1.3.6" and ".1.3.6" are OIDs.
			int start = pos;
			int dots = 0;
			for (; pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'); pos++) {
				if (text.charAt(pos) == '.') {
					dots++;
				}
			}
			String token = text.substring(start, pos);
			// Reached for an empty input, a trailing operator such as "3+", or a character that is
			// neither a digit, a dot, '-' nor '('.
			if (token.length() == 0) {
				throw new IllegalArgumentException("Number or OID expected at " + start + " in " + text);
			}
			if (dots < 2) {
				return Double.parseDouble(token);
			}
			if (target == null) {
				// Validation mode (validateParam passes a null target), so any OID counts as 1 and
				// no device is read.
				return 1;
			}
			// Null means either no answer or one of the noSuchObject, noSuchInstance or
			// endOfMibView markers that SNMPClient maps to null.
			String value = SNMPClient.getValue(target, cd, token);
			if (value == null) {
				throw new TimeoutException("No value of " + token + " from " + target + ".");
			}
			// The SNMP value is trimmed before parsing. A value that is not a number throws
			// NumberFormatException, which probeStatistics wraps.
			return Double.parseDouble(value.trim());
		}

		/**
		 * Skips spaces, then consumes c if it comes next.
		 */
		private boolean accept(char c) {
			skipSpaces();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
