-- The product's database schema (H2 in MODE=MSSQLServer), run by the host stand-in on first use; the host stand-in
-- also reads its entity metadata from this file alone. Statements end with ';' at a line end; CREATE ... IF NOT EXISTS.
-- Entity-store conventions: entity x is table t_x, field y is column fy, the primary key field id is column fid;
-- multi-language fields live in <table>_L (fpkid VARCHAR(36) primary key, fid, flocaleid, f<field>...); a base-data
-- reference holds the referenced id in its column; entries are child tables (fentryid primary key, fid = parent id,
-- fseq, their fields). Where an entity departs from that, comment lines placed DIRECTLY ABOVE its CREATE TABLE say so:
--   "-- @entity <entityNumber>"                  entity name when the table is not t_<entity>
--   "-- @column <field> <column>"                field whose column is not f<field>
--   "-- @ref <field> <entityNumber>"             base-data reference (the column holds the id)
--   "-- @mulref <field> <entityNumber> <table>"  multi-select base data: link table (fpkid, fid, fbasedataid)
--   "-- @multilang <field>[,<field>...]"         multi-language text fields stored in <table>_L
--   "-- @entry <entryProp> <entryEntity>"        this table is the entry <entryProp> of entity <entryEntity>
--   "-- @type <field> <kind>"                    kind: boolean, combo, date, decimal, int, long, text, attachment;
--                                                combo may list its items: "combo <value>=<title>;<value>=<title>"
-- Without @type a field's kind follows its SQL type (VARCHAR/CHAR: text, CLOB: long text, BIGINT: long, INT: int,
-- DECIMAL: decimal, TIMESTAMP: date). Tables reached only through raw SQL need no comments.

-- job engine: job instances (entity isc_job_inst; fstate, fremark, fremark_tag, fstarted_time are written by raw SQL)
-- @column task_lang flang
CREATE TABLE IF NOT EXISTS t_isc_job_inst (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftype VARCHAR(50),
	ftype2 VARCHAR(50),
	fstate VARCHAR(20),
	ftitle NVARCHAR(255),
	fparam NVARCHAR(255),
	fparam_tag NCLOB,
	fhost VARCHAR(100),
	fscheduled_time TIMESTAMP,
	fcreator BIGINT,
	flang VARCHAR(20),
	fjob_owner BIGINT,
	fcreated_time TIMESTAMP,
	fmodified_time TIMESTAMP,
	fpriority INT DEFAULT 0,
	fremark NVARCHAR(255),
	fremark_tag NCLOB,
	fstarted_time TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_isc_job_inst_state ON t_isc_job_inst (fstate, fscheduled_time);
CREATE INDEX IF NOT EXISTS idx_isc_job_inst_owner ON t_isc_job_inst (fjob_owner);
-- job engine: cron schedules (entity isc_job_schedule); the trigger state is updated through t_isc_job_schedule_t,
-- the same row (a synonym below), so the entity and the triggers see one record
-- @column job_def fjob_def_id
-- @ref creator bos_user
-- @type is_valid boolean
CREATE TABLE IF NOT EXISTS t_isc_job_schedule (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftitle NVARCHAR(255),
	ftype VARCHAR(50),
	ftype2 VARCHAR(50),
	fjob_def_id BIGINT,
	fparam NVARCHAR(255),
	fparam_tag NCLOB,
	fvalidate_time TIMESTAMP,
	fexpired_time TIMESTAMP,
	fcron_expr VARCHAR(100),
	fpriority INT DEFAULT 0,
	fcreator BIGINT,
	flang VARCHAR(20),
	fcreated_time TIMESTAMP,
	fis_valid CHAR(1) DEFAULT '1',
	ftriggered_count INT DEFAULT 0,
	flast_triggered_time TIMESTAMP,
	fnext_trigger_time TIMESTAMP,
	flast_modified_time TIMESTAMP,
	fhost VARCHAR(100)
);
CREATE SYNONYM IF NOT EXISTS t_isc_job_schedule_t FOR t_isc_job_schedule;
-- job engine: mutexes (fscope LOCAL: fmax_threads per server; otherwise each instance row is one thread for the server holding it)
CREATE TABLE IF NOT EXISTS t_isc_job_mutex (
	fid BIGINT NOT NULL PRIMARY KEY,
	fmax_threads INT DEFAULT 1,
	fappid VARCHAR(100),
	fscope VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS t_isc_job_mutex_instance (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	finstance VARCHAR(100),
	fip VARCHAR(100),
	flast_modified_time TIMESTAMP,
	foccupied_time TIMESTAMP
);
-- job engine: server instances of the cluster
CREATE TABLE IF NOT EXISTS T_ISCB_SERVER_INSTANCE (
	fid BIGINT NOT NULL PRIMARY KEY,
	finstance_id VARCHAR(100),
	fip VARCHAR(100),
	fis_online CHAR(1),
	flast_modified_time TIMESTAMP,
	fstart_time TIMESTAMP,
	fdeploy_info NVARCHAR(255)
);
-- application parameters (key/value)
CREATE TABLE IF NOT EXISTS T_ISC_APP_PARAMS (
	FID VARCHAR(100) NOT NULL PRIMARY KEY,
	FVALUE NVARCHAR(2000),
	FMODIFIER BIGINT,
	FMODIFIED_TIME TIMESTAMP
);

-- health check (rc): the last report; key/value records, check items, and the resources each risk item found
CREATE TABLE IF NOT EXISTS T_ISC_RES_CHECK_RECORD (
	fid BIGINT NOT NULL PRIMARY KEY,
	fkey VARCHAR(100),
	fvalue NVARCHAR(255)
);
CREATE TABLE IF NOT EXISTS T_ISC_RES_CHECK_LIST (
	fid BIGINT NOT NULL PRIMARY KEY,
	fgroup VARCHAR(50),
	fcheck_number VARCHAR(100),
	fdescription NVARCHAR(255)
);
CREATE TABLE IF NOT EXISTS T_ISC_RES_CHECK_RESULT (
	fid BIGINT NOT NULL PRIMARY KEY,
	fcheck_number VARCHAR(100),
	frisk_number VARCHAR(100),
	fresource_id BIGINT,
	fresource_number VARCHAR(255),
	fresource_name NVARCHAR(255)
);
-- log cleanup runs (DeleteLogJob)
CREATE TABLE IF NOT EXISTS T_ISCB_LOG_CLEANUP_LOG (
	FID BIGINT NOT NULL PRIMARY KEY,
	FSTART_TIME TIMESTAMP,
	FEND_TIME TIMESTAMP,
	FOPERATOR_ID BIGINT,
	FLOG_TIME_RANGE VARCHAR(255),
	FSTATE VARCHAR(20),
	FREMARK NVARCHAR(50),
	FREMARK_TAG NCLOB,
	FTOTAL_COUNT BIGINT,
	FSERVER_ID VARCHAR(100)
);
-- failed-event counts per connection and window (CountFailedEventJob)
CREATE TABLE IF NOT EXISTS T_ISC_EVENT_STATISTICS (
	FID BIGINT NOT NULL PRIMARY KEY,
	FCREATE_TIME TIMESTAMP,
	FMODIFY_TIME TIMESTAMP,
	FFAIL_TOTAL INT,
	FDATE_RANGE VARCHAR(10),
	FDBLINK BIGINT,
	FDATABASE_TYPE VARCHAR(50),
	FERROR NVARCHAR(255),
	FERROR_TAG NCLOB
);

-- connectors: connection types (factory class per type; WebAPI-like types carry their scripts)
-- @entity isc_connection_type
-- @multilang name
CREATE TABLE IF NOT EXISTS t_iscb_connection_type (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	ffactory_class VARCHAR(255),
	fconfig_form VARCHAR(100),
	flogin_script_tag NCLOB,
	frefresh_script_tag NCLOB,
	finvoke_script_tag NCLOB,
	ftest_script_tag NCLOB,
	fscript_extension_tag NCLOB,
	fenable CHAR(1) DEFAULT '1',
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_iscb_connection_type_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- connectors: connection configs (system links); newpwd/appsecret_new override password/appsecret when set;
-- database_name is the database of a JDBC link (e.g. mem:db1 for an embedded H2 database)
-- @multilang name
-- @column current_account fcurrent_account_id
-- @column ierp_proxy_user fierp_proxy_user_id
-- @ref ierp_proxy_user bos_user
-- @ref creator bos_user
-- @ref modifier bos_user
CREATE TABLE IF NOT EXISTS t_isc_database_link (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fdatabase_type VARCHAR(100),
	fserver_ip VARCHAR(255),
	fserver_port VARCHAR(20),
	fdatabase_name VARCHAR(255),
	fuser NVARCHAR(255),
	fpassword NVARCHAR(500),
	fnewpwd NVARCHAR(500),
	fhttp_protocal VARCHAR(20),
	fcharset VARCHAR(50),
	fmax_tps INT DEFAULT 0,
	fcircuit_break_rule_id BIGINT DEFAULT 0,
	fcurrent_account_id VARCHAR(100),
	fbootstrap_servers VARCHAR(500),
	fstate CHAR(1) DEFAULT 'S',
	feas_service VARCHAR(255),
	fdata_center VARCHAR(100),
	fierp_proxy_user_id BIGINT DEFAULT 0,
	ftoken_cache_strategy VARCHAR(20),
	ficid VARCHAR(100),
	fweb_app VARCHAR(255),
	ftenant VARCHAR(100),
	faccount VARCHAR(100),
	fappid VARCHAR(255),
	fappsecret NVARCHAR(500),
	fappsecret_new NVARCHAR(500),
	fattr1 NVARCHAR(255),
	fattr2 NVARCHAR(255),
	fattr3 NVARCHAR(255),
	fattr4 NVARCHAR(255),
	fattr5 NVARCHAR(255),
	fattr6 NVARCHAR(255),
	fattr7 NVARCHAR(255),
	fattr8 NVARCHAR(255),
	fattr9 NVARCHAR(255),
	fattr_e1 NCLOB,
	flicense_info VARCHAR(20),
	flicense_sn INT DEFAULT 0,
	fhas_assign_perm CHAR(1) DEFAULT '0',
	fenable CHAR(1) DEFAULT '1',
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_database_link_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- connectors: data sources (a data source names the system link it reads and writes through)
-- @entity isc_data_source
-- @multilang name
-- @ref dblink isc_database_link
CREATE TABLE IF NOT EXISTS t_isc_datasource (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fdblink BIGINT DEFAULT 0,
	fstate CHAR(1) DEFAULT '0',
	fenable CHAR(1) DEFAULT '1',
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_datasource_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- connectors: circuit-breaker rules (type = CircuitBreakerRule.RuleType name), with sub-rules
-- @multilang name
CREATE TABLE IF NOT EXISTS t_isc_circuit_breaker_rule (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	ftype VARCHAR(50),
	fbreak_duration INT DEFAULT 0,
	fsliding_window INT DEFAULT 0,
	fmin_request_count INT DEFAULT 0,
	ferror_percent INT DEFAULT 0,
	fmax_error_count INT DEFAULT 0,
	fslow_percent INT DEFAULT 0,
	fslow_threshold INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_isc_circuit_breaker_rule_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry sub_rules isc_circuit_breaker_rule
CREATE TABLE IF NOT EXISTS t_isc_circuit_breaker_sub_rule (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fsub_rule_id BIGINT DEFAULT 0
);
-- integration objects (metadata schemas) of a data source: fields in prop_entryentity, enum items in consts_entryentity
-- @multilang name
-- @ref group isc_data_source
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	ffull_name NVARCHAR(255),
	ftype VARCHAR(20),
	fgroup BIGINT DEFAULT 0,
	ftable_name VARCHAR(200),
	ftitle NVARCHAR(200),
	fremark NVARCHAR(500),
	fstatus CHAR(1),
	fstate CHAR(1),
	fenable CHAR(1) DEFAULT '1',
	fis_init CHAR(1) DEFAULT '0',
	ferror_stack NVARCHAR(255),
	ferror_stack_tag NCLOB,
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry prop_entryentity isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_prop (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fprop_name VARCHAR(200),
	fprop_label NVARCHAR(200),
	fdata_type VARCHAR(50),
	fdata_schema VARCHAR(200),
	fis_primary_key CHAR(1) DEFAULT '0',
	fis_nullable CHAR(1) DEFAULT '1'
);
-- @entry consts_entryentity isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_const (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fconst_value NVARCHAR(200),
	fconst_label NVARCHAR(200)
);
-- seed: the connection types whose factories ship with the product (re-runs keep one row each)
MERGE INTO t_iscb_connection_type (fid, fnumber, ffactory_class, fenable) KEY(fid) VALUES
	(1001, 'self', 'kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory', '1'),
	(1002, 'CurrentDB', 'kd.isc.iscb.platform.core.connector.jdbc.CurrentDbConnectionFactory', '1'),
	(1003, 'H2', 'kd.isc.iscb.platform.core.connector.jdbc.H2ConnectionFactory', '1'),
	(1004, 'FTP', 'kd.isc.iscb.platform.core.connector.ftp.FtpConnectionFactory', '1'),
	(1005, 'ApacheFTP', 'kd.isc.iscb.platform.core.connector.apacheftp.ApacheFtpConnectionFactory', '1'),
	(1006, 'SFTP_PROXY', 'kd.isc.iscb.platform.core.connector.sftp_proxy.SftpProxyConnectionFactory', '1'),
	(1007, 'OLAP', 'kd.isc.iscb.platform.core.connector.olap.OlapConnectionFactory', '1'),
	(1008, 'LDAP', 'kd.isc.iscb.platform.core.connector.ldap.LdapConnectionFactory', '1');
MERGE INTO t_iscb_connection_type_L (fpkid, fid, flocaleid, fname) KEY(fpkid) VALUES
	('1001_zh_CN', 1001, 'zh_CN', '本平台'),
	('1002_zh_CN', 1002, 'zh_CN', '当前数据库'),
	('1003_zh_CN', 1003, 'zh_CN', 'H2数据库'),
	('1004_zh_CN', 1004, 'zh_CN', 'FTP'),
	('1005_zh_CN', 1005, 'zh_CN', 'FTP（commons-net）'),
	('1006_zh_CN', 1006, 'zh_CN', 'SFTP代理'),
	('1007_zh_CN', 1007, 'zh_CN', '多维数据库'),
	('1008_zh_CN', 1008, 'zh_CN', 'LDAP');

-- Event queue of this platform's bill events (kd.isc.iscb.util.connector.EventBindingUtil). fid is the text
-- form of a long id (the code binds it as VARCHAR); times are epoch milliseconds. States: C new, R to push
-- again, S pushed, F failed, N left out by the trigger's filters.
CREATE TABLE IF NOT EXISTS t_iscb_con_evt_que (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fentity VARCHAR(100),
	fevent VARCHAR(100),
	fboid VARCHAR(100),
	fisc_hub VARCHAR(100),
	ftrigger_type VARCHAR(50),
	ftrigger_id VARCHAR(36),
	fstate CHAR(1),
	fdata NCLOB,
	ferror NCLOB,
	fcreated_time BIGINT,
	fmodified_time BIGINT
);

-- Bindings of triggers to the bill events of an entity of this platform (EventBindingUtil.attachEvents,
-- read by EventBindingCache). fevents: operation keys separated by commas; frequires_tag: JSON of the
-- required fields.
CREATE TABLE IF NOT EXISTS t_iscb_con_evt_binding (
	fid BIGINT NOT NULL PRIMARY KEY,
	fisc_hub VARCHAR(100),
	ftrigger_type VARCHAR(50),
	ftrigger_id VARCHAR(36),
	fentity VARCHAR(100),
	fevents VARCHAR(2000),
	frequires_tag NCLOB
);
