package com.brireria.core.dao.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that runs its own SQL, and the databases that SQL is written for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RawSqlSupport {

	boolean Oracle() default false;

	boolean MySQL() default false;

	boolean MSSQL() default false;
}
