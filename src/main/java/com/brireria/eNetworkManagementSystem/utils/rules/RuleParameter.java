/*
 * Runtime-kept field annotation that describes one configurable rule parameter. It gives the
 * parameter's key, label, description, value type and category, whether it is required, its
 * default value and whether it is multiconfigurable.
 */
package com.brireria.eNetworkManagementSystem.utils.rules;

import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a rule that takes the value of the filter parameter with the given key; the
 * value is the default when the filter does not set it ("" meaning none).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RuleParameter {

	/**
	 * Required, since it has no default; this is the key the filter's value is looked up by.
	 */
	String key();

	String name();

	String description();

	RuleParameterTypes type();

	RuleParameterCategory category();

	/**
	 * Defaults to false, so a parameter is optional unless it is marked required.
	 */
	boolean required() default false;

	String value() default "";

	boolean multiconfigurable() default false;
}
