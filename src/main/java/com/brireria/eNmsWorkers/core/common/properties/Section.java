package com.brireria.eNmsWorkers.core.common.properties;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is required for reflective lookup. Only annotated fields are read.
 */
@Retention(RetentionPolicy.RUNTIME)

/**
 * Marks attribute as a Section which may hold <code>Properties</code> or another <code>Sections</code>.
 */
public @interface Section {

}
