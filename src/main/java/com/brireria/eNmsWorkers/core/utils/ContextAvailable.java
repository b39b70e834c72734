package com.brireria.eNmsWorkers.core.utils;

import org.springframework.beans.factory.BeanFactory;

/**
 *
 * This interface is an indication that its implementation is a module which has access to "context".
 * This "context" has to provide access to other modules available locally.
 *
 */
public interface ContextAvailable {
	
	/**
	 * This method allows individual code to access other module components
	 * via their system naming
	 * 
	 * @return implementation of this method has to return some Spring class that implements BeanFactory
	 */
	public BeanFactory getContext();
}
