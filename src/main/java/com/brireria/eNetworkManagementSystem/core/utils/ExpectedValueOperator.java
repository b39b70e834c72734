/*
 * Compares a probed value with an expected one under one of nine operators: six numeric ones that
 * parse both sides as doubles and three text ones that compare the strings. Test picks the
 * comparison in a switch and logs the outcome at debug level. getDefinition turns the operators'
 * display names into a selectable parameter definition.
 */
package com.brireria.eNetworkManagementSystem.core.utils;

import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;

import org.apache.log4j.Logger;

/**
 * How a probed value is compared with the expected one. Modules store the operator as the ordinal
 * of its constant, so constants are only ever added at the end. The numeric operators compare the
 * values as numbers (text that is no number throws NumberFormatException), the *_STR ones as text.
 */
public enum ExpectedValueOperator {
	EQUALS("="), NOT_EQUALS("<>"), LESS("<"), LESS_OR_EQUALS("<="), GREATER(">"), GREATER_OR_EQUALS(">="),
	EQUALS_STR("equals (text)"), NOT_EQUALS_STR("not equals (text)"), CONTAINS_STR("contains (text)");

	private static final Logger logger = Logger.getLogger(ExpectedValueOperator.class);

	private final String name;

	private ExpectedValueOperator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * True when the current value meets the condition "current operator expected".
	 */
	public boolean Test(String current, String expected) {
		boolean result;
		switch (this) {
		case EQUALS_STR:
			result = current.equals(expected);
			break;
		case NOT_EQUALS_STR:
			result = !current.equals(expected);
			break;
		case CONTAINS_STR:
			result = current.contains(expected);
			break;
		// Numeric equality differs from EQUALS_STR: "1.0" EQUALS "1" is true because both parse to
		// 1.0, while as text they are not equal.
		case EQUALS:
			result = number(current) == number(expected);
			break;
		case NOT_EQUALS:
			result = number(current) != number(expected);
			break;
		case LESS:
			result = number(current) < number(expected);
			break;
		case LESS_OR_EQUALS:
			result = number(current) <= number(expected);
			break;
		case GREATER:
			result = number(current) > number(expected);
			break;
		// The default case stands for GREATER_OR_EQUALS, the only constant left.
		default:
			result = number(current) >= number(expected);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("'" + current + "' " + name + " '" + expected + "': " + result);
		}
		return result;
	}

	private static double number(String value) {
		// Surrounding spaces are trimmed, so " 5 " parses as 5.0; a null value throws.
		return Double.parseDouble(value.trim());
	}

	/**
	 * The parameter paramName as a list of the operators' names, selected by ordinal; empty means
	 * EQUALS_STR to the modules.
	 */
	public static ProbingObjectParameterDefinitionDTO getDefinition(String paramName) {
		// The names are joined with ';' in ordinal order, giving "=;<>;<;<=;>;>=;equals (text);…",
		// so a name's position in the list matches the ordinal a module stores.
		StringBuilder names = new StringBuilder();
		for (ExpectedValueOperator operator : values()) {
			if (names.length() > 0) {
				names.append(';');
			}
			names.append(operator.getName());
		}
		return new ProbingObjectParameterDefinitionDTO(paramName, "Collection", names.toString(), false);
	}
}
