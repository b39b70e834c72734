/*
 * Runtime-kept field annotation that rule code reads by reflection; it ties one rule field to the
 * key its collection of groups is configured under.
 */
package com.brireria.eNetworkManagementSystem.utils.rules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a rule that takes a collection of embeddable parameter groups under the given
 * key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EmbeddedRuleParameter {

	/**
	 * Required, since it has no default.
	 */
	String key();
}
