-- Core database data of the stand-in managed applications of stubs/nms-data.xml: the specific data
-- (OSS_MO_SPECIFIC_DATA) the plug-ins' sensors read by managed object id, with the codes each
-- plug-in's getMoSpecificData defines. Values are plain (MO_SPECIFIC_DATA_AS_PASSWORD 0).
-- Can be run again: mariadb -h 127.0.0.1 -u enms -penms enms_core < stubs/core-data.sql

DELETE FROM OSS_MO_SPECIFIC_DATA WHERE MO_SPECIFIC_DATA_MO_FK IN (25, 26, 27, 28);

INSERT INTO OSS_MO_SPECIFIC_DATA (MO_SPECIFIC_DATA_MO_FK, MO_SPECIFIC_DATA_CODE, MO_SPECIFIC_DATA_NAME,
	MO_SPECIFIC_DATA_VALUE, MO_SPECIFIC_DATA_AS_PASSWORD, MO_SPECIFIC_DATA_CONFIG, MO_SPECIFIC_DATA_ORDER,
	MO_SPECIFIC_DATA_TYPE) VALUES
-- 25: MySQL (MySQLDatabaseApplication) on MariaDB 127.0.0.1:3306
(25, 'host', 'Host', '127.0.0.1', 0, NULL, 1, NULL),
(25, 'port', 'Port', '3306', 0, NULL, 2, NULL),
(25, 'dbUsername', 'DBA user', 'enms', 0, NULL, 3, NULL),
(25, 'dbPassword', 'DBA password', 'enms', 0, NULL, 4, NULL),
-- 26: MS SQL Server (MSSQLServer), nothing answers at 127.0.0.1:14330
(26, 'dbHost', 'Host', '127.0.0.1', 0, NULL, 1, NULL),
(26, 'dbPort', 'Port', '14330', 0, NULL, 2, NULL),
(26, 'dbInstance', 'Instance', '', 0, 'EMPTY', 3, NULL),
(26, 'dbSecurity', 'Integrated Security', '0', 0, 'EMPTY', 5, 'CHECKBOX'),
(26, 'dbUsername', 'User', 'sa', 0, 'EMPTY', 6, NULL),
(26, 'dbPassword', 'Password', 'enms', 0, 'EMPTY', 7, NULL),
-- 27: Oracle (OracleDatabaseApplication), nothing answers at 127.0.0.1:15210
(27, 'dbHost', 'Host', '127.0.0.1', 0, NULL, 1, NULL),
(27, 'dbPort', 'Port', '15210', 0, NULL, 2, NULL),
(27, 'dbSid', 'SID', 'orcl', 0, NULL, 3, NULL),
(27, 'dbUsername', 'User', 'enms', 0, NULL, 4, NULL),
(27, 'dbPassword', 'Password', 'enms', 0, NULL, 5, NULL),
-- 28: IIS (IISServer), no WMI service on 127.0.0.1
(28, 'host', 'Host name', '127.0.0.1', 0, NULL, 1, 'TEXTBOX'),
(28, 'user', 'User name', 'Administrator', 0, NULL, 2, 'TEXTBOX'),
(28, 'password', 'Password', 'enms', 0, NULL, 3, 'TEXTBOX');
