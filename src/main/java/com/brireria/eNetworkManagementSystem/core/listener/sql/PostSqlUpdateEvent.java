/*
 * Adds no state or behaviour to its serializable base class.
 */
package com.brireria.eNetworkManagementSystem.core.listener.sql;

/**
 * A notice of rows a worker updated.
 */
public class PostSqlUpdateEvent extends AbstractPostSqlEvent {

	private static final long serialVersionUID = 1L;
}
