package com.brireria.eNetworkManagementSystem.core.utils.wmi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the WMI class a Java wrapper type stands for. {@link WmiService#getAll(Class)} reads it at
 * runtime and queries "SELECT * FROM name".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WmiClass {

	/**
	 * The WMI class name, e.g. "IIsWebInfo" or "Win32_OperatingSystem".
	 */
	String name();
}
