/*
 * Runtime-kept type annotation that is read by reflection to learn a rule's name, description and
 * default filter priority. It also gives the rule's flags and its bundled scripts.
 */
package com.brireria.eNetworkManagementSystem.utils.rules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a processing rule class of the Event Dispatcher and describes it to the NMS.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Rule {

	/**
	 * Required for every rule, since it has no default.
	 */
	String name();

	String description() default "";

	/**
	 * The default priority of the rule's filters; rules of a lower number run first.
	 */
	int priority() default 0;

	boolean system() default false;

	boolean multiconfigurable() default false;

	boolean generalRule() default false;

	/**
	 * Classpath resources (JRuby scripts) the dispatcher copies to its scripts folder.
	 */
	String[] internalScripts() default {};
}
