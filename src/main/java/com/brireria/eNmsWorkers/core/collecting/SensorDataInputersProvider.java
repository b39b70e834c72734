/*
 * Builds the sensor data inputers: a database inputer that writes each probing result through a
 * pair of SQL statements chosen for the worker database, and a CSV file inputer that parses stored
 * lines back into probing results and passes them to a second database inputer. Both database
 * inputers share one map from SQL text to parameter transformer, so every record in a package runs
 * through every statement in that map. The map and the list are filled once in the constructor,
 * and getDataInputers then hands out the list as built.
 */
package com.brireria.eNmsWorkers.core.collecting;

import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;
import com.brireria.eNetworkManagementSystem.probing.SensorProbingResult;
import com.brireria.eNetworkManagementSystem.utils.RawSqlSupport;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.CsvFileDataInputer;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.DataInputer;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.DatabaseDataInputer;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provider of data inputers whose data to store is defined as {@link SensorProbingResult}.
 *
 * Currently following data inputers are created:
 * <ul>
 * <li>{@link DatabaseDataInputer}</li>
 * <li>{@link CsvFileDataInputer}</li>
 * </ul>
 */
@RawSqlSupport(Oracle = true, MySQL = true, MSSQL = true)
public class SensorDataInputersProvider implements
		DataInputersProvider<SensorProbingResult> {

	private static final Logger logger = Logger
			.getLogger(SensorDataInputersProvider.class);

	/**
	 * MySQL upsert of the per-sensor aggregate dates with four placeholders: sensor key, max date
	 * and min date for the insert, then the max date again for the update branch, each parsed with
	 * STR_TO_DATE. An existing row has only its max date and update time changed.
	 */
	private static final String sensorMysql = "INSERT INTO OSS_SENSOR_AGG_DATES (sensor_fk, sensor_max_date_1, sensor_min_date_1, create_time) VALUES (?, STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s.%f'), STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s.%f') ,NOW()) ON DUPLICATE KEY UPDATE sensor_max_date_1=STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s.%f'), update_time = now()";
	/**
	 * Oracle form of the same upsert with five placeholders in this order: sensor key for the
	 * match, new max date, then sensor key, max date and min date for the insert.
	 */
	private static final String sensorOracle = "MERGE INTO oss_sensor_agg_dates a USING dual ON ( a.sensor_fk=? ) WHEN MATCHED THEN UPDATE SET a.sensor_max_date_1 = ?, a.update_time=sysdate WHEN NOT MATCHED THEN INSERT (sensor_fk, sensor_max_date_1, sensor_min_date_1, create_time)  VALUES ( ?, ?, ?, sysdate)";
	/**
	 * SQL Server form with the same five-placeholder order as the Oracle statement; the match key
	 * comes from a one-row SELECT of the first parameter.
	 */
	private static final String sensorMSSQL = "MERGE oss_sensor_agg_dates AS TARGET USING (select ? as sensor_fk) AS SOURCE ON (TARGET.sensor_fk = SOURCE.sensor_fk) WHEN MATCHED THEN UPDATE SET sensor_max_date_1 = ?, update_time=GETDATE() WHEN NOT MATCHED THEN INSERT (sensor_fk, sensor_max_date_1, sensor_min_date_1, create_time) VALUES ( ?, ?, ?, GETDATE());";

	private static final String insertSensorDataMysql =
			"INSERT INTO OSS_SENSOR_DATA_1 (SENSOR_DATA_TIME, SENSOR_DATA_RESPONSE_TIME, SENSOR_DATA_COL_STAT, SENSOR_DATA_SENSOR_FK) values (?, ?, ?, ?)";
	private static final String insertSensorDataMSSQL = 
			"INSERT INTO OSS_SENSOR_DATA_1 (SENSOR_DATA_TIME, SENSOR_DATA_RESPONSE_TIME, SENSOR_DATA_COL_STAT, SENSOR_DATA_SENSOR_FK) values (?, ?, ?, ?)";
	/**
	 * The row id comes from DATA_SEQ.NEXTVAL, so this variant still has four placeholders in the
	 * same order as the MySQL and SQL Server inserts.
	 */
	private static final String insertSensorDataOracle =
			"INSERT INTO OSS_SENSOR_DATA_1 (SENSOR_DATA_ID, SENSOR_DATA_TIME, SENSOR_DATA_RESPONSE_TIME, SENSOR_DATA_COL_STAT, SENSOR_DATA_SENSOR_FK) values (DATA_SEQ.NEXTVAL, ?, ?, ?, ?)";

	/**
	 * List of data inputers produced by this provider (and its internal data
	 * inputers).
	 */
	private final List<DataInputer<SensorProbingResult>> dataInputers = new ArrayList<>();

	/**
	 * Map of SQL query to corresponding {@link GenericDataFactory} (used both
	 * for nesting input file reader data inputers and database data inputer).
	 */
	private final Map<String, GenericDataFactory<SensorProbingResult>> queryToFactory = Collections
			.synchronizedMap(new HashMap<String, GenericDataFactory<SensorProbingResult>>());
	/**
	 * Passes null for every package size and wait time; DatabaseDataInputer replaces such values
	 * with its own defaults.
	 */
	public SensorDataInputersProvider(String rootPath,
			NonBlockingDatabaseConnectionProvider coreModule) {
		this(null, null, null, null, rootPath, coreModule);
	}

	public SensorDataInputersProvider(Integer inputPackageSize,
			Integer maxQueueSize, Long maxWaitTimeMillisec,
			Long maxFileReaderWaitTimeMIllisec, String rootPath,
			final NonBlockingDatabaseConnectionProvider coreModule) {

		// Shared by all three database branches: it maps a result to the four insert parameters in
		// column order, which are probing time, value converted with longValue(), collection
		// status ordinal and sensor id.
		final ProbingResultTransformer<SensorProbingResult> insertSensorDataTransformer = new ProbingResultTransformer<SensorProbingResult>() {
			@Override
			public Object[] toObjectArray(SensorProbingResult record) {
				Object[] insertParams = new Object[4];
				insertParams[0] = new Timestamp(record.getProbingTimestamp()
						.getTime());
				insertParams[1] = record.getValue().longValue();
				insertParams[2] = record.getCollectionStatus().ordinal();
				insertParams[3] = record.getMonitorId();
				return insertParams;
			}
		};
		// The database type string selects the dialect: an exact match of "MySQL", then any name
		// containing "SQL Server", and every other value falls through to the Oracle statements.
		if (coreModule.getWorkerDatabaseType().equals("MySQL")) {
			queryToFactory.put(
					sensorMysql,
					new ProbingResultTransformer<SensorProbingResult>() {

						@Override
						public Object[] toObjectArray(SensorProbingResult record) {
							Object[] insertAggValues = null;
							Timestamp last_timestamp = new Timestamp(
									record.getProbingTimestamp().getTime());
							Long sensor_fk = record.getMonitorId();
							// One timestamp fills max date, min date and the update-branch max
							// date, so a sensor's first record sets both ends of the range and
							// later records move only the max.
							insertAggValues = new Object[4];
							insertAggValues[0] = sensor_fk;
							insertAggValues[1] = last_timestamp;
							insertAggValues[2] = last_timestamp;
							insertAggValues[3] = last_timestamp;
							return insertAggValues;
						}
					});
			queryToFactory.put(insertSensorDataMysql,
					insertSensorDataTransformer);

		} else if (coreModule.getWorkerDatabaseType().contains("SQL Server")) {

			queryToFactory.put(
					sensorMSSQL,
					new ProbingResultTransformer<SensorProbingResult>() {

						@Override
						public Object[] toObjectArray(SensorProbingResult record) {
							Object[] insertAggValues = null;
							Timestamp last_timestamp = new Timestamp(
									record.getProbingTimestamp().getTime());
							Long sensor_fk = record.getMonitorId();
							// Five values for the five MERGE placeholders; the sensor key appears
							// twice because the match condition and the insert branch bind it
							// separately.
							insertAggValues = new Object[5];
							insertAggValues[0] = sensor_fk;
							insertAggValues[1] = last_timestamp;
							insertAggValues[2] = sensor_fk;
							insertAggValues[3] = last_timestamp;
							insertAggValues[4] = last_timestamp;
							return insertAggValues;
						}
					});
			queryToFactory.put(insertSensorDataMSSQL,
					insertSensorDataTransformer);

		} else {
			queryToFactory.put(
					sensorOracle,
					new ProbingResultTransformer<SensorProbingResult>() {

						@Override
						public Object[] toObjectArray(SensorProbingResult record) {
							Object[] insertAggValues = null;
							Timestamp last_timestamp = new Timestamp(
									record.getProbingTimestamp().getTime());
							Long sensor_fk = record.getMonitorId();
							// Same order as the SQL Server array, matching the Oracle MERGE
							// placeholders.
							insertAggValues = new Object[5];
							insertAggValues[0] = sensor_fk;
							insertAggValues[1] = last_timestamp;
							insertAggValues[2] = sensor_fk;
							insertAggValues[3] = last_timestamp;
							insertAggValues[4] = last_timestamp;
							return insertAggValues;
						}
					});
			queryToFactory.put(insertSensorDataOracle, insertSensorDataTransformer);
		}

		// Primary inputer that writes directly to the database through the shared query map.
		dataInputers.add(new DatabaseDataInputer<>(inputPackageSize,
				maxWaitTimeMillisec, coreModule, queryToFactory));

		try {
			// The file inputer keeps packages as CSV under rootPath and hands records read back to
			// its own database inputer built on the same map. Its factory here only parses lines;
			// SQL parameters still come from the shared map.
			dataInputers.add(new CsvFileDataInputer<>(inputPackageSize,
					maxFileReaderWaitTimeMIllisec, rootPath, "SENSOR_DATA_",
					new DatabaseDataInputer<>(inputPackageSize,
							maxWaitTimeMillisec, coreModule, queryToFactory),
					new GenericDataFactory<SensorProbingResult>() {

						@Override
						public SensorProbingResult createDataObject(
								String record) throws ParseException {
							return new SensorProbingResult(record);
						}

						@Override
						public Object[] toObjectArray(SensorProbingResult data) {
							return null;
						}
					}));
		} catch (IOException e) {
			// If the CSV inputer cannot be built, the provider goes on with only the database
			// inputer in the list.
			logger.error("Cannot create CsvFileDataInputer: " + e.getMessage(),
					e);
		}
	}

	@Override
	public List<DataInputer<SensorProbingResult>> getDataInputers() {
		// Returns the internal list itself, so callers see and can change the provider's own
		// instances.
		return dataInputers;
	}

	/**
	 * Helper inner class used only for converting data objects to query
	 * parameters; its {@code createDataObject} method returns null.
	 */
	private abstract class ProbingResultTransformer<T> implements GenericDataFactory<T> {

		/**
		 * Returns null for every line, so these factories serve only as parameter builders in the
		 * query map.
		 */
		@Override
		public T createDataObject(String record) throws ParseException {
			return null;
		}
	}
}
