/*
 * Deletes the warehouse rows of entities listed in RemovedEntityRegistry and removes each entity
 * from the registry once its rows are gone. There are two ways in. As a thread, run() wakes every
 * 40 minutes, acts only during local hour 04, and deletes each entity's tables through one task
 * list. The public cleanCounterData, cleanSensorData and cleanDeviceData methods instead delete in
 * packages of at most PACKAGE_SIZE rows against one shared deadline. A registry entry is cleared
 * only after its entity's cleaning returns true, so failed or timed-out entities are tried again
 * on a later pass.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.RemovedEntityRegistry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class WarehouseDataCleaner extends Thread {
	private final Logger logger = Logger.getLogger(WarehouseDataCleaner.class);
	private final int AGGREGATION_LEVEL_NUMBERS = 4;
	/**
	 * A wait shorter than an hour means that, when passes are short, at least one check lands
	 * inside hour 04, and two checks in that hour start two passes.
	 */
	private long SLEEP_INTERVAL = TimeUnit.MINUTES.toMillis(40L);
	private final String TRIGGER_HOUR = "04";
	private static final int PACKAGE_SIZE = 1000;

	private String entityType;
	private boolean shutdown;

	/**
	 * Matching is a case-insensitive substring test, tried in the order SENSOR, COUNTER, DEVICE.
	 * For example "counter_sensor" becomes SENSOR. If nothing matches, the field stays null.
	 */
	public WarehouseDataCleaner(String entityType) {
		this.logger.debug(String.format("Creating warehouse data cleaner for following entities %s", entityType));

		if (entityType.toLowerCase().contains("SENSOR".toLowerCase()))
			this.entityType = "SENSOR";
		else if (entityType.toLowerCase().contains("COUNTER".toLowerCase()))
			this.entityType = "COUNTER";
		else if (entityType.toLowerCase().contains("DEVICE".toLowerCase()))
			this.entityType = "DEVICE";
	}

	@Override
	public void run() {
		// Each iteration checks the hour, cleans if it is time, then sleeps. The shutdown flag is
		// read here, between entities, and before the sleep.
		while (!shutdown) {
			logger.debug(String.format("WarehouseDataCleaner %s main loop", entityType));
			try {
				// "HH" gives the 24-hour hour, zero-padded, in the default time zone, so "04"
				// matches only the hour starting at 4 in the morning.
				DateFormat dateFormat = new SimpleDateFormat("HH");
				Date date = new Date();

				if (dateFormat.format(date).equals(this.TRIGGER_HOUR)) {
					this.logger.debug(String.format("Deleting warehouse data triggered, hour: %s",
							dateFormat.format(date)));

					Collection<Long> entityIds = RemovedEntityRegistry.getRemovedEntityRegistryByType(entityType);

					// A null registry result means there is nothing to clean on this pass.
					if (entityIds != null) {
						this.logger.debug(String.format("Warehouse data to remove for %d entities", entityIds.size()));

						for (Long id : entityIds) {
							// Stopping is checked before each entity so a shutdown never cuts into
							// an entity's deletes.
							if (shutdown)
								break;
							boolean result = cleanWareHouseData(id, entityType);
							if (result) {
								// Only this one id is cleared, so entities whose deletes failed
								// stay registered for the next pass.
								Collection<Long> ids = new ArrayList<Long>(0);
								ids.add(id);
								RemovedEntityRegistry.clearRemovedEntityRegistries(ids);
							}

							// pause between entities
							try {
								// An interrupt here only ends the current pass. Catching the
								// exception clears the interrupt status, so the thread then goes
								// on to its normal long sleep unless shutdown is set.
								Thread.sleep(TimeUnit.SECONDS.toMillis(1L));
							} catch (InterruptedException e) {
								logger.debug(String.format("%s terminated", this.getName()));
								break;
							}
						}
					}
				} else {
					this.logger.debug(String.format("Deleting warehouse data skipped, hour: %s",
							dateFormat.format(date)));
				}
			} catch (Throwable t) {
				// Errors are logged and the loop keeps running, so a failing pass does not end the
				// thread.
				logger.error(t, t);
			}

			if (shutdown) {
				// Skips the sleep and lets the while condition end the thread at once.
				continue;
			}

			try {
				Thread.sleep(SLEEP_INTERVAL);
			} catch (InterruptedException e) {
				logger.debug(String.format("%s terminated", this.getName()));
				break;
			}
		}
	}

	/**
	 * Chooses the table set by substring match. When entityType is null or matches nothing, it
	 * returns true without deleting, and the caller then clears the registry entry.
	 */
	private boolean cleanWareHouseData(Long id, String entityType) {
		boolean result = true;

		if (entityType != null) {
			if ((entityType.toLowerCase()).contains("COUNTER".toLowerCase()))
				result = cleanWareHouseCounterData(id);
			else if ((entityType.toLowerCase()).contains("SENSOR".toLowerCase()))
				result = cleanWareHouseSensorData(id);
			else if ((entityType.toLowerCase()).contains("DEVICE".toLowerCase()))
				result = cleanWareHouseDeviceData(id);
		}

		return result;
	}

	/**
	 * The timeout is in milliseconds, and null means no deadline. One deadline covers every
	 * entity. For example, 60000 gives now plus 60 s. The list stops after the first entity that
	 * leaves less than a whole second, because timeLeft in seconds truncates 800 ms to 0.
	 */
	public void cleanCounterData(Long timeout) {
		Timeout t = new Timeout(timeout, TimeUnit.MILLISECONDS);
		// A null result skips all work.
		Collection<Long> entityIds = RemovedEntityRegistry.getRemovedEntityRegistryByType("COUNTER");
		if (entityIds != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Warehouse data to remove for %d entities", entityIds.size()));
			}
			for (Long id : entityIds) {
				boolean result = cleanWareHouseCounterDataInPackages(id, t);
				if (result) {
					Collection<Long> ids = new ArrayList<Long>(0);
					ids.add(id);
					RemovedEntityRegistry.clearRemovedEntityRegistries(ids);
				}
				// The deadline is checked only after an entity finishes, so a started entity
				// always runs its own time-bounded deletes.
				if (t.timeLeft(TimeUnit.SECONDS) <= 0L) {
					return;
				}
			}
		}
	}

	/**
	 * Same scheme as cleanCounterData, for SENSOR registry entries and the sensor tables.
	 */
	public void cleanSensorData(Long timeout) {
		Timeout t = new Timeout(timeout, TimeUnit.MILLISECONDS);
		Collection<Long> entityIds = RemovedEntityRegistry.getRemovedEntityRegistryByType("SENSOR");
		if (entityIds != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Warehouse data to remove for %d entities", entityIds.size()));
			}
			for (Long id : entityIds) {
				boolean result = cleanWareHouseSensorDataInPackages(id, t);
				if (result) {
					Collection<Long> ids = new ArrayList<Long>(0);
					ids.add(id);
					RemovedEntityRegistry.clearRemovedEntityRegistries(ids);
				}
				if (t.timeLeft(TimeUnit.SECONDS) <= 0L) {
					return;
				}
			}
		}
	}

	/**
	 * Same scheme as cleanCounterData, for DEVICE registry entries and the interface state table.
	 */
	public void cleanDeviceData(Long timeout) {
		Timeout t = new Timeout(timeout, TimeUnit.MILLISECONDS);
		Collection<Long> entityIds = RemovedEntityRegistry.getRemovedEntityRegistryByType("DEVICE");
		if (entityIds != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Warehouse data to remove for %d entities", entityIds.size()));
			}
			for (Long id : entityIds) {
				boolean result = cleanWareHouseDeviceDataInPackages(id, t);
				if (result) {
					Collection<Long> ids = new ArrayList<Long>(0);
					ids.add(id);
					RemovedEntityRegistry.clearRemovedEntityRegistries(ids);
				}
				if (t.timeLeft(TimeUnit.SECONDS) <= 0L) {
					return;
				}
			}
		}
	}

	/**
	 * Empties the four counter level tables in batches, then the aggregation dates, then the
	 * profile links. Each later step runs only while time remains. It returns false on any error
	 * or when the deadline is reached, which keeps the entity registered.
	 */
	private boolean cleanWareHouseCounterDataInPackages(Long id, Timeout timeout) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Cleaning counter warehouse data for counter %d.", id));
		}

		boolean result = true;
		try {
			Long timeLeft = timeout.timeLeft(TimeUnit.SECONDS);
			for (int i = 1; i <= AGGREGATION_LEVEL_NUMBERS && timeLeft > 0; i++) {
				String deleteCounterDataQuery = null;
				// Each dialect has its own row limit: LIMIT for MySQL, SET ROWCOUNT for SQL
				// Server, and ROWNUM otherwise.
				if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
					deleteCounterDataQuery = String.format("DELETE FROM OSS_COUNTER_DATA_%d WHERE COUNTER_FK = ? limit ?", i);
				} else if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
					deleteCounterDataQuery = String.format("SET ROWCOUNT ? DELETE FROM OSS_COUNTER_DATA_%d WHERE COUNTER_FK = ? SET ROWCOUNT 0", i);
				} else {
					deleteCounterDataQuery = String.format("DELETE FROM OSS_COUNTER_DATA_%d WHERE COUNTER_FK = ? AND ROWNUM <= ?", i);
				}
				// Starting at PACKAGE_SIZE makes the batch loop run at least once when time
				// remains.
				int resultCount = PACKAGE_SIZE;
				timeLeft = timeout.timeLeft(TimeUnit.SECONDS);
				DBTask task = null;

				// A full batch of 1000 suggests more rows remain. For example, 2500 rows are
				// removed as 1000, 1000 and 500, and the loop stops after the short batch. Exactly
				// 2000 rows cost one extra call that returns 0.
				while (timeLeft > 0 && resultCount == PACKAGE_SIZE) {
					if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
						// The SQL Server statement has the row count placeholder first, so the
						// value and type arrays are swapped to match.
						task = new DBTaskImpl(deleteCounterDataQuery, new Object[] { PACKAGE_SIZE, id }, 
								new String[] { Integer.class.getName(), Long.class.getName() }, null, timeLeft.intValue());
					} else {
						task = new DBTaskImpl(deleteCounterDataQuery, new Object[] { id, PACKAGE_SIZE },
								new String[] { Long.class.getName(), Integer.class.getName() }, null, timeLeft.intValue());
					}
					// The return value is cast and treated as the number of deleted rows, which
					// drives the batch loop condition.
					resultCount = (int) DBManager.executeOnWorker(task, 0, null);
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Removed %d records from OSS_COUNTER_DATA_%d table.", resultCount, i));
					}
					timeLeft = timeout.timeLeft(TimeUnit.SECONDS);
				}
			}
			// Rereads the deadline after the level tables, because the batch loop can end on time
			// as well as on a short batch.
			timeLeft = timeout.timeLeft(TimeUnit.SECONDS);

			if (timeLeft > 0) {
				String deleteQuery1 = String.format("DELETE FROM OSS_COUNTER_AGG_DATES WHERE COUNTER_FK = ?", id);
				DBTask task1 = new DBTaskImpl(deleteQuery1, new Object[] { id }, new String[] { Long.class.getName() }, null, timeLeft.intValue());
				int resultCount = (int) DBManager.executeOnWorker(task1, 0, null);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Removed %d records from OSS_COUNTER_AGG_DATES table.", resultCount));
				}
				timeLeft = timeout.timeLeft(TimeUnit.SECONDS);

				if (timeLeft > 0) {
					String deleteQuery2 = String.format("DELETE FROM OSS_AGG_PROFILE2COUNTER WHERE COUNTER_FK = ?", id);
					DBTask task2 = new DBTaskImpl(deleteQuery2, new Object[] { id }, new String[] { Long.class.getName() }, null, timeLeft.intValue());
					resultCount = (int) DBManager.executeOnWorker(task2, 0, null);
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Removed %d records from OSS_AGG_PROFILE2COUNTER table.", resultCount));
					}
				}
			}
			// Success depends on the last reading of timeLeft, taken before the final delete. If
			// time ran out midway, the result is false even though some tables may already be
			// empty.
			if (timeLeft > 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Cleaning counter warehouse data for counter %d finished successully.", id));
				}
			}
			else {
				logger.warn("Time's up!");
				result = false;
			}
		} catch (Throwable t) {
			logger.error(t, t);
			result = false;
		}
		return result;
	}

	/**
	 * Mirrors the counter batching on the sensor level tables, sensor aggregation dates and sensor
	 * profile links. The literal 4 here has the same value as AGGREGATION_LEVEL_NUMBERS. Unlike
	 * the counter version, it reads timeLeft fresh at the start of each level.
	 */
	private boolean cleanWareHouseSensorDataInPackages(Long id, Timeout timeout) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Cleaning counter warehouse data for counter %d.", id));
		}

		boolean result = true;
		try {
			for (int i = 1; i <= 4; i++) {
				String deleteCounterDataQuery = null;
				if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
					deleteCounterDataQuery = String.format("DELETE FROM OSS_SENSOR_DATA_%d WHERE SENSOR_DATA_SENSOR_FK = ? limit ?", i);
				} else if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
					deleteCounterDataQuery = String.format("SET ROWCOUNT ? DELETE FROM OSS_SENSOR_DATA_%d WHERE SENSOR_DATA_SENSOR_FK = ? SET ROWCOUNT 0", i);
				} else {
					deleteCounterDataQuery = String.format("DELETE FROM OSS_SENSOR_DATA_%d WHERE SENSOR_DATA_SENSOR_FK = ? AND ROWNUM <= ?", i);
				}
				int resultCount = PACKAGE_SIZE;
				Long timeLeft = timeout.timeLeft(TimeUnit.SECONDS);
				DBTask task = null;

				while (timeLeft > 0 && resultCount == PACKAGE_SIZE) {
					if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
						task = new DBTaskImpl(deleteCounterDataQuery, new Object[] { PACKAGE_SIZE, id }, 
								new String[] { Integer.class.getName(), Long.class.getName() }, null, timeLeft.intValue());
					} else {
						task = new DBTaskImpl(deleteCounterDataQuery, new Object[] { id, PACKAGE_SIZE },
								new String[] { Long.class.getName(), Integer.class.getName() }, null, timeLeft.intValue());
					}
					resultCount = (int) DBManager.executeOnWorker(task, 0, null);
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Removed %d records from OSS_SENSOR_DATA_%d table.", resultCount, i));
					}
					timeLeft = timeout.timeLeft(TimeUnit.SECONDS);
				}
			}
			// Taken after all four levels, this reading gates the two follow-up deletes and also
			// feeds the final success test.
			Long timeLeft = timeout.timeLeft(TimeUnit.SECONDS);

			if (timeLeft > 0) {
				String deleteQuery1 = String.format("DELETE FROM OSS_SENSOR_AGG_DATES WHERE SENSOR_FK = ?", id);
				DBTask task1 = new DBTaskImpl(deleteQuery1, new Object[] { id }, new String[] { Long.class.getName() }, null, timeLeft.intValue());
				int resultCount = (int) DBManager.executeOnWorker(task1, 0, null);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Removed %d records from OSS_SENSOR_AGG_DATES table.", resultCount));
				}

				timeLeft = timeout.timeLeft(TimeUnit.SECONDS);
				if (timeLeft > 0) {
					String deleteQuery2 = String.format("DELETE FROM OSS_AGG_PROFILE2SENSOR WHERE SENSOR_FK = ?", id);
					DBTask task2 = new DBTaskImpl(deleteQuery2, new Object[] { id }, new String[] { Long.class.getName() }, null, timeLeft.intValue());
					resultCount = (int) DBManager.executeOnWorker(task2, 0, null);
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Removed %d records from OSS_AGG_PROFILE2SENSOR table.", resultCount));
					}
				}
			}
			if (timeLeft > 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Cleaning counter warehouse data for counter %d finished successully.", id));
				}
			}
			else {
				logger.warn("Time's up!");
				result = false;
			}
		} catch (Throwable t) {
			logger.error(t, t);
			result = false;
		}
		return result;
	}

	/**
	 * Device data is a single unbatched delete of interface states. The remaining seconds are
	 * passed to the task, and success depends on time remaining before that delete.
	 */
	private boolean cleanWareHouseDeviceDataInPackages(Long id, Timeout timeout) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Cleaning device warehouse data for device %d.", id));
		}

		boolean result = true;
		try {
			Long timeLeft = timeout.timeLeft(TimeUnit.SECONDS);
			if (timeLeft > 0) {
				String deleteQuery = String.format("delete from OSS_INTERFACE_STATES where DEVICE_FK = ?", id);
				DBTask task = new DBTaskImpl(deleteQuery, new Object[] { id }, new String[] { Long.class.getName() }, null, timeLeft.intValue());
				int resultCount = (int) DBManager.executeOnWorker(task, 0, null);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Removed %d records from OSS_INTERFACE_STATES table.", resultCount));
				}
			}
			if (timeLeft > 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Cleaning device warehouse data for device %d finished successully.", id));
				}
			}
			else {
				logger.warn("Time's up!");
				result = false;
			}
		} catch (Throwable t) {
			logger.error(t, t);
			result = false;
		}
		return result;
	}

	/**
	 * The untimed path used by run(). It builds six deletes, one for each of the four level
	 * tables, then aggregation dates, then profile links, and submits them as one task list. Any
	 * exception from the list makes it return false.
	 */
	private boolean cleanWareHouseCounterData(Long id) {
		logger.debug(String.format("Cleaning counter warehouse data for counter %d.", id));

		boolean result = true;
		List<DBTask> tasks = new ArrayList<>(0);

		try {
			for (int i = 1; i <= AGGREGATION_LEVEL_NUMBERS; i++) {
				String deleteCounterDataQuery = String.format("DELETE FROM OSS_COUNTER_DATA_%d WHERE COUNTER_FK = ?", i);
				DBTask task = new DBTaskImpl(deleteCounterDataQuery, new Object[] { id }, new String[] { Long.class.getName() }, null);
				tasks.add(task);
			}

			String deleteQuery1 = String.format("DELETE FROM OSS_COUNTER_AGG_DATES WHERE COUNTER_FK = ?", id);
			DBTask task1 = new DBTaskImpl(deleteQuery1, new Object[] { id }, new String[] { Long.class.getName() }, null);
			tasks.add(task1);

			String deleteQuery2 = String.format("DELETE FROM OSS_AGG_PROFILE2COUNTER WHERE COUNTER_FK = ?", id);
			DBTask task2 = new DBTaskImpl(deleteQuery2, new Object[] { id }, new String[] { Long.class.getName() }, null);
			tasks.add(task2);

			DBManager.executeWorkerTaskList(tasks);

			logger.debug(String.format("Cleaning counter warehouse data for counter %d finished successully.", id));
		} catch (Throwable t) {
			logger.error(t, t);
			result = false;
		}
		return result;
	}

	/**
	 * Sensor counterpart of cleanWareHouseCounterData, with the same six tasks built over the
	 * sensor tables.
	 */
	private boolean cleanWareHouseSensorData(Long id) {
		logger.debug(String.format("Cleaning sensor warehouse data for sensor %d.", id));

		boolean result = true;
		List<DBTask> tasks = new ArrayList<>(0);

		try {
			for (int i = 1; i <= AGGREGATION_LEVEL_NUMBERS; i++) {
				String deleteSensorDataQuery = String.format("DELETE FROM OSS_SENSOR_DATA_%d WHERE SENSOR_DATA_SENSOR_FK = ?", i);
				DBTask task = new DBTaskImpl(deleteSensorDataQuery, new Object[] { id }, new String[] { Long.class.getName() }, null);
				tasks.add(task);
			}

			String deleteQuery = String.format("DELETE FROM OSS_SENSOR_AGG_DATES WHERE SENSOR_FK = ?", id);
			DBTask task = new DBTaskImpl(deleteQuery, new Object[] { id }, new String[] { Long.class.getName() }, null);
			tasks.add(task);

			String deleteQuery2 = String.format("DELETE FROM OSS_AGG_PROFILE2SENSOR WHERE SENSOR_FK = ?", id);
			DBTask task2 = new DBTaskImpl(deleteQuery2, new Object[] { id }, new String[] { Long.class.getName() }, null);
			tasks.add(task2);

			DBManager.executeWorkerTaskList(tasks);

			logger.debug(String.format("Cleaning sensor warehouse data for sensor %d finished successully.", id));
		} catch (Throwable t) {
			logger.error(t, t);
			result = false;
		}
		return result;
	}

	/**
	 * Issues the single interface-state delete directly and returns false only if it throws.
	 */
	private boolean cleanWareHouseDeviceData(Long id) {
		logger.debug(String.format("Cleaning device warehouse data for device %d.", id));

		boolean result = true;
		DBTask task;

		try {
			String deleteQuery = String.format("delete from OSS_INTERFACE_STATES where DEVICE_FK = ?", id);
			task = new DBTaskImpl(deleteQuery, new Object[] { id }, new String[] { Long.class.getName() }, null);

			DBManager.executeOnWorker(task, 0, null);

			logger.debug(String.format("Cleaning device warehouse data for device %d finished successully.", id));
		} catch (Throwable t) {
			logger.error(t, t);
			result = false;
		}
		return result;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	/**
	 * Setting true stops run() between entities or before its next sleep. It does not wake a
	 * thread that is already asleep, so only an interrupt ends that wait early.
	 */
	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	/**
	 * Holds an absolute deadline in epoch milliseconds. A null timeout stores Long.MAX_VALUE,
	 * which in practice means no limit, and subtracting the current time from it cannot overflow.
	 */
	private class Timeout {
		private final long timeoutTimestamp;

		private Timeout(Long timeout, TimeUnit unit) {
			if (timeout != null) {
				this.timeoutTimestamp = (System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, unit));
			} else {
				this.timeoutTimestamp = Long.MAX_VALUE;
			}
		}

		/**
		 * Converts the remaining milliseconds to the requested unit, truncating toward zero. In
		 * seconds, 1500 ms gives 1 and 999 ms gives 0, and callers treat 0 or a negative result as
		 * out of time.
		 */
		private long timeLeft(TimeUnit unit) {
			return unit.convert(this.timeoutTimestamp - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
	}
}
