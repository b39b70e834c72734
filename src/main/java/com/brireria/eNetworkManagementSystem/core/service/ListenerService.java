/*
 * Receives a worker's post-SQL events as one list, so several SQL changes reach the NMS in a
 * single call.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.listener.sql.AbstractPostSqlEvent;
import java.util.List;

/**
 * The NMS service told of the SQL changes a worker made.
 */
public interface ListenerService {

	void onPostSqlEvents(List<AbstractPostSqlEvent> events);
}
