/*
 * Builds the ordered list of inputers that DataCollector tries for counter probing results: a
 * database inputer first, then a CSV file inputer. The constructor picks SQL for the worker
 * database type and pairs each statement with a transformer that turns a result into its bind
 * parameters. Both pairs go into one map shared by the primary database inputer and by the one the
 * CSV inputer wraps. Each result therefore feeds two statements: an upsert of the counter's
 * aggregate dates and an insert of the raw value.
 */
package com.brireria.eNmsWorkers.core.collecting;

import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;
import com.brireria.eNetworkManagementSystem.probing.CounterProbingResult;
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

@RawSqlSupport(Oracle = true, MySQL = true, MSSQL = true)
public class CounterDataInputersProvider implements
		DataInputersProvider<CounterProbingResult> {

	private static final Logger logger = Logger
			.getLogger(CounterDataInputersProvider.class);
	/**
	 * MySQL upsert with four placeholders: counter id, then max date and min date for a new row,
	 * then max date again for the duplicate-key update, so min date keeps its first value.
	 */
	private static final String counterMysql = "INSERT INTO OSS_COUNTER_AGG_DATES "
			+ "(counter_fk, counter_max_date_1, counter_min_date_1, create_time) VALUES (?, STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s.%f'), STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s.%f') ,NOW()) "
			+ "ON DUPLICATE KEY UPDATE counter_max_date_1=STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s.%f'), update_time = now()";
	/**
	 * Oracle MERGE with five placeholders in this order: counter id for the match, new max date,
	 * then counter id, max date and min date for the insert.
	 */
	private static final String counterOracle = "MERGE INTO oss_counter_agg_dates a USING dual ON ( a.counter_fk=? ) "
			+ "WHEN MATCHED THEN UPDATE SET a.counter_max_date_1 = ?, a.update_time=sysdate  "
			+ "WHEN NOT MATCHED THEN INSERT (counter_fk, counter_max_date_1, counter_min_date_1, create_time)  "
			+ "VALUES ( ?, ?, ?, sysdate)";

	private static final String counterMSSQL = "MERGE oss_counter_agg_dates AS TARGET USING "
			+ "(select ? as counter_fk) AS SOURCE ON (TARGET.counter_fk = SOURCE.counter_fk) "
			+ "WHEN MATCHED THEN UPDATE SET counter_max_date_1 = ?, update_time=GETDATE() "
			+ "WHEN NOT MATCHED THEN INSERT (counter_fk, counter_max_date_1, counter_min_date_1, create_time) "
			+ "VALUES ( ?, ?, ?, GETDATE());";

	private static final String insertCounterDataMysql = "INSERT INTO OSS_COUNTER_DATA_1 (COUNTER_DATA_TIME, COUNTER_DATA_VALUE,"
			+ " COUNTER_DATA_COL_STAT, COUNTER_FK) values (?, ?, ?, ?)";

	private static final String insertCounterDataMSSQL = "INSERT INTO OSS_COUNTER_DATA_1 (COUNTER_DATA_TIME, COUNTER_DATA_VALUE,"
			+ " COUNTER_DATA_COL_STAT, COUNTER_FK) values (?, ?, ?, ?)";

	/**
	 * Oracle takes the row id from DATA_SEQ.NEXTVAL, so this statement binds the same four
	 * parameters as the MySQL and SQL Server inserts.
	 */
	private static final String insertCounterDataOracle = "INSERT INTO OSS_COUNTER_DATA_1 "
			+ "(COUNTER_DATA_ID, COUNTER_DATA_TIME, COUNTER_DATA_VALUE, COUNTER_DATA_COL_STAT, COUNTER_FK) "
			+ "values (DATA_SEQ.NEXTVAL, ?, ?, ?, ?)";

	private final List<DataInputer<CounterProbingResult>> dataInputers = new ArrayList<DataInputer<CounterProbingResult>>();

	/**
	 * Synchronized because this same map instance is handed to two DatabaseDataInputer objects;
	 * keys are SQL text, and values build each statement's parameters.
	 */
	private final Map<String, GenericDataFactory<CounterProbingResult>> queryToFactory = Collections
			.synchronizedMap(new HashMap<String, GenericDataFactory<CounterProbingResult>>());

	public CounterDataInputersProvider(String rootPath,final NonBlockingDatabaseConnectionProvider coreModule) {
		this(null, null, null, rootPath, coreModule);
	}

	public CounterDataInputersProvider(Integer inputPackageSize,
			Long maxWaitTimeMillisec, Long maxFileReaderWaitTimeMIllisec,
			String rootPath,final NonBlockingDatabaseConnectionProvider coreModule) {
		// All three branches share this transformer, which yields [time, value, status ordinal,
		// monitor id] for the raw insert; since the ordinal is stored, reordering the status enum
		// changes how stored rows read.
		final ProbingResultTransformer<CounterProbingResult> insertCounterDataTransformer = new ProbingResultTransformer<CounterProbingResult>() {
			@Override
			public Object[] toObjectArray(CounterProbingResult event) {
				Object[] insertParams = new Object[4];

				insertParams[0] = new java.sql.Timestamp(event
						.getProbingTimestamp().getTime());
				insertParams[1] = event.getValue();
				insertParams[2] = event.getCollectionStatus().ordinal();
				insertParams[3] = event.getMonitorId();
				return insertParams;
			}
		};
		
		// Only an exact "MySQL" gets MySQL syntax, "SQL Server" matches by substring, and any
		// other type falls through to the Oracle statements.
		if (coreModule.getWorkerDatabaseType().equals("MySQL")) {

			queryToFactory.put(counterMysql,
					new ProbingResultTransformer<CounterProbingResult>() {

						@Override
						public Object[] toObjectArray(CounterProbingResult event) {
							Object[] insertAggValues = null;

							java.sql.Timestamp last_timestamp = new java.sql.Timestamp(
									event.getProbingTimestamp().getTime());
							Long counter_fk = event.getMonitorId();

							// Example: monitor 7 probed at time t gives [7, t, t, t], matching the
							// four placeholders in counterMysql.
							insertAggValues = new Object[4];
							insertAggValues[0] = counter_fk;
							insertAggValues[1] = last_timestamp;
							insertAggValues[2] = last_timestamp;
							insertAggValues[3] = last_timestamp;

							return insertAggValues;
						}

					});
			
			queryToFactory.put(insertCounterDataMysql, insertCounterDataTransformer);
			
		} else 
		if (coreModule.getWorkerDatabaseType().contains("SQL Server")) {
			
			queryToFactory.put(counterMSSQL,
					new ProbingResultTransformer<CounterProbingResult>() {

						@Override
						public Object[] toObjectArray(CounterProbingResult event) {
							Object[] insertAggValues = null;

							java.sql.Timestamp last_timestamp = new java.sql.Timestamp(
									event.getProbingTimestamp().getTime());
							Long counter_fk = event.getMonitorId();

							// Monitor 7 probed at t gives [7, t, 7, t, t]: the id is bound twice,
							// once for the source select and once for the insert.
							insertAggValues = new Object[5];
							insertAggValues[0] = counter_fk;
							insertAggValues[1] = last_timestamp;
							insertAggValues[2] = counter_fk;
							insertAggValues[3] = last_timestamp;
							insertAggValues[4] = last_timestamp;

							return insertAggValues;
						}

					});
			
			queryToFactory.put(insertCounterDataMSSQL, insertCounterDataTransformer);
			
		} else {
			queryToFactory.put(counterOracle,
					new ProbingResultTransformer<CounterProbingResult>() {

						@Override
						public Object[] toObjectArray(CounterProbingResult event) {
							Object[] insertAggValues = null;

							java.sql.Timestamp last_timestamp = new java.sql.Timestamp(
									event.getProbingTimestamp().getTime());
							Long counter_fk = event.getMonitorId();

							insertAggValues = new Object[5];
							insertAggValues[0] = counter_fk;
							insertAggValues[1] = last_timestamp;
							insertAggValues[2] = counter_fk;
							insertAggValues[3] = last_timestamp;
							insertAggValues[4] = last_timestamp;

							return insertAggValues;
						}

					});

			queryToFactory.put(insertCounterDataOracle, insertCounterDataTransformer);
		}

		// This primary inputer is added before and outside the try, so an IOException during CSV
		// setup cannot leave the list empty.
		dataInputers.add(new DatabaseDataInputer<CounterProbingResult>(
				inputPackageSize, maxWaitTimeMillisec, coreModule, queryToFactory));

		try {
			// The fallback gets rootPath, the COUNTER_DATA_ prefix and its own DatabaseDataInputer
			// over the same query map, plus a factory that parses CSV lines back into results.
			dataInputers.add(new CsvFileDataInputer<CounterProbingResult>(
					inputPackageSize, maxFileReaderWaitTimeMIllisec, rootPath,
					"COUNTER_DATA_", new DatabaseDataInputer<CounterProbingResult>(
							inputPackageSize, maxWaitTimeMillisec, coreModule, queryToFactory),
					new GenericDataFactory<CounterProbingResult>() {

						@Override
						public CounterProbingResult createDataObject(
								String fromCSV) throws ParseException {

							return new CounterProbingResult(fromCSV);
						}

						@Override
						public Object[] toObjectArray(
								CounterProbingResult object) {
							return null;
						}

					}));
		} catch (IOException e) {
			// The failure is logged and not rethrown, which leaves only the database inputer in
			// the list.
			logger.error("Cannot create CsvFileDataInputer: " + e.getMessage(),
					e);
		}
	}

	@Override
	public List<DataInputer<CounterProbingResult>> getDataInputers() {
		// Returns the internal list itself, which DataCollector keeps and iterates in order.
		return dataInputers;
	}

	/**
	 * Base for transformers that only build database parameters; createDataObject returns null, so
	 * they parse no CSV.
	 */
	private abstract class ProbingResultTransformer<T> implements
			GenericDataFactory<T> {
		@Override
		public T createDataObject(String fromCSV) throws ParseException {
			return null;
		}
	}
}
