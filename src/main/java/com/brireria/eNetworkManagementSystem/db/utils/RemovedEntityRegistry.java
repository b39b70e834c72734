/*
 * Reads and deletes rows of OSS_REMOVED_ENTITY_REGISTRY on the core database through DBManager. A
 * read is one query per entity type. A clear sends one delete per id as a single batch. Both
 * methods catch SQLException and log it, so a caller sees a failure only as the null result of a
 * read.
 */
package com.brireria.eNetworkManagementSystem.db.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The ids of removed sensors, counters and devices whose stored data is still to be cleaned,
 * kept in OSS_REMOVED_ENTITY_REGISTRY of the core database. The NMS registers an entity when it
 * removes it; the warehouse cleaners clear the entry once its data is gone.
 */
public class RemovedEntityRegistry {

	private static final Logger logger = Logger.getLogger(RemovedEntityRegistry.class);

	/**
	 * Passed with each read to DBManager.executeOnCore as its connection wait.
	 */
	private static final int CONNECTION_TIMEOUT = 10;

	/**
	 * The registered ids of the given entity type ("SENSOR", "COUNTER" or "DEVICE"); null when
	 * the core database cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Long> getRemovedEntityRegistryByType(String entityType) {
		try {
			// The cast is unchecked because a ResultSetParser returns Object; the parser below
			// always builds a collection of Long.
			return (Collection<Long>) DBManager.executeOnCore(
					new DBTaskImpl("SELECT ENTITY_ID FROM OSS_REMOVED_ENTITY_REGISTRY WHERE ENTITY_TYPE = ?",
							new Object[] { entityType }, new String[] { String.class.getName() }),
					CONNECTION_TIMEOUT, new ResultSetParser() {
						@Override
						public Object parse(ResultSet resultSet) throws SQLException {
							// An ArrayList keeps duplicate ids and the database's row order. An
							// empty result gives an empty collection rather than null, so null
							// alone means the read failed.
							Collection<Long> ids = new ArrayList<Long>();
							while (resultSet.next()) {
								// Column 1 is ENTITY_ID; per JDBC, a SQL NULL there reads as 0
								// through getLong.
								ids.add(resultSet.getLong(1));
							}
							return ids;
						}
					});
		} catch (SQLException e) {
			logger.error("Cannot read the removed entity registry: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Removes the entries of the given entity ids; a failure is logged, and the entries are then
	 * cleaned again next time.
	 */
	public static void clearRemovedEntityRegistries(Collection<Long> entityIds) {
		List<DBTask> tasks = new ArrayList<DBTask>();
		// An empty collection builds an empty task list, which is still handed to the batch call.
		for (Long id : entityIds) {
			tasks.add(new DBTaskImpl("DELETE FROM OSS_REMOVED_ENTITY_REGISTRY WHERE ENTITY_ID = ?", new Object[] { id },
					new String[] { Long.class.getName() }));
		}
		try {
			DBManager.executeCoreTaskListInBatchMode(tasks);
		} catch (SQLException e) {
			logger.error("Cannot clear the removed entity registry: " + e.getMessage(), e);
		}
	}
}
