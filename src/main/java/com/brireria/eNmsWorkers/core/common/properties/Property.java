package com.brireria.eNmsWorkers.core.common.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is needed because PropertiesDefinition reads it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)

@Target({ ElementType.FIELD })

/**
 * Marks attribute as Property, which may use <code>value</code> as default value and be
 * <code>required</code> or not.
 */
public @interface Property {
	public String value() default "";

	public boolean required() default false;
}
