/*
 * Carries one SQL statement for DBManager: the text, its positional parameters with their class
 * names, an optional row limit and a timeout in seconds.
 */
package com.brireria.eNetworkManagementSystem.db.utils;

/**
 * One SQL statement with its parameters, as {@link DBManager} runs it.
 */
public interface DBTask {

	String getSql();

	Object[] getParams();

	/**
	 * The Java class names of the parameters, which give the SQL type of a null parameter.
	 */
	String[] getParamTypes();

	/**
	 * The most rows a query returns, or null for all.
	 */
	Integer getMaxRows();

	/**
	 * The query timeout in seconds; 0 waits without limit.
	 */
	int getQueryTimeout();
}
