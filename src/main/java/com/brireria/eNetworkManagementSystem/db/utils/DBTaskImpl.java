/*
 * Holds the parts of one statement in final fields. The two shorter constructors chain to the full
 * one, which means no row limit (null) and a timeout of 0, so the wait has no limit.
 */
package com.brireria.eNetworkManagementSystem.db.utils;

/**
 * A statement to run through {@link DBManager}.
 */
public class DBTaskImpl implements DBTask {

	private final String sql;
	private final Object[] params;
	private final String[] paramTypes;
	private final Integer maxRows;
	private final int queryTimeout;

	public DBTaskImpl(String sql, Object[] params, String[] paramTypes) {
		this(sql, params, paramTypes, null);
	}

	public DBTaskImpl(String sql, Object[] params, String[] paramTypes, Integer maxRows) {
		this(sql, params, paramTypes, maxRows, 0);
	}

	public DBTaskImpl(String sql, Object[] params, String[] paramTypes, Integer maxRows, int queryTimeout) {
		this.sql = sql;
		// The arrays are stored as passed and are not copied, so a caller that changes them
		// afterwards also changes the task.
		this.params = params;
		this.paramTypes = paramTypes;
		this.maxRows = maxRows;
		this.queryTimeout = queryTimeout;
	}

	@Override
	public String getSql() {
		return sql;
	}

	@Override
	public Object[] getParams() {
		return params;
	}

	@Override
	public String[] getParamTypes() {
		return paramTypes;
	}

	@Override
	public Integer getMaxRows() {
		return maxRows;
	}

	@Override
	public int getQueryTimeout() {
		return queryTimeout;
	}
}
