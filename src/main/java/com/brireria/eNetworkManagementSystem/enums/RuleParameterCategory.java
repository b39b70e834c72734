/*
 * Lists the four places where a rule parameter can sit in a rule's configuration.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * Where a rule parameter belongs in the rule's configuration.
 */
public enum RuleParameterCategory {
	CONFIGURATION, FILTER_ON_EVENT, FILTER_ON_SOURCE, OUTPUT_ATTRIBUTE
}
