/*
 * Plugs Oracle database monitoring into the plugin framework. It registers one query counter and
 * two sensors, defines the five connection settings a managed object needs, tests those settings,
 * probes hosts without credentials and builds the property data for a managed Oracle object. The
 * main path is loadManagedObjectPropertiesData. It reads Host, Port, SID, User and Password from
 * the core module, opens one thin JDBC connection, then runs a fixed sequence of phases that each
 * append rows to one shared collection. Each phase has its own catch, so a failing query drops
 * only its own rows. Counter templates are separate: each names OracleQueryCounter and carries its
 * SQL under the key sqlQuery.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.counter.common.CounterHelper;
import com.brireria.eNetworkManagementSystem.core.discovery.counter.OracleQueryCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.sensor.OracleAuditSensor;
import com.brireria.eNetworkManagementSystem.core.discovery.sensor.OracleQuerySensor;
import com.brireria.eNetworkManagementSystem.core.discovery.sensor.tester.OracleTester;
import com.brireria.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginApplication;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;
import com.brireria.eNetworkManagementSystem.module.PluginConnectionTestProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Oracle Database Application component.
 */

@RawSqlSupport(Oracle = true)
public class OracleDatabaseApplication extends Plugin implements
		IPluginApplication, CounterTemplateProvider, MoSpecificDataAware,
		PluginConnectionTestProvider, ICredentialLessDiscover {

	private static final long serialVersionUID = -2489133012680926628L;
	private static final Logger logger = Logger
			.getLogger(OracleDatabaseApplication.class);
	/**
	 * Both identifiers are taken from this class itself, so they follow a rename or a package
	 * move; getDeviceClass and getDeviceType return them.
	 */
	public static final String APPLICATION_CLASS = OracleDatabaseApplication.class
			.getName();
	public static final String APPLICATION_TYPE = OracleDatabaseApplication.class
			.getSimpleName();
	public static final String JAR_FILE = "oracle-database-module.jar";

	/**
	 * Name of the application.
	 */
	public static final String APPLICATION_NAME = "Oracle Database";

	/**
	 * Description.
	 */
	public static final String APPLICATION_DESCRIPTION = "Oracle database application";

	/**
	 * Loaded with Class.forName before each connection attempt in loadManagedObjectPropertiesData
	 * and testConnection; if the class cannot be found, the ClassNotFoundException branch reports
	 * a missing driver.
	 */
	private static final String driver_name = "oracle.jdbc.driver.OracleDriver";

	/**
	 * Keys compared with ManagedObjectSpecificDataDTO.getName() when connection settings are read,
	 * so they must equal the names getMoSpecificData assigns; an unmatched host, port or SID stays
	 * null and appears as the text null in the connection string.
	 */
	private static final String DBA_HOST = "Host";
	private static final String DBA_PORT = "Port";
	private static final String DBA_SID = "SID";
	private static final String DBA_USER = "User";
	private static final String DBA_PASSWORD = "Password";

	/*
	 * Database queries
	 */

	private static final String dbVersionSQL = "SELECT * FROM v$version WHERE ROWNUM = 1";
	/**
	 * Returns one row whose five columns fill the name, platform, creationTime, openMode and
	 * logMode entries of PARAMS, with the creation date formatted as yyyy-mm-dd hh24:mi:ss.
	 */
	private static final String dbInfoSQL = "select NAME,PLATFORM_NAME,to_char(CREATED,'yyyy-mm-dd hh24:mi:ss'),OPEN_MODE,LOG_MODE from v$database";
	/**
	 * One row read in column order as instanceName, instanceStartup, instanceState and
	 * instanceStatus.
	 */
	private static final String instanceInfoSQL = "SELECT INSTANCE_NAME, to_char(STARTUP_TIME,'yyyy-mm-dd hh24:mi:ss'), ACTIVE_STATE,STATUS FROM v$instance";
	/**
	 * Lists every parameter with its number of change records in sysman.mgmt$delta_init; the left
	 * join with nvl keeps parameters that have no records and shows 0 for them. Runs only when
	 * parametersVersionSQL finds that table.
	 */
	private static final String parametersRevInfoSQL = "SELECT p.NAME parameter_name, nvl(d.cnt, 0) revisions, p.value, p.description  FROM v$parameter p LEFT JOIN (SELECT d.name, COUNT(*) cnt FROM sysman.mgmt$delta_init d GROUP BY d.name) d ON p.NAME = d.NAME ORDER BY 1 DESC";
	/**
	 * Inner-join variant that returns only the names of parameters with at least one change
	 * record; each name drives one getParametersRevisions call.
	 */
	private static final String parametersGetRevNamesSQL = "SELECT p.NAME parameter_name  FROM v$parameter p  JOIN  (SELECT d.name, COUNT(*) cnt FROM sysman.mgmt$delta_init d GROUP BY d.name ) d  ON p.NAME = d.NAME ORDER BY 1 DESC";
	/**
	 * Fallback with the same four-column layout as parametersRevInfoSQL but a constant 0
	 * revisions, used when the change-record table is absent so the listing keeps one shape either
	 * way.
	 */
	private static final String parametersInfoSQL = "SELECT p.NAME parameter_name, 0 as revisions, p.value, p.description FROM v$parameter p ORDER BY 1 DESC";
	/**
	 * Counts SYSMAN objects whose lower-cased name is mgmt$delta_init; the ParametersInfo phase
	 * treats exactly 1 as meaning revision data is available.
	 */
	private static final String parametersVersionSQL = "select count(*) AS rowcount from all_objects t where t.owner='SYSMAN' and lower(t.object_name)='mgmt$delta_init'";
	/**
	 * Ten columns per tablespace, matching the count 10 passed to getQueryInfo. Sizes are blocks
	 * times block size in MB: 12800 blocks of 8192 bytes give 12800*8192/1024/1024 = 100 MB.
	 * percent_free is 100 minus the used percent, so 72.5 used gives 27.5 free.
	 */
	private static final String tablespaceInfoSQL = "SELECT a.TABLESPACE_NAME, t.status, a.datafiles_no datafiles_, t.CONTENTS type_, t.EXTENT_MANAGEMENT, t.segment_space_management segment_management,  round(b.TABLESPACE_SIZE*t.block_size/1024/1024,2) size_MB, round((b.TABLESPACE_SIZE - b.USED_SPACE)*t.block_size/1024/1024,2) free_MB,  round(b.USED_PERCENT,2) percent_used, round(100 - b.USED_PERCENT,2) percent_free from (SELECT TABLESPACE_NAME, sum(BYTES) BYTES, count(*) datafiles_no FROM DBA_data_files GROUP BY TABLESPACE_NAME) a, DBA_TABLESPACE_USAGE_METRICS b, dba_tablespaces t WHERE a.TABLESPACE_NAME = b.TABLESPACE_NAME and a.TABLESPACE_NAME=t.TABLESPACE_NAME ORDER BY TABLESPACE_NAME";
	/**
	 * Eleven columns per data file, with sizes in KB. PERCENT_USED is (allocated - free) /
	 * allocated * 100, so a 102400 KB file with 25600 KB free gives 75. The inner join keeps only
	 * files that have rows in DBA_free_space.
	 */
	private static final String datafileInfo1SQL = "SELECT a.FILE_NAME, a.TABLESPACE_NAME, a.AUTOEXTENSIBLE, a.MAXBYTES / 1024 AS MAXBYTES, a.BLOCKS, a.MAXBLOCKS, a.STATUS, a.ONLINE_STATUS, a.BYTES / 1024 AS KBYTES_USED, b.BYTES / 1024 AS KBYTES_FREE, round(((a.BYTES - b.BYTES)/ a.BYTES)*100,2) PERCENT_USED FROM DBA_data_files a, ( SELECT FILE_ID, sum(BYTES) BYTES FROM DBA_free_space GROUP BY FILE_ID ) b WHERE a.FILE_ID = b.FILE_ID ORDER BY FILE_NAME ";
	/**
	 * Seven columns that join each data file to its file-metric row by file number; read and write
	 * times are truncated to two decimals.
	 */
	private static final String datafileInfo2SQL = "SELECT NAME, Trunc(AVERAGE_READ_TIME, 2) AVERAGE_READ_TIME, Trunc(AVERAGE_WRITE_TIME, 2) AVERAGE_WRITE_TIME, PHYSICAL_READS, PHYSICAL_WRITES, PHYSICAL_BLOCK_READS,PHYSICAL_BLOCK_WRITES   FROM v$datafile a, v$filemetric b WHERE a.FILE# = b.FILE_ID";
	/**
	 * Three columns per SGA component in KB. The CASE folds names into the buffer cache, the log
	 * buffer, fixed_sga for rows with no pool, or else the pool name. Free memory rows are left
	 * out.
	 */
	private static final String sgaStatSQL = "SELECT CASE WHEN name = 'buffer_cache' THEN 'DBA_cache_size' WHEN name = 'log_buffer' THEN 'log_buffer' WHEN pool IS null THEN 'fixed_sga' ELSE pool END Name, Name Parameter, Round(BYTES/1024,1) kBytes FROM v$sgastat a WHERE name <> 'free memory' ";
	/**
	 * Groups by the same folding as sgaStatSQL but keeps free memory in the total while counting
	 * it as 0 in INUSE, so INUSEPERC is the in-use share of each pool: 800 KB in use of 1000 KB
	 * gives 80.
	 */
	private static final String sharedPoolsSQL = "SELECT NAME, ROUND(SUM(KB),1) KBYTE, ROUND(SUM(INUSE),1) INUSE, ROUND((SUM(INUSE)*100)/SUM(KB)) INUSEPERC  FROM ( SELECT CASE WHEN name = 'buffer_cache' THEN 'DBA_cache_size' WHEN name = 'log_buffer' THEN 'log_buffer'  WHEN pool IS null THEN 'fixed_sga' ELSE pool END Name, CASE WHEN name <> 'free memory' then bytes/1024 ELSE 0 END InUse, bytes/1024 kb FROM v$sgastat ) GROUP BY NAME ";
	/**
	 * Six columns for sessions of type USER only, so background sessions are excluded.
	 */
	private static final String sessionInfoSQL = "SELECT USERNAME, MACHINE, PROGRAM, STATUS, STATE, BLOCKING_SESSION_STATUS FROM v$session WHERE TYPE = 'USER'";
	private static final String sqlInfoSQL = "SELECT * FROM (SELECT SQL_FULLTEXT, CPU_TIME, ELAPSED_TIME, ROWS_PROCESSED, DISK_READS, DIRECT_WRITES, PARSING_SCHEMA_NAME,MODULE FROM v$sql ORDER BY FIRST_LOAD_TIME DESC) WHERE ROWNUM < 100";

	/**
	 * Both chart queries return a time-of-day label and a value from the metric history for one
	 * fixed metric id. Ordering by the label text sorts the points by clock time within a day, and
	 * the two columns match the count 2 passed to getQueryInfo.
	 */
	private static final String loadChartSQL = "SELECT to_char(h.begin_time, ' HH24:Mi:SS '), h.VALUE FROM v$sysmetric_history h WHERE h.metric_id = 2135 order by 1 asc";
	private static final String cpuUtilSQL = "SELECT to_char(h.begin_time, ' HH24:Mi:SS '), h.VALUE FROM v$sysmetric_history h WHERE h.metric_id = 2057 order by 1 asc";

	/**
	 * SGA size in MB, taken from the SGA_TARGET parameter when it is set and otherwise from
	 * Maximum SGA Size; it becomes the valueSGA entry with " MB" appended.
	 */
	private static final String valueSGASQL = "SELECT nvl(p.VALUE, s.bytes)/1024/1024 sga_size from v$parameter p, v$sgainfo s where s.name = 'Maximum SGA Size' and p.NAME = lower('SGA_TARGET')";
	/**
	 * Aggregate PGA target in MB, rounded to two decimals; it becomes valuePGA.
	 */
	private static final String valuePGASQL = "SELECT round(p.value/1024/1024, 2) size_MB FROM v$pgastat p WHERE p.NAME like 'aggregate PGA target%'";
	private static final String PGAhitRatioSQL = "SELECT p.value FROM v$pgastat p WHERE p.NAME = 'cache hit percentage'";
	/**
	 * Current and maximum allocated PGA in MB, read in that order by getMemoryInfo as currPGA and
	 * maxPGA.
	 */
	private static final String PGAallocCurrSQL = "SELECT round(pg.value/1024/1024, 2) tot FROM v$pgastat pg where pg.name = 'total PGA allocated' ";
	private static final String PGAallocMaxSQL = "SELECT round(pg1.value/1024/1024, 2) maxi FROM v$pgastat pg1 where pg1.name = 'maximum PGA allocated'";
	/**
	 * Yields AUTO when SGA_TARGET has a value and MANUAL otherwise; it is stored as memManType
	 * without a unit.
	 */
	private static final String memManTypeSQL = "SELECT case when p.VALUE is not null then 'AUTO' else 'MANUAL' end memType from v$parameter p where p.NAME = lower('SGA_TARGET')";
	/**
	 * Names for the sixteen general values, paired by position with the list that
	 * getDatabaseVersion, getDatabaseInfo, getInstanceInfo and getMemoryInfo fill in that order: 1
	 * + 5 + 4 + 6 = 16. Adding a value on one side without the other shifts every later name or
	 * makes general.get run past the end.
	 */
	private static final String[] PARAMS = { "version", "name", "platform",
			"creationTime", "openMode", "logMode", "instanceName",
			"instanceStartup", "instanceState", "instanceStatus", "valueSGA",
			"valuePGA", "PGAhitRatio", "memManType", "currPGA", "maxPGA" };

	/**
	 * Two rows, SGA and PGA, each with a size in MB for a chart. Each half repeats the logic of
	 * valueSGASQL and valuePGASQL but without rounding.
	 */
	private static final String memPGASGAchartSQL = "SELECT 'SGA' mem_type, "
			+ " nvl(p.VALUE, s.bytes)/1024/1024 size_MB from v$parameter p, v$sgainfo s where s.name = 'Maximum SGA Size' and p.NAME = lower('SGA_TARGET') "
			+ "union select 'PGA' mem_type, pg.value/1024/1024 size_MB from v$pgastat pg where pg.NAME like 'aggregate PGA target%'";

	/**
	 * Ends in "rownum <= ", so the caller must append the row limit; with the default 10 the text
	 * ends "rownum <= 10". Only statements with cpu_time above 200000 are kept, and they are
	 * ordered by executions. CPU time is divided by 1,000,000 into the sec column, so 2,500,000
	 * becomes 2.5.
	 */
	private static final String topSQLSQL = " SELECT * FROM (SELECT s.sql_id, substr(s.sql_text, 1, 30), s.sql_text, s.executions, round(s.cpu_time / 1000000 , 2) sec "
			+ "FROM v$sqlstats s WHERE cpu_time > 200000 ORDER BY 4 DESC) WHERE rownum <= ";

	/**
	 * Also ends open for an appended row limit. It joins each process to its session, to one
	 * session statistic chosen by number and to its I/O row. cpu_sec is that statistic divided by
	 * 100, and background processes show their description instead of the program name.
	 */
	private static final String topSessionsSQL = " select * from( "
			+ " SELECT s.sid, p.terminal, s.username, decode(nvl(p.background, 0), 1, bg.description, s.program) program, ss.VALUE / 100 cpu_sec, physical_reads disk_io "
			+ "FROM v$process p JOIN v$session s ON s.paddr = p.addr "
			+ "JOIN v$sesstat ss ON ss.sid = s.sid JOIN v$sess_io si ON si.sid = s.sid "
			+ "LEFT JOIN v$bgprocess bg ON bg.paddr = p.addr WHERE ss.statistic# = 12 ORDER BY ss.VALUE DESC) where rownum <= ";

	/**
	 * Ends open for an appended row limit; segments are ordered by column 5, their size in MB,
	 * largest first.
	 */
	private static final String topBiggestObjectsSQL = "SELECT * FROM (SELECT segment_name  object_name, segment_type object_type, "
			+ "owner, tablespace_name, round((bytes / 1024 / 1024), 2) mb  FROM DBA_SEGMENTS  ORDER BY 5 DESC)"
			+ " WHERE ROWNUM <= ";

	/**
	 * Unlike the other top lists it carries its own limit of 10 rows, so the caller's count does
	 * not apply. MAXQUERYLEN is divided by 60 into minutes, so 750 gives 12.5.
	 */
	private static final String topLongestQueriesSQL = "Select * from "
			+ " (SELECT BEGIN_TIME, ROUND(MAXQUERYLEN / 60, 2) minutes, "
			+ " undoblks, ph.sql_id, ph.sql_text  FROM v$undostat u "
			+ " JOIN v$sqlarea_plan_hash ph ON u.maxqueryid = ph.sql_id  ORDER BY MAXQUERYLEN DESC) WHERE ROWNUM <= 10";

	/**
	 * Three rows, Optimal, Onepass and Multipass, giving each kind's percentage of work-area
	 * executions above 64 KB. The decode turns a zero total into 1, so an idle histogram yields 0
	 * instead of dividing by zero. For example, 180 optimal executions of 200 gives 90.
	 */
	private static final String pgaWorkareaEffectivSQL = " SELECT 'Optimal' as executions, round(optimal_count * 100 / total, 2)as evalue, total "
			+ " FROM (SELECT decode(SUM(total_executions), 0, 1, SUM(total_executions)) total,  "
			+ " SUM(optimal_executions) optimal_count   FROM v$sql_workarea_histogram   WHERE LOW_OPTIMAL_SIZE > 64 * 1024) "
			+ " UNION SELECT 'Onepass' as executions, round(onepass_count * 100 / total, 2) as evalue, total "
			+ " FROM (SELECT decode(SUM(total_executions), 0, 1, SUM(total_executions)) total,  "
			+ " SUM(onepass_executions) onepass_count   FROM v$sql_workarea_histogram   WHERE LOW_OPTIMAL_SIZE > 64 * 1024) "
			+ " UNION SELECT 'Multipass' as executions, round(multipass_count * 100 / total, 2) as evalue, total "
			+ " FROM (SELECT decode(SUM(total_executions), 0, 1, SUM(total_executions)) total,  "
			+ " SUM(MULTIPASSES_EXECUTIONS) MULTIPASS_COUNT   FROM v$sql_workarea_histogram   WHERE LOW_OPTIMAL_SIZE > 64 * 1024)";

	/**
	 * Current size in MB of five named SGA components, used for a chart.
	 */
	private static final String memSGApoolsChartSQL = "select component, current_size/1024/1024 from v$sga_dynamic_components c "
			+ "where c.component in ('shared pool', 'large pool', 'java pool', 'streams pool', 'DEFAULT buffer cache')";

	/**
	 * Average number of log switches per day over the days after last_day(SYSDATE - 100) + 1. Days
	 * with 100, 150 and 200 switches average to 150. getDiagnosticParameters compares the result
	 * with 144.
	 */
	public static final String diagRedoSwitchSQL = "SELECT round(AVG(x.SWITCHES), 2) FROM ( "
			+ " SELECT TO_CHAR(TRUNC(FIRST_TIME), 'Month') Month, "
			+ " to_char(trunc(first_time), 'DD-Mon-YYYY') Archive_Date,  "
			+ "    COUNT(*) Switches   "
			+ "FROM V$LOG_HISTORY "
			+ " WHERE trunc(first_time) > last_day(SYSDATE - 100) + 1 "
			+ " GROUP BY TO_CHAR(TRUNC(FIRST_TIME), 'Month'), to_char(trunc(first_time), 'DD-Mon-YYYY') "
			+ " ORDER BY 1, 2) x";
	
	/**
	 * The same per-day grouping without the average, in three columns; it is loaded as a detail
	 * table only when the average exceeds 144.
	 */
	public static final String diagRedoSwitchSQLdata = "SELECT TO_CHAR(TRUNC(FIRST_TIME), 'Month') Month, "
			+ " to_char(trunc(first_time), 'DD-Mon-YYYY') Archive_Date,  "
			+ "    COUNT(*) Switches   "
			+ "FROM V$LOG_HISTORY "
			+ " WHERE trunc(first_time) > last_day(SYSDATE - 100) + 1 "
			+ " GROUP BY TO_CHAR(TRUNC(FIRST_TIME), 'Month'), to_char(trunc(first_time), 'DD-Mon-YYYY') "
			+ " ORDER BY 1, 2";

	/**
	 * TEMP segment blocks in use as a percentage of all temp-file blocks, so 460 of 1000 gives 46.
	 * When nothing is in use the sum is null, and nvl turns the result into 0.
	 */
	public static final String diagTEMPusedSQL = "select nvl(100*(u.tot/d.tot), 0) pct_temp_used FROM "
			+ " (select sum(u.blocks) tot from v$tempseg_usage u) u, "
			+ " (select sum(d.blocks) tot from dba_temp_files d) d ";

	/**
	 * This query and the two after it each read one metric from v$sysmetric for the same metric
	 * group, rounded to three decimals.
	 */
	public static final String diagSortAreaSQL = "SELECT round(value,3) FROM v$sysmetric WHERE METRIC_NAME = 'Disk Sort Per Sec' AND GROUP_ID = 2";

	public static final String diagCommitsSQL = "SELECT round(value,3) FROM v$sysmetric WHERE METRIC_NAME = 'User Commits Per Sec' AND GROUP_ID = 2";

	public static final String diagRollbackSQL = "SELECT round(value,3) FROM v$sysmetric WHERE METRIC_NAME = 'User Rollbacks Per Sec' AND GROUP_ID = 2";

	/**
	 * Counts objects that are not VALID, owned by open accounts outside the listed built-in
	 * owners. The data variant below lists those objects in four columns with the same filter.
	 */
	public static final String diagInvalidObjSQL = "SELECT count(*) FROM dba_objects o, dba_users u WHERE o.owner = u.username "
			+ "AND o.status <> 'VALID' AND o.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') "
			+ "AND u.ACCOUNT_STATUS = 'OPEN'";
	
	public static final String diagInvalidObjSQLdata = "SELECT o.owner, O.OBJECT_NAME, O.OBJECT_TYPE, o.status FROM dba_objects o, dba_users u WHERE o.owner = u.username "
			+ "AND o.status <> 'VALID' AND o.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') "
			+ "AND u.ACCOUNT_STATUS = 'OPEN'";

	/**
	 * Counts disabled triggers under the same owner and account filter; the data variant below
	 * lists them in three columns.
	 */
	public static final String diagDisabledTriggSQL = "SELECT count(*) FROM dba_triggers t, dba_users u WHERE t.owner = u.username AND "
			+ "t.status = 'DISABLED' AND t.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') AND u.ACCOUNT_STATUS = 'OPEN'";
	
	public static final String diagDisabledTriggSQLdata = "SELECT T.OWNER, T.TRIGGER_NAME, T.TABLE_NAME FROM dba_triggers t, dba_users u WHERE t.owner = u.username AND "
			+ "t.status = 'DISABLED' AND t.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') AND u.ACCOUNT_STATUS = 'OPEN'";
	

	/**
	 * Counts disabled constraints under the same filter; the data variant below lists them in five
	 * columns, including the last change time.
	 */
	public static final String diagDisabledConstrSQL = "SELECT count(*) FROM dba_constraints c, dba_users u WHERE c.owner = u.username AND "
			+ "c.status = 'DISABLED' AND c.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') AND u.ACCOUNT_STATUS = 'OPEN'";
	
	public static final String diagDisabledConstrSQLdata = "SELECT c.owner, C.CONSTRAINT_NAME, C.CONSTRAINT_TYPE, C.TABLE_NAME, C.LAST_CHANGE FROM dba_constraints c, dba_users u WHERE c.owner = u.username AND "
			+ "c.status = 'DISABLED' AND c.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') AND u.ACCOUNT_STATUS = 'OPEN'";

	/**
	 * Counts snapshots whose error field is above zero.
	 */
	public static final String diagSnapshotErrSQL = "SELECT count(*) FROM dba_snapshots s WHERE s.error > 0";

	/**
	 * Counts tables and indexes that have no last_analyzed date and belong to open accounts
	 * outside the excluded owners; the UNION merges both sets.
	 */
	public static final String diagNeverAnalyzedSQL = "SELECT count(*) from (SELECT t.table_name, 'TABLE', t.owner FROM all_tables t, dba_users u WHERE t.owner = u.username AND t.last_analyzed IS NULL  "
			+ "AND t.owner NOT IN ('SYS', 'SYSTEM', 'INTERNAL', 'PUBLIC') AND u.ACCOUNT_STATUS = 'OPEN' UNION SELECT i.index_name, 'INDEX', i.owner "
			+ "FROM all_indexes i, dba_users u WHERE i.owner = u.username AND i.LAST_ANALYZED IS NULL  "
			+ "AND i.owner NOT IN ('SYS', 'SYSTEM', 'INTERNAL', 'PUBLIC') AND u.ACCOUNT_STATUS = 'OPEN')";
	
	/**
	 * Lists never-analyzed tables and indexes in three columns (name, type, owner) for the detail
	 * table shown when the count is above 3.
	 */
	public static final String diagNeverAnalyzedSQLdata = "SELECT t.table_name object_name, 'TABLE' object_type, t.owner FROM all_tables t, dba_users u "
			+ " WHERE t.owner = u.username AND t.last_analyzed IS NULL  "
			+ "AND t.owner NOT IN ('SYS', 'SYSTEM', 'DBSNMP', 'OLAPSVR', 'OLAPDBA') AND u.ACCOUNT_STATUS = 'OPEN' UNION "
			+ " SELECT i.index_name object_name, 'INDEX' object_type, i.owner "
			+ " FROM all_indexes i, dba_users u "
			+ " WHERE i.owner = u.username AND I.LAST_ANALYZED IS NULL "
			+ "AND i.owner NOT IN ('SYS', 'SYSTEM', 'DBSNMP', 'OLAPSVR', 'OLAPDBA') AND u.ACCOUNT_STATUS = 'OPEN'";

	/**
	 * Counts rows among four named background processes; getDiagnosticParameters treats three or
	 * more as OK.
	 */
	public static final String diagBackgroundProcSQL = "SELECT count(*) "
			+ " FROM v$bgprocess p "
			+ " WHERE P.NAME IN ('PMON', 'DBWR', 'LGWR', 'SMON')";

	public static DeviceDTO device = null;

	/**
	 * Both constructors register sensors and counters on creation. This one calls the implicit
	 * superclass constructor, while the other one passes the display name, the description, two
	 * .swf files, two icons and the core reference.
	 */
	public OracleDatabaseApplication() {
		initializeSensors();
		initializeCounters();
	}

	public OracleDatabaseApplication(ICoreModule coreReference,
			Class localActionResponseDTO, Class deviceDTO) {
		super(APPLICATION_NAME, APPLICATION_DESCRIPTION,
				"OracleDatabaseApplication.swf",
				"OracleDatabaseApplicationLocale.swf", "Oracle_icon.png",
				"Oracle_icon_small.png", coreReference);
		initializeSensors();
		initializeCounters();
	}

	/**
	 * Registers one OracleQueryCounter under the application counter category, keyed by its name;
	 * every template from getDeviceCounterTemplatesV2 passes that same name.
	 */
	@Override
	public void initializeCounters() {
		logger.info("Counter initialization for: " + this.getPluginName());
		counterManager
				.add(CounterCategoryEnum.APPLICATION_COUNTERS.getToken(),
						new OracleQueryCounter(), OracleQueryCounter.getName());
		logger.info("Counter initialization for: " + this.getPluginName()
				+ " done.");
	}

	/**
	 * Registers the audit sensor and the query sensor under the module-specific sensor category,
	 * each keyed by its own static name.
	 */
	@Override
	public void initializeSensors() {
		logger.info("Sensor initialization for: " + this.getPluginName());
		sensorManager.add(
				SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(),
				new OracleAuditSensor(), OracleAuditSensor.getName());
		sensorManager.add(
				SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(),
				new OracleQuerySensor(), OracleQuerySensor.getName());
		logger.info("Sensor initialization for: " + this.getPluginName()
				+ " done.");
	}

	public OracleDatabaseApplication discoverDevice(String ipAddress) {
		return new OracleDatabaseApplication(getCoreReference(), null, null);
	}

	public static boolean pluginInitialize() {
		return true;
	}

	public static boolean pluginFinalize() {
		return true;
	}

	public String getDeviceClass() {
		return APPLICATION_CLASS;
	}

	public String getDeviceType() {
		return APPLICATION_TYPE;
	}

	public String getJarFile() {
		return JAR_FILE;
	}

	/**
	 * Passes no parameter, so the top-N row limit stays at its default of 10.
	 */
	public Collection<Object> loadManagedObjectPropertiesData(
			ManagedObjectDTO managedObject) {
		return loadManagedObjectPropertiesData(managedObject, null);
	}

	/**
	 * Returns either one error row {"pluginError", message, marker} when the connection cannot be
	 * opened, or String[3] rows {"jdbc", name, value} for the general values followed by Object[3]
	 * tables {route, key, String[][]}. param is the row limit for the top lists.
	 */
	public Collection<Object> loadManagedObjectPropertiesData(
			ManagedObjectDTO managedObject, Object param) {
		logger.info("Load ManagedObject Properties Data");

		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		// Row limit appended to the top SQL, top sessions and biggest objects queries. A param
		// that is not an Integer makes the cast throw ClassCastException, and the catch restores
		// 10. A param of 25 makes those queries end in "<= 25".
		Integer topObjects = 10;

		try {
			if (param != null)
				topObjects = (Integer) param;
		} catch (Throwable t) {
			topObjects = 10;
		}

		// Settings are fetched from the core module by the managed object's id. Names that match
		// no DBA_* key are ignored, and a later entry with the same name overwrites an earlier
		// one.
		Collection<ManagedObjectSpecificDataDTO> applicationProperties = this
				.getCoreReference().getManagedApplicationSpecificParameters(
						managedObject.getId());
		String host = null;
		String port = null;
		String sid = null;
		String pass = null;
		String user = null;

		for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties) {
			if (DBA_HOST.equals(mosdDTO.getName())) {
				host = mosdDTO.getValue();
			} else if (DBA_PORT.equals(mosdDTO.getName())) {
				port = mosdDTO.getValue();
			} else if (DBA_SID.equals(mosdDTO.getName())) {
				sid = mosdDTO.getValue();
			} else if (DBA_USER.equals(mosdDTO.getName())) {
				user = mosdDTO.getValue();
			} else if (DBA_PASSWORD.equals(mosdDTO.getName())) {
				pass = mosdDTO.getValue();
			}
		}
		// Thin-driver host:port:SID form; Host db1, Port 1521 and SID orcl give
		// jdbc:oracle:thin:@db1:1521:orcl.
		String connectionString = "jdbc:oracle:thin:@" + host + ":" + port
				+ ":" + sid;
		Connection connection = null;
		// Used only in the log messages of the phases below. Every catch of the connection step
		// returns, so phase is always assigned before any later catch reads it.
		String phase;

		try {
			Class.forName(driver_name);
			Properties props = new Properties();
			// A missing User or Password setting leaves a null value here, and Properties rejects
			// it with a NullPointerException; the Throwable branch turns that into the
			// unknown-error row.
			props.put("user", user);
			props.put("password", pass);
			// Connect and read timeouts for the thin driver, given in milliseconds as strings:
			// 180000 is three minutes.
			props.put("oracle.net.CONNECT_TIMEOUT", "180000");
			props.put("oracle.net.READ_TIMEOUT", "180000");

			// Logging in as sys, in any letter case, adds the sysdba role to the connection
			// properties.
			if (user.toLowerCase().equals("sys")) {
				props.put("internal_logon", "sysdba");
			}
			// setLoginTimeout is a static DriverManager setting in seconds, so this 60 applies to
			// every DriverManager connection attempt in the JVM, not only this one.
			java.sql.DriverManager.setLoginTimeout(60);
			connection = DriverManager.getConnection(connectionString, props);
			phase = "DatabaseVersion";
		} catch (ClassNotFoundException e) {
			logger.error("Could not find the database driver: "
					+ e.getMessage());
			deviceProperties.add(new String[] { "pluginError", "error",
					"***ERROR=NO_DEVICE_DRIVER***" });
			logger.info("Load Oracle Properties Data - ERROR");
			return deviceProperties;
		} catch (SQLException e) {
			// The message is searched for Oracle error codes to choose the marker: ORA-01017 gives
			// AUTHENTICATION, ORA-12505 gives CONNECTION_STRING and anything else gives OTHER. The
			// returned list holds only this one row.
			logger.error("Could not connect to the database: " + e.getMessage());
			if (e.getMessage().indexOf("ORA-01017") >= 0) {
				deviceProperties.add(new String[] { "pluginError",
						e.getMessage(), "***ERROR=AUTHENTICATION***" });
			} else if (e.getMessage().indexOf("ORA-12505") >= 0) {
				deviceProperties.add(new String[] { "pluginError",
						e.getMessage(), "***ERROR=CONNECTION_STRING***" });
			} else {
				deviceProperties.add(new String[] { "pluginError",
						e.getMessage(), "***ERROR=OTHER***" });
			}

			logger.info("Load Oracle Properties Data - ERROR");
			return deviceProperties;
		} catch (Throwable t) {
			logger.error("Other error: " + t.getMessage());
			deviceProperties.add(new String[] { "pluginError", "unknown error",
					"***ERROR=OTHER***" });
			logger.info("Load Oracle Properties Data - ERROR");
			return deviceProperties;
		}

		// The outer try exists so that the finally closes the connection after all phases. Each
		// phase has its own catch, so one failing query does not stop the ones after it.
		try {
			try {
				// The four getters must run in this order because general is read back by position
				// against PARAMS. If any of them throws, none of the sixteen general rows is
				// added.
				ArrayList<String> general = new ArrayList<String>();
				getDatabaseVersion(connection, general);
				getDatabaseInfo(connection, general);
				getInstanceInfo(connection, general);
				getMemoryInfo(connection, general);

				// A null value, such as a null database column, becomes an empty string. Memory
				// values already carry a unit appended as text, so a null there arrives as "null
				// MB" rather than as null.
				for (int i = 0; i < PARAMS.length; i++) {
					String col0 = "jdbc";
					String col1 = PARAMS[i];
					String col2 = "";
					if (general.get(i) != null) {
						col2 = general.get(i);
					}
					String[] obj = { col0, col1, col2 };
					deviceProperties.add(obj);
				}
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			// Detail tables for failing checks are appended first, and the "diag" summary table is
			// appended last.
			phase = "DiagnosticsParameters";
			try {
				getDiagnosticParameters(connection, deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			// Chooses the parameter listing by whether SYSMAN's change-record table exists. With
			// it, the listing carries revision counts and one par_rev table follows for each
			// parameter that has revisions. Without it, the listing shows 0 revisions and no
			// par_rev tables are added.
			phase = "ParametersInfo";
			try {
				Statement ps = null;
				ResultSet rs = null;
				ps = connection.createStatement();
				rs = ps.executeQuery(parametersVersionSQL);
				rs.next();
				int parVer = rs.getInt("rowcount");
				if (parVer == 1) {
					getQueryInfo(connection, parametersRevInfoSQL, 4,
							"parametersInfo", deviceProperties);

					// Running a new query on ps closes the rowcount result set under JDBC rules.
					// This result set stays open while each getParametersRevisions call uses its
					// own PreparedStatement.
					rs = ps.executeQuery(parametersGetRevNamesSQL);
					while (rs.next()) {
						getParametersRevisions(connection, rs.getString(1),
								deviceProperties);
					}
				} else {
					getQueryInfo(connection, parametersInfoSQL, 4,
							"parametersInfo", deviceProperties);
				}
				rs.close();
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			// Each phase from here on is one getQueryInfo call whose column count must match the
			// query's select list. A count above it makes getString throw and drops that phase,
			// while a count below it quietly cuts off the trailing columns.
			phase = "TablespaceInfo";
			try {
				getQueryInfo(connection, tablespaceInfoSQL, 10,
						"tablespaceInfo", deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "DatafileInfo1";
			try {
				getQueryInfo(connection, datafileInfo1SQL, 11,
						"datafileInfo1", deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "DatafileInfo2";
			try {
				getQueryInfo(connection, datafileInfo2SQL, 7, "datafileInfo2",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "SgaStatInfo";
			try {
				getQueryInfo(connection, sgaStatSQL, 3, "sgaStatInfo",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "SharedPoolsInfo";
			try {
				getQueryInfo(connection, sharedPoolsSQL, 4, "sharedPoolsInfo",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "SessionInfo";
			try {
				getQueryInfo(connection, sessionInfoSQL, 6, "sessionInfo",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			// For these chart phases the route key is the query's field name, such as
			// loadChartSQL, rather than a separate label.
			phase = "loadChartSQL";
			try {
				getQueryInfo(connection, loadChartSQL, 2, "loadChartSQL",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "cpuUtilSQL";
			try {
				getQueryInfo(connection, cpuUtilSQL, 2, "cpuUtilSQL",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "memPGASGAchartSQL";
			try {
				getQueryInfo(connection, memPGASGAchartSQL, 2,
						"memPGASGAchartSQL", deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "memSGApoolsChartSQL";
			try {
				getQueryInfo(connection, memSGApoolsChartSQL, 2,
						"memSGApoolsChartSQL", deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "topSQLSQL";
			try {
				// topObjects.toString() is concatenated into the query text, so the limit reaches
				// the SQL as a literal number; with 10 the text ends in "rownum <= 10".
				String query = topSQLSQL + topObjects.toString();
				getQueryInfo(connection, query, 5, "topSQLSQL", deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "topSessionsSQL";
			try {
				String query = topSessionsSQL + topObjects.toString();
				getQueryInfo(connection, query, 6, "topSessionsSQL",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "topBiggestObjectsSQL";
			try {
				String query = topBiggestObjectsSQL + topObjects.toString();
				// The route key here is topBiggestObjects, without the SQL suffix used in the
				// phase name.
				getQueryInfo(connection, query, 5, "topBiggestObjects",
						deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			// Uses the query's own limit of 10 whatever topObjects is.
			phase = "topLongestQueriesSQL";
			try {
				getQueryInfo(connection, topLongestQueriesSQL, 5,
						"topLongestQueries", deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

			phase = "pgaWorkareaEffectivSQL";
			try {
				getQueryInfo(connection, pgaWorkareaEffectivSQL, 3,
						"pgaWorkareaEffectiv", deviceProperties);
			} catch (Throwable t) {
				logger.error("Exception occured while loading device properties data on phase "
						+ phase);
				t.printStackTrace();
			}

		} finally {
			// A failure while closing is only logged at warn level, so the rows collected so far
			// are still returned.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
		}

		logger.info("Load Oracle Properties Data - DONE");
		return deviceProperties;
	}

	/**
	 * Reads only column 1 of the first row as the version text, which becomes PARAMS[0]; the query
	 * itself limits the result to ROWNUM = 1.
	 */
	private void getDatabaseVersion(Connection connection,
			ArrayList<String> general) throws SQLException {
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.createStatement();
			rs = ps.executeQuery(dbVersionSQL);
			rs.next();
			general.add(rs.getString(1));
		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Appends five values in select-list order, filling PARAMS[1] through PARAMS[5].
	 */
	private void getDatabaseInfo(Connection connection,
			ArrayList<String> general) throws SQLException {
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.createStatement();
			rs = ps.executeQuery(dbInfoSQL);
			rs.next();
			general.add(rs.getString(1));
			general.add(rs.getString(2));
			general.add(rs.getString(3));
			general.add(rs.getString(4));
			general.add(rs.getString(5));
		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Appends four values in select-list order, filling PARAMS[6] through PARAMS[9].
	 */
	private void getInstanceInfo(Connection connection,
			ArrayList<String> general) throws SQLException {
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.createStatement();
			rs = ps.executeQuery(instanceInfoSQL);
			rs.next();
			general.add(rs.getString(1));
			general.add(rs.getString(2));
			general.add(rs.getString(3));
			general.add(rs.getString(4));
		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Runs six single-row queries on one Statement; under JDBC rules each executeQuery closes the
	 * previous result set, so rs always holds the newest. Units are appended as text, so "2048"
	 * becomes "2048 MB" and "97.5" becomes "97.5 %". The values fill PARAMS[10] through PARAMS[15]
	 * in the order valueSGA, valuePGA, PGAhitRatio, memManType, currPGA, maxPGA.
	 */
	private void getMemoryInfo(Connection connection,
			ArrayList<String> general) throws SQLException {
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.createStatement();

			rs = ps.executeQuery(valueSGASQL);
			rs.next();
			general.add(rs.getString(1) + " MB");

			rs = ps.executeQuery(valuePGASQL);
			rs.next();
			general.add(rs.getString(1) + " MB");

			rs = ps.executeQuery(PGAhitRatioSQL);
			rs.next();
			general.add(rs.getString(1) + " %");

			rs = ps.executeQuery(memManTypeSQL);
			rs.next();
			general.add(rs.getString(1));

			rs = ps.executeQuery(PGAallocCurrSQL);
			rs.next();
			general.add(rs.getString(1) + " MB");

			rs = ps.executeQuery(PGAallocMaxSQL);
			rs.next();
			general.add(rs.getString(1) + " MB");

		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Builds an 11 by 3 table with one row per check, laid out as {status, label, value with
	 * unit}. The status is "OK" or "Error", chosen by a fixed threshold on the integer value of
	 * column 1. The checks run in a fixed order on one Statement. If any of them throws, the
	 * summary table is lost, though detail tables already appended stay in the collection.
	 */
	private void getDiagnosticParameters(Connection connection,
			Collection<Object> deviceProperties) throws SQLException {
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.createStatement();
			String[][] tab = new String[11][3];

			// For example, an average of 150 shows as "150  avg switches/day"; that is above 144,
			// so row 0 becomes Error and the per-day list is loaded under the key
			// diagRedoSwitchSQLdata.
			rs = ps.executeQuery(diagRedoSwitchSQL);
			rs.next();
			tab[0][1] = new String("Redo log switch history");
			tab[0][2] = new String(rs.getString(1) + "  avg switches/day");
			if (rs.getInt(1) <= 144) {
				tab[0][0] = new String("OK");
			} else {
				tab[0][0] = new String("Error");
				try {
					// Detail loads use their own statement inside getQueryInfo, so this statement
					// and its result set are left alone; a failure there is only logged, and the
					// check keeps its Error status.
					getQueryInfo(connection, diagRedoSwitchSQLdata, 3, 
										"diagRedoSwitchSQLdata", deviceProperties);
				} catch (Throwable t) {
					logger.error("Exception occured while loading device properties data on phase Redo Log ");
					t.printStackTrace();
				}
			}

			// Below 90 percent is OK; a value of 92 shows "92 % used" and gets Error.
			rs = ps.executeQuery(diagTEMPusedSQL);
			rs.next();
			tab[1][1] = new String("TEMP space usage in percent");
			tab[1][2] = new String(rs.getString(1) + " % used");
			if (rs.getInt(1) < 90) {
				tab[1][0] = new String("OK");
			} else {
				tab[1][0] = new String("Error");
			}

			// Each of the three rates has an upper bound for OK: 10 disk sorts, 50 commits and 50
			// rollbacks per second.
			rs = ps.executeQuery(diagSortAreaSQL);
			rs.next();
			tab[2][1] = new String("Disk Sort Per Sec");
			tab[2][2] = new String(rs.getString(1) + " sorts/second");
			if (rs.getInt(1) <= 10) {
				tab[2][0] = new String("OK");
			} else {
				tab[2][0] = new String("Error");
			}

			rs = ps.executeQuery(diagCommitsSQL);
			rs.next();
			tab[3][1] = new String("User Commits Per Sec");
			tab[3][2] = new String(rs.getString(1) + " commits/second");
			if (rs.getInt(1) <= 50) {
				tab[3][0] = new String("OK");
			} else {
				tab[3][0] = new String("Error");
			}

			rs = ps.executeQuery(diagRollbackSQL);
			rs.next();
			tab[4][1] = new String("User Rollbacks Per Sec");
			tab[4][2] = new String(rs.getString(1) + " rollbacks/second");
			if (rs.getInt(1) <= 50) {
				tab[4][0] = new String("OK");
			} else {
				tab[4][0] = new String("Error");
			}

			// Any invalid object, a count of 1 or more, gives Error and adds a four-column detail
			// table.
			rs = ps.executeQuery(diagInvalidObjSQL);
			rs.next();
			tab[5][1] = new String("Number of invalid objects");
			tab[5][2] = new String(rs.getString(1) + " object(s)");
			if (rs.getInt(1) >= 1) {
				tab[5][0] = new String("Error");
				try {
					getQueryInfo(connection, diagInvalidObjSQLdata, 4, 
										"diagInvalidObjSQLdata", deviceProperties);
				} catch (Throwable t) {
					logger.error("Exception occured while loading device properties data on phase Invalid objects ");
					t.printStackTrace();
				}
			} else {
				tab[5][0] = new String("OK");
			}

			// Zero disabled triggers is OK; any other count gives Error and adds a three-column
			// detail table.
			rs = ps.executeQuery(diagDisabledTriggSQL);
			rs.next();
			tab[6][1] = new String("Number of disabled triggers");
			tab[6][2] = new String(rs.getString(1) + " trigger(s)");
			if (rs.getInt(1) < 1) {
				tab[6][0] = new String("OK");
			} else {
				tab[6][0] = new String("Error");
				try {
					getQueryInfo(connection, diagDisabledTriggSQLdata, 3, 
										"diagDisabledTriggSQLdata", deviceProperties);
				} catch (Throwable t) {
					logger.error("Exception occured while loading device properties data on phase Disabled Triggers ");
					t.printStackTrace();
				}
			}

			rs = ps.executeQuery(diagDisabledConstrSQL);
			rs.next();
			tab[7][1] = new String("Number of disabled constraints");
			tab[7][2] = new String(rs.getString(1) + " constraint(s)");
			if (rs.getInt(1) > 1) {
				tab[7][0] = new String("Error");
				try {
					getQueryInfo(connection, diagDisabledConstrSQLdata, 5, 
										"diagDisabledConstrSQLdata", deviceProperties);
				} catch (Throwable t) {
					logger.error("Exception occured while loading device properties data on phase Disabled Constraints ");
					t.printStackTrace();
				}
			} else {
				tab[7][0] = new String("OK");
			}

			// Any snapshot with an error gives Error; this check loads no detail table.
			rs = ps.executeQuery(diagSnapshotErrSQL);
			rs.next();
			tab[8][1] = new String("Number of snapshot errors");
			tab[8][2] = new String(rs.getString(1) + " error(s)");
			if (rs.getInt(1) < 1) {
				tab[8][0] = new String("OK");
			} else {
				tab[8][0] = new String("Error");
			}

			// Up to 3 never-analyzed tables or indexes still count as OK; 4 or more give Error and
			// add a three-column detail table.
			rs = ps.executeQuery(diagNeverAnalyzedSQL);
			rs.next();
			tab[9][1] = new String("Unanalyzed tables and indexes");
			tab[9][2] = new String(rs.getString(1)
					+ " Tables/Indexes never analyzed");
			if (rs.getInt(1) <= 3) {
				tab[9][0] = new String("OK");
			} else {
				tab[9][0] = new String("Error");
				try {
					getQueryInfo(connection, diagNeverAnalyzedSQLdata, 3, 
										"diagNeverAnalyzedSQLdata", deviceProperties);
				} catch (Throwable t) {
					logger.error("Exception occured while loading device properties data on phase Never Analyzed objects ");
					t.printStackTrace();
				}				
			}

			// At least 3 of the four named processes must be present for OK.
			rs = ps.executeQuery(diagBackgroundProcSQL);
			rs.next();
			tab[10][1] = new String("Background processes");
			tab[10][2] = new String(rs.getString(1) + "  Background Processes");
			if (rs.getInt(1) >= 3) {
				tab[10][0] = new String("OK");
			} else {
				tab[10][0] = new String("Error");
			}

			// The summary goes under route and key "diag", kept apart from the "jdbc" tables that
			// getQueryInfo appends.
			Object[] objRoute = { "diag", "diag", tab };
			deviceProperties.add(objRoute);

		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Runs one query and appends {"jdbc", param, rows}, where rows is a
	 * String[rowCount][columnCount] read as strings from the first columnCount columns. Zero rows
	 * still append an entry holding an empty table, so the key is present whenever the query
	 * succeeds. A columnCount above the select list makes getString throw SQLException.
	 */
	private void getQueryInfo(Connection connection, String query,
			int columnCount, String param, Collection<Object> deviceProperties)
			throws SQLException {
		ArrayList<String[]> resultList = new ArrayList<String[]>();
		Statement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.createStatement();
			rs = ps.executeQuery(query);
			while (rs.next()) {
				String[] tab = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					tab[i] = rs.getString(i + 1);
				}
				resultList.add(tab);
			}
			// Rows are gathered in a list first because the final array size is known only after
			// the cursor is exhausted.
			int sizeList = resultList.size();
			String[][] tab = new String[sizeList][columnCount];
			for (int i = 0; i < sizeList; i++) {
				for (int j = 0; j < columnCount; j++) {
					tab[i][j] = new String();
					tab[i][j] = resultList.get(i)[j];
				}
			}
			Object[] objRoute = { "jdbc", param, tab };
			deviceProperties.add(objRoute);

		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Loads every recorded change of one parameter, newest first, as five columns (time, host,
	 * name, old value, new value), and appends it under route par_rev with the parameter name as
	 * key. The name is bound through a PreparedStatement instead of being concatenated into the
	 * SQL text.
	 */
	private void getParametersRevisions(Connection connection, String paramName,
			Collection<Object> deviceProperties) throws SQLException {
		String query = "SELECT to_char(di.delta_time, 'YYYY-MM-DD HH24:Mi:SS') as dtime, di.host_name, di.name, di.old_value, di.new_value "
				+ "FROM sysman.mgmt$delta_init di where di.name=? order by 1 desc";
		ArrayList<String[]> resultList = new ArrayList<String[]>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.prepareStatement(query);
			ps.setString(1, paramName);
			rs = ps.executeQuery();
			while (rs.next()) {
				String[] tab = new String[5];
				for (int i = 0; i < 5; i++) {
					tab[i] = rs.getString(i + 1);
				}
				resultList.add(tab);
			}
			int sizeList = resultList.size();
			String[][] tab = new String[sizeList][5];
			for (int i = 0; i < sizeList; i++) {
				for (int j = 0; j < 5; j++) {
					tab[i][j] = new String();
					tab[i][j] = resultList.get(i)[j];
				}
			}
			Object[] objRoute = { "par_rev", paramName, tab };
			deviceProperties.add(objRoute);
		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	@Override
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Builds the counter templates offered for an Oracle object. Each one carries its SQL under
	 * the single key sqlQuery and names OracleQueryCounter. Every template passes 300000 in the
	 * same argument position except Tablespace Usage, which passes 600000.
	 */
	@Override
	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();
		HashMap<String, String> paramsVal = new HashMap<String, String>();
		// The inner select orders the metric history by end_time, newest first, and ROWNUM = 1
		// keeps just that latest value; the next template uses the same shape with another metric
		// id.
		paramsVal
				.put("sqlQuery",
						"SELECT * FROM (SELECT h.Value FROM v$sysmetric_history h WHERE h.metric_id = 2135 ORDER BY h.end_time DESC) WHERE ROWNUM = 1");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Current OS Load", -1, -1, 1, 0f, 0f, 0f, 0f, 4,
				"10", "Number Of Processes", 300000, OracleQueryCounter.getName(),
				paramsVal, false, true));
		paramsVal = new HashMap<String, String>();
		paramsVal
				.put("sqlQuery",
						"SELECT * FROM (SELECT h.Value FROM v$sysmetric_history h WHERE h.metric_id = 2057 ORDER BY h.end_time DESC) WHERE ROWNUM = 1");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Host CPU Utilization", -1, -1, Integer.valueOf(4), 3, 2,
				0f, 0f, 80f, 90f, 0, "10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		// gethitratio is a fraction, so 0.9834 is reported as 98.34.
		paramsVal
				.put("sqlQuery",
						"SELECT round(gethitratio * 100, 2) FROM v$librarycache WHERE namespace = 'SQL AREA'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Library Cache Hit Ratio", -1, 3, -1, -1, 2, 0f, 95f, 0f,
				0f, 0, "10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		// One minus physical reads over logical reads, as a percentage: 1000 physical reads
		// against 20000 + 30000 gets gives (1 - 1000/50000) * 100 = 98.
		paramsVal
				.put("sqlQuery",
						"SELECT round((1 - (phy.VALUE / (cur.VALUE + con.VALUE))) * 100, 2) FROM v$sysstat cur, v$sysstat con, v$sysstat phy WHERE cur.NAME = 'db block gets' AND con.NAME = 'consistent gets' AND phy.NAME = 'physical reads'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Buffer Cache Hit Ratio", -1, 3, -1, -1, 2, 0f, 95f, 0f,
				0f, 0, "10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		// 10 misses in 1000 gets gives (1 - 0.01) * 100 = 99.
		paramsVal
				.put("sqlQuery",
						"SELECT (1 - (misses / gets)) * 100 FROM v$latch WHERE NAME = 'shared pool'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Latches Hit ratio", -1, 3, -1, -1, 2, 0f, 99f, 0f, 0f, 0,
				"10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		// Reloads per pin as a percentage: 30 reloads over 3000 pins gives 1.
		paramsVal
				.put("sqlQuery",
						"SELECT SUM(reloads) / SUM(pins) * 100 FROM v$librarycache");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Library Cache Misses", -1, -1, -1, 3, 2, 0f, 0f, 0f, 2f,
				0, "10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		// Hits per get as a percentage: 960 of 1000 gives 96.
		paramsVal
				.put("sqlQuery", "SELECT SUM(gethits) / SUM(gets) * 100 FROM v$librarycache");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Get Hits Usage", -1, -1, -1, 3, 2, 0f, 0f, 0f, 95f, 0,
				"10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		// Highest per-session cursor cache count as a percentage of session_cached_cursors: 45
		// against 50 gives 90.
		paramsVal
				.put("sqlQuery",
						"SELECT m.max_val / p.VALUE * 100 FROM v$parameter p, (SELECT MAX(ss.VALUE) AS max_val FROM v$sesstat ss JOIN v$statname sn ON ss.statistic# = sn.statistic# WHERE sn.NAME = 'session cursor cache count') m WHERE p.NAME = 'session_cached_cursors'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Cursors in Cache Usage", -1, -1, -1, 3, 2, 0f, 0f, 0f,
				90f, 0, "10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		// Count of TM, TX and TL locks as a percentage of dml_locks: 300 of 1000 gives 30.
		paramsVal
				.put("sqlQuery",
						"SELECT (l.cnt / p.VALUE) * 100 FROM v$parameter p, (SELECT COUNT(*) cnt FROM v$lock l WHERE l.TYPE IN ('TM', 'TX', 'TL')) l WHERE p.NAME = 'dml_locks'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"DML Locks Usage", -1, -1, -1, 3, 2, 0f, 0f, 0f, 75f, 0,
				"10", "%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		paramsVal
				.put("sqlQuery",
						"SELECT value FROM v$pq_sysstat WHERE statistic LIKE 'Servers Busy%'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Servers Busy", -1, -1, -1, 3, 2, 0f, 0f, 0f, 60f, 0, "10",
				"%", 300000,
				OracleQueryCounter.getName(), paramsVal, true, true));
		paramsVal = new HashMap<String, String>();
		paramsVal
				.put("sqlQuery",
						"SELECT USED_PERCENT FROM DBA_TABLESPACE_USAGE_METRICS WHERE TABLESPACE_NAME = '?'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Tablespace Usage", -1, -1, 4, 3, 2, 0f, 0f, 90f, 95f, -1,
				"10", "%", 600000,
				OracleQueryCounter.getName(), paramsVal, true, true));

		paramsVal = new HashMap<String, String>();
		paramsVal
				.put("sqlQuery",
						"SELECT * FROM (SELECT h.value FROM v$sysmetric_history h WHERE h.metric_name = 'DB Block Changes Per Txn' order by end_time DESC) WHERE ROWNUM=1");
		result.add(CounterHelper
				.makeCounterTemplateMultiParams(
						"Block Changes Per Transaction (Oracle 10g and above)",
						-1, -1, 1, 0f, 0f, 0f, 0f, 0, "10", "%", 300000,
						OracleQueryCounter.getName(), paramsVal, false,
						true));

		paramsVal = new HashMap<String, String>();
		// A plain ratio, not a percentage: 50000 block changes over 10000 user calls gives 5.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/s2.value FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'DB BLOCK CHANGES') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER CALLS') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Block Changes Per Transaction (all versions)", -1, -1, 1,
				0f, 0f, 0f, 0f, 0, "10", "Ratio", 300000,
				OracleQueryCounter.getName(), paramsVal, false, true));

		paramsVal.clear();
		// Sum of consistent gets and db block gets, the total of logical reads.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value+s2.value FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'CONSISTENT GETS') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'DB BLOCK GETS') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Block Get Rate", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// Logical reads per commit: (1000 + 9000) / 500 = 20.
		paramsVal
				.put("sqlQuery",
						"SELECT (s1.value+s2.value)/s3.value FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'DB BLOCK GETS') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'CONSISTENT GETS') s2,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER COMMITS') s3");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Block Visits Per Transaction", -1, -1, 1, 0f, 0f, 0f, 0f,
				0, "10", "Ratio", 300000, OracleQueryCounter.getName(),
				paramsVal, false, true));

		paramsVal.clear();
		// (9000 + 1000 - 500) / (9000 + 1000) = 0.95; s4 and s5 read the same statistics as s1 and
		// s2.
		paramsVal
				.put("sqlQuery",
						"SELECT (s1.value+s2.value-s3.value)/(s4.value+s5.value) FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'CONSISTENT GETS') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'DB BLOCK GETS') s2,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'PHYSICAL READS') s3,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'CONSISTENT GETS') s4,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'DB BLOCK GETS') s5");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Cache Hit Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// 5000 user calls over 250 commits gives 20.
		paramsVal
				.put("sqlQuery",
						"SELECT (s1.value/s2.value) FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER CALLS') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER COMMITS') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Calls Per Transaction", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// Block changes over logical reads: 500 / (1000 + 9000) = 0.05.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/(s2.value + s3.value) FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'DB BLOCK CHANGES') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'DB BLOCK GETS') s2,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'CONSISTENT GETS') s3");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Changed Block Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// Consistent changes over consistent gets: 50 over 10000 gives 0.005.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/s2.value FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'CONSISTENT CHANGES') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'CONSISTENT GETS') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Consistent Change Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0,
				"10", "Ratio", 300000, OracleQueryCounter.getName(),
				paramsVal, false, true));

		paramsVal.clear();
		// Continued-row fetches over all fetched rows: 20 / (1000 + 9000) = 0.002.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/(s2.value+s3.value) FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'TABLE FETCH CONTINUED ROW') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'TABLE FETCH BY ROWID') s2,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'TABLE SCAN ROWS GOTTEN') s3");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Continued Row Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// Redo space requests per redo entry: 5 over 10000 gives 0.0005.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/s2.value FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'REDO LOG SPACE REQUESTS') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'REDO ENTRIES') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Redo Log Space Wait Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0,
				"10", "Ratio", 300000, OracleQueryCounter.getName(),
				paramsVal, false, true));

		paramsVal.clear();
		// Scanned rows over scanned plus rowid-fetched rows: 8000 / (8000 + 2000) = 0.8.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/(s1.value+s2.value) FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'TABLE SCAN ROWS GOTTEN') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'TABLE FETCH BY ROWID') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Row Source Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// Disk sorts over all sorts: 5 / (995 + 5) = 0.005.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/(s2.value+s1.value) FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'SORTS (DISK)') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'SORTS (MEMORY)') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Sort Overflow Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// This template and the next one return the raw running total of one statistic from
		// v$sysstat, with no division.
		paramsVal
				.put("sqlQuery",
						"SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER COMMITS'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"Transaction Rate", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		paramsVal
				.put("sqlQuery",
						"SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER CALLS'");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"User Call Rate", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// 5000 user calls over 1000 parses gives 5.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/s2.value FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER CALLS') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'PARSE COUNT (TOTAL)') s2");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"User Calls Per Parse", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		paramsVal.clear();
		// Rollbacks over commits plus rollbacks, with s3 repeating s1: 10 / (190 + 10) = 0.05.
		paramsVal
				.put("sqlQuery",
						"SELECT s1.value/(s2.value+s3.value) FROM(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER ROLLBACKS') s1,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER COMMITS') s2,(SELECT Value FROM v$sysstat WHERE Upper(NAME) = 'USER ROLLBACKS') s3");
		result.add(CounterHelper.makeCounterTemplateMultiParams(
				"User Rollback Ratio", -1, -1, 1, 0f, 0f, 0f, 0f, 0, "10",
				"Ratio", 300000, OracleQueryCounter.getName(), paramsVal,
				false, true));

		return result;
	}

	/**
	 * Defines the five connection settings in display order 1 to 5, using the same names the DBA_*
	 * constants match. Host starts as the placeholder %IP%, which credentialLessDiscover replaces
	 * with the device address. Port defaults to 1521 and SID to orcl, User has no default, and
	 * Password is flagged for masked display.
	 */
	@Override
	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		ManagedObjectSpecificDataDTO param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(1);
		param.setName("Host");
		param.setCode("dbHost");
		param.setValue("%IP%");
		result.add(param);
		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(2);
		param.setName("Port");
		param.setCode("dbPort");
		param.setValue("1521");
		result.add(param);
		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(3);
		param.setName("SID");
		param.setCode("dbSid");
		param.setValue("orcl");
		result.add(param);
		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(4);
		param.setName("User");
		param.setCode("dbUsername");
		result.add(param);
		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(5);
		param.setName("Password");
		param.setCode("dbPassword");
		param.setDisplayAsPassword(true);
		result.add(param);

		return result;
	}

	/**
	 * Uses the same settings parsing and connection properties as loadManagedObjectPropertiesData,
	 * but only opens and closes the connection without running a query. It never throws: each
	 * failure becomes a message naming the application and the cause, and success returns the
	 * fixed confirmation text.
	 */
	@Override
	public String testConnection(
			Collection<ManagedObjectSpecificDataDTO> pluginParameters) {
		String result = "Connection was successfully verified.";
		String host = null;
		String port = null;
		String sid = null;
		String pass = null;
		String user = null;

		for (ManagedObjectSpecificDataDTO mosdDTO : pluginParameters) {
			if (DBA_HOST.equals(mosdDTO.getName())) {
				host = mosdDTO.getValue();
			} else if (DBA_PORT.equals(mosdDTO.getName())) {
				port = mosdDTO.getValue();
			} else if (DBA_SID.equals(mosdDTO.getName())) {
				sid = mosdDTO.getValue();
			} else if (DBA_USER.equals(mosdDTO.getName())) {
				user = mosdDTO.getValue();
			} else if (DBA_PASSWORD.equals(mosdDTO.getName())) {
				pass = mosdDTO.getValue();
			}
		}
		String connectionString = "jdbc:oracle:thin:@" + host + ":" + port
				+ ":" + sid;
		Connection connection = null;

		try {
			Class.forName(driver_name);
			Properties props = new Properties();
			props.put("user", user);
			props.put("password", pass);
			props.put("oracle.net.CONNECT_TIMEOUT", "180000");
			props.put("oracle.net.READ_TIMEOUT", "180000");

			// As in loadManagedObjectPropertiesData, a missing User or Password ends in the
			// Throwable branch, with the NullPointerException message in the result.
			if (user.toLowerCase().equals("sys")) {
				props.put("internal_logon", "sysdba");
			}
			java.sql.DriverManager.setLoginTimeout(60);
			connection = DriverManager.getConnection(connectionString, props);
		} catch (ClassNotFoundException e) {
			logger.error("Could not find the database driver: "
					+ e.getMessage());
			result = "Connection verification failed for "
					+ APPLICATION_NAME
					+ ". Could not find the database driver: "
					+ e.getMessage();
		} catch (SQLException e) {
			logger.error("Could not connect to the database: " + e.getMessage());
			result = "Connection verification failed for "
					+ APPLICATION_NAME
					+ ". Could not connect to the database: " + e.getMessage();
		} catch (Throwable t) {
			logger.error("Other error: " + t.getMessage());
			result = "Connection verification failed for " + APPLICATION_NAME
					+ ": " + t.getMessage();
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
		}

		return result;
	}

	/**
	 * Probes the device address with OracleTester.simpleTest and always returns a one-element
	 * list. When something is found, the status asks for configuration and the templates from
	 * getMoSpecificData come back with Host set to the probed address, Port and SID at their
	 * defaults, and User and Password empty. Otherwise only the NOT_FOUND status is set.
	 */
	@Override
	public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(
			IPDeviceDTO host) {
		CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();
		if (new OracleTester().simpleTest(host.getNmsDevice().getAddress())) {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
			result.setSpecificParameters(getMoSpecificData());
			// The loop stops at the first parameter named Host, which getMoSpecificData places
			// first.
			for (Object o : result.getSpecificParameters()) {
				ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;
				if (mosp.getName().equals("Host")) {
					mosp.setValue(host.getNmsDevice().getAddress());
					break;
				}
			}
			result.setSuggestedObjectName(APPLICATION_NAME);
		} else {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
		}
		return Arrays
				.asList(new CredentialLessDiscoveredResponseDTO[] { result });
	}
}
