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
	(1008, 'LDAP', 'kd.isc.iscb.platform.core.connector.ldap.LdapConnectionFactory', '1'),
	(1009, 'isc_hub', 'kd.isc.iscb.platform.core.connector.ischub.IscHubConnectionFactory', '1');
MERGE INTO t_iscb_connection_type_L (fpkid, fid, flocaleid, fname) KEY(fpkid) VALUES
	('1001_zh_CN', 1001, 'zh_CN', '本平台'),
	('1002_zh_CN', 1002, 'zh_CN', '当前数据库'),
	('1003_zh_CN', 1003, 'zh_CN', 'H2数据库'),
	('1004_zh_CN', 1004, 'zh_CN', 'FTP'),
	('1005_zh_CN', 1005, 'zh_CN', 'FTP（commons-net）'),
	('1006_zh_CN', 1006, 'zh_CN', 'SFTP代理'),
	('1007_zh_CN', 1007, 'zh_CN', '多维数据库'),
	('1008_zh_CN', 1008, 'zh_CN', 'LDAP'),
	('1009_zh_CN', 1009, 'zh_CN', '集成资源事件');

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
-- data copy: integration schemes; mappings, filters, relations, parameters and publish topics are entries
-- @entity isc_data_copy
-- @multilang name
-- @ref source_schema isc_metadata_schema
-- @ref target_schema isc_metadata_schema
-- @ref data_source isc_data_source
-- @ref data_target isc_data_source
-- @type enable boolean
-- @type supports_file_copy boolean
-- @type batch_mode boolean
-- @type record_oid_log boolean
-- @type record_oid_mappings boolean
CREATE TABLE IF NOT EXISTS t_iscb_data_copy (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fsource_schema BIGINT DEFAULT 0,
	ftarget_schema BIGINT DEFAULT 0,
	fdata_source BIGINT DEFAULT 0,
	fdata_target BIGINT DEFAULT 0,
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fmode VARCHAR(30) DEFAULT 'ResumeOnError',
	fsupports_file_copy CHAR(1) DEFAULT '0',
	fmapping_script NVARCHAR(255),
	fmapping_script_tag NCLOB,
	freader_script NVARCHAR(255),
	freader_script_tag NCLOB,
	fsrc_retrieve_script NVARCHAR(255),
	fsrc_retrieve_script_tag NCLOB,
	ftarget_script NVARCHAR(255),
	ftarget_script_tag NCLOB,
	ftarget_data_handler VARCHAR(255),
	fbatch_mode CHAR(1) DEFAULT '0',
	fbatch_size INT DEFAULT 0,
	ftarget_actions VARCHAR(255),
	ftarget_action_params_tag NCLOB,
	fproxy_user VARCHAR(100),
	fts_field VARCHAR(100),
	forder_by VARCHAR(255),
	fvc_cache_size INT DEFAULT 0,
	fprivacy_domains VARCHAR(255),
	frecord_oid_log CHAR(1) DEFAULT '0',
	frecord_oid_mappings CHAR(1) DEFAULT '0',
	fcreator BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry mapping_entries isc_data_copy
-- @ref value_conver_rule isc_value_conver_rule
-- @type candidate_key boolean
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_mapping (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fmapping_src_column VARCHAR(255),
	fmapping_tar_column VARCHAR(255),
	ffixed_value NVARCHAR(500),
	fvalue_conver_rule BIGINT DEFAULT 0,
	faggr_fn VARCHAR(20),
	fcandidate_key CHAR(1) DEFAULT '0',
	fprivacy_num VARCHAR(100),
	fsrc_desc NVARCHAR(200),
	ftar_desc NVARCHAR(200)
);
-- @entry filter_entries isc_data_copy
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_filter (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	ffilter_left_bracket VARCHAR(20),
	ffilter_column VARCHAR(255),
	ffilter_compare VARCHAR(30),
	ffilter_value_fixed NVARCHAR(500),
	ffilter_value_var VARCHAR(100),
	ffilter_right_bracket VARCHAR(20),
	ffilter_link VARCHAR(10),
	ffilter_label NVARCHAR(200)
);
-- @entry relation_mapping isc_data_copy
-- @ref master_table isc_metadata_schema
-- @ref data_table isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_rm (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fmaster_table BIGINT DEFAULT 0,
	frelation_alias VARCHAR(100),
	fmaster_ref_field VARCHAR(100),
	frelation_type VARCHAR(30),
	fdata_table BIGINT DEFAULT 0
);
-- @entry param_entries isc_data_copy
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_param (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fparams_name VARCHAR(100),
	fparams_title NVARCHAR(200)
);
-- @entry publish_entries isc_data_copy
-- @ref queue isc_mq_publisher
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_publish (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fqueue BIGINT DEFAULT 0
);
-- data copy: triggers (start schemes) of an integration scheme; interval "0" (the default) runs the cron in schedule
-- @multilang name
-- @ref data_copy isc_data_copy
-- @ref new_source_system isc_data_source
-- @ref new_target_system isc_data_source
-- @ref job_mutex isc_job_mutex
-- @ref job_define sch_job
-- @ref job_schedule sch_schedule
-- @ref exe_job_user bos_user
-- @type enable boolean
-- @type trace_all boolean
-- @type disable_trace boolean
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fdata_copy BIGINT DEFAULT 0,
	ftrigger_type VARCHAR(20) DEFAULT 'manual',
	fenable CHAR(1) DEFAULT '1',
	fevents VARCHAR(500),
	fschedule VARCHAR(100),
	finterval VARCHAR(20) DEFAULT '0',
	fvalidated_time TIMESTAMP,
	fexpired_time TIMESTAMP,
	fexe_job_user BIGINT DEFAULT 0,
	fjob_define VARCHAR(36),
	fjob_schedule VARCHAR(36),
	fnew_source_system BIGINT DEFAULT 0,
	fnew_target_system BIGINT DEFAULT 0,
	fclient_filter_log_level VARCHAR(20),
	fpriority INT DEFAULT 0,
	fjob_mutex BIGINT DEFAULT 0,
	fthread_ubound INT DEFAULT 1,
	ftrace_all CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	fcreator BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry filter_entries isc_data_copy_trigger
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_filter (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	ffilter_left_bracket VARCHAR(20),
	ffilter_column VARCHAR(255),
	ffilter_compare VARCHAR(30),
	ffilter_value_fixed NVARCHAR(500),
	ffilter_right_bracket VARCHAR(20),
	ffilter_link VARCHAR(10)
);
-- @entry params_entryentity isc_data_copy_trigger
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_param (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fparams_name VARCHAR(100),
	fparams_value NVARCHAR(2000)
);
-- data copy: executions (state C created, W waiting, R running, S done, P partly done, F failed, X cancelled)
-- @multilang name
-- @ref data_copy_trigger isc_data_copy_trigger
-- @ref data_copy isc_data_copy
-- @ref job_mutex isc_job_mutex
-- @ref real_source_system isc_data_source
-- @ref real_target_system isc_data_source
CREATE TABLE IF NOT EXISTS t_isc_data_copy_execution (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	fstate CHAR(1) DEFAULT 'C',
	fdata_copy_trigger BIGINT DEFAULT 0,
	fdata_copy BIGINT DEFAULT 0,
	finit_type VARCHAR(20),
	fevent VARCHAR(100),
	ftaskstage BIGINT DEFAULT 0,
	fjob_mutex BIGINT DEFAULT 0,
	freal_source_system BIGINT DEFAULT 0,
	freal_target_system BIGINT DEFAULT 0,
	fpushed_data_tag NCLOB,
	fsource_data_tag NCLOB,
	ftotal_count INT DEFAULT -1,
	fsuccess_count INT DEFAULT 0,
	ffailed_count INT DEFAULT 0,
	fignored_count INT DEFAULT 0,
	fprepare_time BIGINT DEFAULT 0,
	fread_time BIGINT DEFAULT 0,
	fconvert_time BIGINT DEFAULT 0,
	fload_time BIGINT DEFAULT 0,
	fread_bytes BIGINT DEFAULT 0,
	fload_bytes BIGINT DEFAULT 0,
	fthread_count INT DEFAULT 0,
	fbatch_size INT DEFAULT 0,
	fexec_time BIGINT DEFAULT 0,
	fexecute_count INT DEFAULT 0,
	fhost VARCHAR(100),
	ftrace_id VARCHAR(100),
	fremark NVARCHAR(255),
	fstart_time TIMESTAMP,
	fend_time TIMESTAMP,
	fcreator BIGINT DEFAULT 0,
	fmodifierid BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_data_copy_execution_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry params_entryentity isc_data_copy_execution
CREATE TABLE IF NOT EXISTS t_isc_dc_execution_params (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fparams_name VARCHAR(100),
	fparams_value NCLOB
);
-- data copy: failed rows of executions (F failed, G to redo, S redone, O omitted)
-- @ref data_copy_execution isc_data_copy_execution
CREATE TABLE IF NOT EXISTS t_isc_data_copy_exec_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	fdata_copy_execution BIGINT DEFAULT 0,
	fstate CHAR(1) DEFAULT 'F',
	fjudgefields NVARCHAR(255),
	fsource_data_tag NCLOB,
	ftarget_data_tag NCLOB,
	fmessage NVARCHAR(255),
	fmessage_tag NCLOB,
	fcreated_time TIMESTAMP,
	fmodified_time TIMESTAMP
);
-- data copy: batch stages of executions (DataCopyTaskStageNotify)
-- @multilang name
CREATE TABLE IF NOT EXISTS t_isc_data_copy_taskstage (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstate CHAR(1),
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_data_copy_taskstage_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- data copy: source id -> target id of schemes that record their id mappings (raw SQL only)
CREATE TABLE IF NOT EXISTS t_isc_dc_oid_mapping (
	fschema_id BIGINT NOT NULL,
	fsource_id VARCHAR(100) NOT NULL,
	ftarget_id VARCHAR(100),
	PRIMARY KEY (fschema_id, fsource_id)
);
-- value conversion rules: value pairs first, then a lookup in the target object (match_field -> result_field)
-- @multilang name
-- @ref source_data_schema isc_metadata_schema
-- @ref target_data_schema isc_metadata_schema
-- @ref data_copy_schema isc_data_copy
-- @ref data_copy_trigger isc_data_copy_trigger
-- @type enable boolean
-- @type use_db_cache boolean
-- @type use_redis_cache boolean
CREATE TABLE IF NOT EXISTS t_isc_value_conver_rule (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fenable CHAR(1) DEFAULT '1',
	fsource_data_schema BIGINT DEFAULT 0,
	ftarget_data_schema BIGINT DEFAULT 0,
	fdata_copy_schema BIGINT DEFAULT 0,
	fdata_copy_trigger BIGINT DEFAULT 0,
	fmatch_field VARCHAR(100),
	fresult_field VARCHAR(100),
	fuse_db_cache CHAR(1) DEFAULT '0',
	fuse_redis_cache CHAR(1) DEFAULT '0',
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_value_conver_rule_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry mapping_entryentity isc_value_conver_rule
CREATE TABLE IF NOT EXISTS t_isc_value_conver_entry (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fsrc_value NVARCHAR(255),
	ftar_value NVARCHAR(255)
);
-- mapping data of a value conversion rule: the target id recorded for each source id (MapDataJob, MappingDataUtil)
-- @ref mapping_rule isc_value_conver_rule
CREATE TABLE IF NOT EXISTS t_isc_mapping_data (
	fid BIGINT NOT NULL PRIMARY KEY,
	fmapping_rule BIGINT DEFAULT 0,
	fsource_id NVARCHAR(255),
	ftarget_id NVARCHAR(255),
	fstatus CHAR(1),
	fenable CHAR(1) DEFAULT '1',
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
-- data comparison schemes: strategy CheckExist or CheckUpdate; trigger = compensation scheme
-- @multilang name
-- @ref data_copy isc_data_copy
-- @ref data_copy_trigger isc_data_copy_trigger
-- @ref trigger isc_data_copy
-- @ref job_mutex isc_job_mutex
-- @type enable boolean
-- @type auto_compensate boolean
CREATE TABLE IF NOT EXISTS t_isc_data_comp (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fenable CHAR(1) DEFAULT '1',
	fstrategy VARCHAR(30),
	fdigest NVARCHAR(255),
	fsrc_field VARCHAR(500),
	ftar_field VARCHAR(500),
	fbatch_size INT DEFAULT 0,
	fts_expr VARCHAR(100),
	fsrc_ts_field VARCHAR(100),
	ftar_ts_field VARCHAR(100),
	fdata_copy BIGINT DEFAULT 0,
	fdata_copy_trigger BIGINT DEFAULT 0,
	ftrigger BIGINT DEFAULT 0,
	fauto_compensate CHAR(1) DEFAULT '0',
	fjob_mutex BIGINT DEFAULT 0,
	fcallback_info NCLOB,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_data_comp_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry params_entryentity isc_data_comp
CREATE TABLE IF NOT EXISTS t_isc_data_comp_params (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fparam_name VARCHAR(100),
	fparam_title NVARCHAR(200),
	fparam_type VARCHAR(30),
	fparam_value NVARCHAR(2000)
);
-- @entry data_scope isc_data_comp
CREATE TABLE IF NOT EXISTS t_isc_data_comp_filter (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	ffilter_left_bracket VARCHAR(20),
	ffilter_column VARCHAR(255),
	ffilter_compare VARCHAR(30),
	ffilter_value_fixed NVARCHAR(500),
	ffilter_value_var VARCHAR(100),
	ffilter_right_bracket VARCHAR(20),
	ffilter_link VARCHAR(10),
	ffilter_label NVARCHAR(200)
);
-- data comparison executions (state C, W, R, S, N nothing synced, P, F, X)
-- @ref data_comp isc_data_comp
-- @ref job_mutex isc_job_mutex
-- @ref real_source_system isc_data_source
-- @ref real_target_system isc_data_source
CREATE TABLE IF NOT EXISTS t_isc_data_comp_exe (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	fdata_comp BIGINT DEFAULT 0,
	fstrategy VARCHAR(30),
	fstate VARCHAR(10) DEFAULT 'C',
	fsource_count INT DEFAULT 0,
	ftar_no_exist_count INT DEFAULT -1,
	ftar_no_syn_count INT DEFAULT -1,
	ftar_no_same_count INT DEFAULT 0,
	ffailed_count INT DEFAULT 0,
	fbatch_size INT DEFAULT 0,
	fexecute_count INT DEFAULT 0,
	fjob_mutex BIGINT DEFAULT 0,
	freal_source_system BIGINT DEFAULT 0,
	freal_target_system BIGINT DEFAULT 0,
	fcallback_info NCLOB,
	fcreator BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fstart_time TIMESTAMP,
	fend_time TIMESTAMP
);
-- @entry params_entryentity isc_data_comp_exe
CREATE TABLE IF NOT EXISTS t_isc_data_exe_params (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fparam_name VARCHAR(100),
	fparam_title NVARCHAR(200),
	fparam_type VARCHAR(30),
	fparam_value NVARCHAR(2000)
);
-- @entry data_scope isc_data_comp_exe
CREATE TABLE IF NOT EXISTS t_isc_data_comp_filter_1 (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	ffilter_left_bracket VARCHAR(20),
	ffilter_column VARCHAR(255),
	ffilter_compare VARCHAR(30),
	ffilter_value_fixed NVARCHAR(500),
	ffilter_value_var VARCHAR(100),
	ffilter_right_bracket VARCHAR(20),
	ffilter_link VARCHAR(10),
	ffilter_label NVARCHAR(200)
);
-- data comparison differences and errors, with their compensation (compensate_state N, F, S)
-- @ref data_comp_exe isc_data_comp_exe
CREATE TABLE IF NOT EXISTS t_isc_data_comp_exe_det (
	fid BIGINT NOT NULL PRIMARY KEY,
	fdata_comp_exe BIGINT DEFAULT 0,
	fsrc_pk VARCHAR(100),
	fstatus CHAR(1),
	fcompensate_state CHAR(1),
	fcompensate_log NVARCHAR(255),
	fcompensate_log_tag NCLOB,
	fmessage NVARCHAR(255),
	fmessage_tag NCLOB,
	fdigest NVARCHAR(255),
	fsource_data NVARCHAR(255),
	fsource_data_tag NCLOB,
	ftarget_data NVARCHAR(255),
	ftarget_data_tag NCLOB,
	freal_data NVARCHAR(255),
	freal_data_tag NCLOB,
	fcreatetime TIMESTAMP
);
-- log cleaning: one row per clean run
-- @entity isc_clear_log_record
-- @ref operatorid bos_user
CREATE TABLE IF NOT EXISTS t_iscb_log_clean_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	foperatorid BIGINT DEFAULT 0,
	fstart_time TIMESTAMP,
	fend_time TIMESTAMP,
	fstate VARCHAR(20),
	fclean_mode VARCHAR(20),
	fclean_log_param NVARCHAR(1500),
	fserverid VARCHAR(100),
	ftotal_count INT DEFAULT 0,
	fremark NVARCHAR(255),
	fremark_tag NCLOB
);
-- message queues: servers (type kafka, rabbitmq, rocketmq, mqs, internal) and publish topics (number = topic)
-- @entity isc_mq_server
-- @type encrypt_transport boolean
-- @multilang name
CREATE TABLE IF NOT EXISTS t_iscb_mq_server (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	ftype VARCHAR(30),
	fserver_ip VARCHAR(255),
	fserver_port INT DEFAULT 0,
	fbootstrap_servers VARCHAR(500),
	fuser VARCHAR(100),
	fpassword NVARCHAR(255),
	fvhost VARCHAR(100),
	fcustom_config NCLOB,
	fencrypt_transport CHAR(1) DEFAULT '0',
	fenable CHAR(1) DEFAULT '1',
	flicense_info VARCHAR(20),
	flicense_sn INT DEFAULT 0,
	fcreatetime TIMESTAMP
);
-- @ref server isc_mq_server
-- @type enable boolean
CREATE TABLE IF NOT EXISTS t_isc_mq_publisher (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	fname NVARCHAR(200),
	fserver BIGINT DEFAULT 0,
	fenable CHAR(1) DEFAULT '1',
	fcustom_param NVARCHAR(2000),
	fdelay_time VARCHAR(20)
);
-- @entity isc_mq_data_published
CREATE TABLE IF NOT EXISTS t_iscb_mq_data_published (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftopic VARCHAR(200),
	fstate CHAR(1),
	ferror NVARCHAR(255),
	fpublished_time TIMESTAMP,
	fdata_tag NCLOB
);
-- @entity isc_mq_data_received
CREATE TABLE IF NOT EXISTS t_iscb_mq_data_received (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftopic VARCHAR(200),
	fstate CHAR(1),
	freceived_time TIMESTAMP,
	fdata_tag NCLOB
);
CREATE TABLE IF NOT EXISTS t_isc_mq_starter_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftopic VARCHAR(200),
	freceived_time TIMESTAMP
);

-- service flows (sf): designs, released defines, process instances and their logs, event waiting registrations
-- @type enable boolean
-- @type is_released boolean
-- @type disable_trace boolean
CREATE TABLE IF NOT EXISTS t_isc_service_flow (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fversion INT DEFAULT 0,
	finit_mode VARCHAR(30),
	fproc_digest NVARCHAR(500),
	floglevel VARCHAR(30),
	fauto_save_time VARCHAR(30),
	flog_record_count INT DEFAULT 0,
	fjob_mutex_id BIGINT DEFAULT 0,
	fpriority INT DEFAULT 0,
	fenable CHAR(1) DEFAULT '0',
	fis_released CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	fstatus CHAR(1) DEFAULT 'C',
	fdefine_json_tag NCLOB,
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
-- @entry variables isc_service_flow
-- @ref var_type isc_type_simple_value
-- @type is_array boolean
-- @type is_input_param boolean
-- @type is_output_param boolean
CREATE TABLE IF NOT EXISTS t_isc_service_flow_var (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fvar_name VARCHAR(100),
	fvar_desc NVARCHAR(200),
	fvar_category VARCHAR(50),
	fvar_type BIGINT DEFAULT 0,
	fis_array CHAR(1) DEFAULT '0',
	fdefault_value NVARCHAR(500),
	fis_input_param CHAR(1) DEFAULT '0',
	fis_output_param CHAR(1) DEFAULT '0'
);
-- @entry resources isc_service_flow
-- @ref res_ref isc_data_source
CREATE TABLE IF NOT EXISTS t_isc_service_flow_res (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fres_category VARCHAR(50),
	fres_ref BIGINT DEFAULT 0,
	fres_alias VARCHAR(100)
);
-- simple value types of flow variables (number: STRING, INTEGER, DECIMAL, BOOLEAN, LONG, DATETIME, DATE, TIME, VARIANT...)
CREATE TABLE IF NOT EXISTS t_isc_type_simple_value (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50),
	fname NVARCHAR(100)
);
-- @ref flow isc_service_flow
CREATE TABLE IF NOT EXISTS t_isc_service_flow_r (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fversion INT DEFAULT 0,
	finit_mode VARCHAR(30),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fflow BIGINT DEFAULT 0,
	fdefine_json NVARCHAR(255),
	fdefine_json_tag NCLOB,
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
-- @ref flow isc_service_flow_r
CREATE TABLE IF NOT EXISTS t_isc_sf_proc_inst (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50),
	fflow BIGINT DEFAULT 0,
	fstate VARCHAR(20),
	fcontext NVARCHAR(100),
	fcontext_tag NCLOB,
	fcontext_length INT DEFAULT 0,
	ferror_message NVARCHAR(100),
	fserver_instance VARCHAR(100),
	fexec_time INT DEFAULT 0,
	fparent_proc_id BIGINT DEFAULT 0,
	fparent_execution_id VARCHAR(36),
	fparent_execution_name NVARCHAR(50),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreated_time TIMESTAMP,
	fmodified_time TIMESTAMP
);
-- @ref proc_inst isc_sf_proc_inst
CREATE TABLE IF NOT EXISTS t_isc_sf_proc_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	fproc_inst BIGINT DEFAULT 0,
	fhost VARCHAR(50),
	ftype VARCHAR(20),
	fcontent NVARCHAR(50),
	fcontent_tag NCLOB,
	fcreated_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_sf_waiting_data (
	fid BIGINT NOT NULL PRIMARY KEY,
	fflow_id BIGINT DEFAULT 0,
	fevent VARCHAR(200),
	fproc_inst BIGINT DEFAULT 0,
	fexecution_id VARCHAR(36),
	fvar VARCHAR(100),
	fjob_mutex BIGINT DEFAULT 0,
	fpriority INT DEFAULT 0,
	fenable CHAR(1) DEFAULT '1',
	fcreated_time TIMESTAMP
);
-- @ref flow isc_service_flow
CREATE TABLE IF NOT EXISTS t_isc_flow_notification (
	fid BIGINT NOT NULL PRIMARY KEY,
	fflow BIGINT DEFAULT 0,
	fstatus CHAR(1) DEFAULT '1',
	fexecute VARCHAR(100),
	ftarget_system VARCHAR(50),
	fnotice_method VARCHAR(50),
	frecipient NVARCHAR(1000),
	frecipient_noterp NVARCHAR(1000),
	frecipientvar_erp NVARCHAR(1000),
	frecipientvar_noterp NVARCHAR(1000),
	ftitle NVARCHAR(500),
	fcontent NVARCHAR(2000),
	fposition NVARCHAR(500),
	fnotifytype VARCHAR(100)
);
-- script functions (fn): custom functions (number = name, params = comma-separated parameter names, script = body)
CREATE TABLE IF NOT EXISTS t_isc_custom_function (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fparams VARCHAR(500),
	fscript NCLOB,
	fenable CHAR(1) DEFAULT '1',
	fmodifytime TIMESTAMP
);

-- integration-resource (hub) event logs: one row per subscribed trigger and event, state C/R/S/F
-- @type has_license boolean
CREATE TABLE IF NOT EXISTS t_isc_res_evt_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	fevt_schema_type VARCHAR(100),
	fevt_schema_id BIGINT DEFAULT 0,
	faction VARCHAR(100),
	ftrigger_type VARCHAR(50),
	ftrigger BIGINT DEFAULT 0,
	fdata NVARCHAR(510),
	fdata_tag NCLOB,
	fcreate_time TIMESTAMP,
	fmodified_time TIMESTAMP,
	fstate CHAR(1),
	fsrc_data_type VARCHAR(100),
	fsrc_data_id BIGINT DEFAULT 0,
	froot_id BIGINT DEFAULT 0,
	fprior_id BIGINT DEFAULT 0,
	fttl INT DEFAULT 0,
	ferror NVARCHAR(255),
	ferror_tag NCLOB,
	fhas_license CHAR(1) DEFAULT '0'
);
-- host attachments: files on a bill's attachment panel (field names are the host's column names)
-- @entity bos_attachment
-- @column fbilltype fbilltype
-- @column fattachmentpanel fattachmentpanel
-- @column finterid finterid
-- @column fnumber fnumber
-- @column fattachmentname fattachmentname
-- @column fextname fextname
-- @column fattachmentsize fattachmentsize
-- @column ffileid ffileid
-- @column fdescription fdescription
-- @column fcreatemen fcreatemen
-- @column fcreatetime fcreatetime
-- @column fmodifymen fmodifymen
-- @column fmodifytime fmodifytime
CREATE TABLE IF NOT EXISTS t_bos_attachment (
	fid BIGINT NOT NULL PRIMARY KEY,
	fbilltype VARCHAR(100),
	fattachmentpanel VARCHAR(100),
	finterid VARCHAR(100),
	fnumber VARCHAR(100),
	fattachmentname NVARCHAR(255),
	fextname VARCHAR(30),
	fattachmentsize BIGINT DEFAULT 0,
	ffileid NVARCHAR(500),
	fdescription NVARCHAR(255),
	fcreatemen BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifymen BIGINT DEFAULT 0,
	fmodifytime TIMESTAMP
);
-- host attachments referenced by a bill's attachment field
-- @ref creator bos_user
CREATE TABLE IF NOT EXISTS t_bd_attachment (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(255),
	fstatus CHAR(1),
	fsize BIGINT DEFAULT 0,
	furl NVARCHAR(500),
	ftype VARCHAR(30),
	fuid VARCHAR(100),
	ftempfile CHAR(1),
	fdescription NVARCHAR(255),
	fcreator BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP
);
-- timed API calls (ApiCronJob -> ApiTimerTask): the integration API each one calls
-- @ref api isc_apic_script
CREATE TABLE IF NOT EXISTS t_isc_call_api_by_timer (
	fid BIGINT NOT NULL PRIMARY KEY,
	fapi BIGINT
);
-- API calls on an event: the script API called when the metadata schema's event comes
-- @ref metaschema isc_metadata_schema
-- @ref api isc_apic_script
CREATE TABLE IF NOT EXISTS t_isc_call_api_by_evt (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fenable CHAR(1) DEFAULT '1',
	fmetaschema BIGINT DEFAULT 0,
	fapi BIGINT DEFAULT 0
);
-- bill message publications: the metadata schema whose bills are published
-- @ref meta_data isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_mq_bill_data_pub (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fenable CHAR(1) DEFAULT '1',
	fmeta_data BIGINT DEFAULT 0
);
-- integration APIs (isc_apic_*): the API kinds published to the open platform; enable etc. are '0'/'1' flags
-- @entity isc_apic_script
-- @multilang name
CREATE TABLE IF NOT EXISTS t_iscb_apic_script (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fscript_tag NCLOB
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_script_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_by_meta_schema
-- @multilang name
-- @ref metadata isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_meta_data (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fmetadata BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_meta_data_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_by_dc_schema
-- @multilang name
-- @ref schema isc_data_copy
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_dc_schema (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fschema BIGINT DEFAULT 0,
	ftype VARCHAR(20),
	fignore_error CHAR(1) DEFAULT '0',
	fmax_count INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_dc_schema_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_by_dc_trigger
-- @multilang name
-- @ref trigger isc_data_copy_trigger
-- @type syn boolean
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_dc_trigger (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	ftrigger BIGINT DEFAULT 0,
	fexecution_type VARCHAR(20),
	fsyn CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_dc_trigger_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_by_vc
-- @multilang name
-- @ref value_conver_rule isc_value_conver_rule
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_vc (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fvalue_conver_rule BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_vc_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_by_sf
-- @multilang name
-- @ref service_flow isc_service_flow
-- @type original_data boolean
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_sf (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fservice_flow BIGINT DEFAULT 0,
	fasyn CHAR(1) DEFAULT '0',
	foriginal_data CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_sf_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_for_external_api
-- @multilang name
CREATE TABLE IF NOT EXISTS t_iscb_apic_for_external_api (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	furl VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_for_external_api_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_mservice
-- @multilang name
CREATE TABLE IF NOT EXISTS t_iscb_apic_mservice (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fservice VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_mservice_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entity isc_apic_webapi
-- @multilang name
-- @ref group isc_data_source
-- @type only_body boolean
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fenable CHAR(1) DEFAULT '1',
	fauth_required CHAR(1) DEFAULT '0',
	fnot_publish CHAR(1) DEFAULT '0',
	fdisable_trace CHAR(1) DEFAULT '0',
	frecord_log CHAR(1) DEFAULT '0',
	fin_digest VARCHAR(200),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fremark NVARCHAR(500),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fgroup BIGINT DEFAULT 0,
	fmethod VARCHAR(20),
	furl_prefix VARCHAR(500),
	furl_path VARCHAR(500),
	freq_body_root_type VARCHAR(20),
	fresp_body_root_type VARCHAR(20),
	ftimeout INT DEFAULT 0,
	fcharset VARCHAR(20),
	fomit_empty_params CHAR(1) DEFAULT '0',
	fneed_format_result CHAR(1) DEFAULT '0',
	fis_multipart CHAR(1) DEFAULT '0',
	fonly_body CHAR(1) DEFAULT '0',
	fscript_mode VARCHAR(20),
	finvoke_script_tag NCLOB
);
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry web_url_params isc_apic_webapi
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_url (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	furl_param_name VARCHAR(200),
	furl_param_value NVARCHAR(500),
	furl_param_type VARCHAR(20),
	furl_param_desc NVARCHAR(200),
	furl_param_required CHAR(1) DEFAULT '0',
	furl_param_is_array CHAR(1) DEFAULT '0',
	fpid BIGINT DEFAULT 0
);
-- @entry web_req_header isc_apic_webapi
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_head (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	freq_h_param_name VARCHAR(200),
	freq_h_param_value NVARCHAR(500),
	freq_h_param_type VARCHAR(20),
	freq_h_param_desc NVARCHAR(200),
	freq_h_param_required CHAR(1) DEFAULT '0',
	fpid BIGINT DEFAULT 0
);
-- @entry web_req_body isc_apic_webapi
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_body (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	freq_b_param_name VARCHAR(200),
	freq_b_param_value NVARCHAR(500),
	freq_b_param_type VARCHAR(20),
	freq_b_param_desc NVARCHAR(200),
	freq_b_param_required CHAR(1) DEFAULT '0',
	freq_b_param_is_array CHAR(1) DEFAULT '0',
	freq_b_param_example NVARCHAR(500),
	fpid BIGINT DEFAULT 0
);
-- @entry web_resp_body isc_apic_webapi
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_resp (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fresp_b_param_name VARCHAR(200),
	fresp_b_param_value NVARCHAR(500),
	fresp_b_param_type VARCHAR(20),
	fresp_b_param_desc NVARCHAR(200),
	fresp_b_param_required CHAR(1) DEFAULT '0',
	fresp_b_param_is_array CHAR(1) DEFAULT '0',
	fresp_b_param_example NVARCHAR(500),
	fpid BIGINT DEFAULT 0
);
-- @entry resources isc_apic_webapi
-- @ref res_ref isc_custom_function
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_res (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fres_ref BIGINT DEFAULT 0,
	fres_alias VARCHAR(100)
);
-- @entry assert_entryentity isc_apic_webapi
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_assert (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fassert_name NVARCHAR(100),
	fassert_condition NVARCHAR(500),
	fassert_failed_content NVARCHAR(500)
);
-- data privacy settings of a web API: privacy_info_tag maps a body parameter to {isPri, privacy_num}
-- @ref api isc_apic_webapi
CREATE TABLE IF NOT EXISTS t_isc_apic_privacy (
	fid BIGINT NOT NULL PRIMARY KEY,
	fapi BIGINT DEFAULT 0,
	fprivacy_info_tag NCLOB
);
-- call logs of the integration APIs (state R running, S success, F failed)
-- @entity isc_apic_log
CREATE TABLE IF NOT EXISTS t_iscb_apic_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftype VARCHAR(50),
	fapi BIGINT DEFAULT 0,
	fstart_time TIMESTAMP,
	fend_time TIMESTAMP,
	fstate CHAR(1),
	fparams NVARCHAR(255),
	fparams_tag NCLOB,
	fserver VARCHAR(100),
	fcaller NVARCHAR(100),
	freal_data_source VARCHAR(100),
	fresult NVARCHAR(255),
	fresult_tag NCLOB
);
-- call statistics per integration API (raw SQL, ApiInvokeStat)
CREATE TABLE IF NOT EXISTS t_iscb_apic_invoke_stat (
	fid BIGINT NOT NULL PRIMARY KEY,
	fapi_type VARCHAR(50),
	ftotal_count BIGINT DEFAULT 0,
	ferror_count BIGINT DEFAULT 0,
	flast_invoke_time TIMESTAMP
);
-- host stand-in: open platform custom APIs (published ISC APIs)
-- @type isoutparawithoutstatus boolean
CREATE TABLE IF NOT EXISTS t_openapi_customapi (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	fname NVARCHAR(200),
	furlformat VARCHAR(500),
	fappid VARCHAR(50),
	fapiservicetype INT DEFAULT 0,
	fenable INT DEFAULT 0,
	fstatus CHAR(1),
	fisasync INT DEFAULT 0,
	fisoutparawithoutstatus CHAR(1) DEFAULT '0',
	fhttpmethod INT DEFAULT 0,
	fversion VARCHAR(10),
	fclassname VARCHAR(200),
	fmethodname VARCHAR(100),
	fcustomsort BIGINT DEFAULT 0,
	fapideftype VARCHAR(20),
	fnamespace VARCHAR(200),
	fwsinputparam VARCHAR(200),
	fwsoutputparam VARCHAR(200),
	fwsmethodname VARCHAR(200),
	fcreator BIGINT DEFAULT 0,
	fmodifier BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
-- @entry bodyentryentity openapi_customapi
-- @type is_req_mul_value boolean
CREATE TABLE IF NOT EXISTS t_openapi_customapi_body (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fparamname VARCHAR(200),
	fbodyparamdes NVARCHAR(200),
	fexample NVARCHAR(500),
	fparamtype VARCHAR(50),
	fis_req_mul_value CHAR(1) DEFAULT '0',
	fmust CHAR(1) DEFAULT '0',
	fpid BIGINT DEFAULT 0,
	fbody_level VARCHAR(10)
);
-- @entry respentryentity openapi_customapi
-- @type is_resp_mul_value boolean
CREATE TABLE IF NOT EXISTS t_openapi_customapi_resp (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	frespparamname VARCHAR(200),
	frespdes NVARCHAR(200),
	frespexample NVARCHAR(500),
	frespparamtype VARCHAR(50),
	fis_resp_mul_value CHAR(1) DEFAULT '0',
	fpid BIGINT DEFAULT 0,
	fresp_level INT DEFAULT 0
);
-- integration object entries filled by meta.EntrySetter besides properties and consts
-- @entry flex_entryentity isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_flex (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fflex_name VARCHAR(200),
	fflex_label NVARCHAR(200),
	fflex_data_type VARCHAR(50)
);
-- @entry actions_entryentity isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_action (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	faction_name VARCHAR(200),
	faction_label NVARCHAR(200)
);
-- @entry events_entryentity isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_event (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fevent_name VARCHAR(200),
	fevent_label NVARCHAR(200)
);
-- @entry params_entryentity isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_param (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fparam_name VARCHAR(200),
	fparam_label NVARCHAR(200),
	fparam_data_type VARCHAR(50),
	fparam_data_schema VARCHAR(200)
);
-- @entry returns_entryentity isc_metadata_schema
CREATE TABLE IF NOT EXISTS t_isc_metadata_schema_return (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	freturn_name VARCHAR(200),
	freturn_label NVARCHAR(200),
	freturn_data_type VARCHAR(50),
	freturn_data_schema VARCHAR(200)
);
-- host stand-in: the entity catalog (id = entity number, name = its title, the table and its primary-key column, the
-- form model); the stand-in fills it with the entities of this schema when it runs the schema
CREATE TABLE IF NOT EXISTS t_bos_entityinfo (
	fid VARCHAR(100) NOT NULL PRIMARY KEY,
	fname NVARCHAR(100),
	ftablename VARCHAR(100),
	fpkfieldname VARCHAR(50),
	fmodeltype VARCHAR(50)
);
-- host stand-in: object types (id = entity number, name = entity title); seeded for the product's resource entities
CREATE TABLE IF NOT EXISTS t_bos_objecttype (
	fid VARCHAR(50) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50),
	fname NVARCHAR(100)
);
MERGE INTO t_bos_objecttype (fid, fnumber, fname) KEY(fid) VALUES
	('isc_apic_script', 'isc_apic_script', 'isc_apic_script'),
	('isc_apic_by_meta_schema', 'isc_apic_by_meta_schema', 'isc_apic_by_meta_schema'),
	('isc_apic_by_dc_schema', 'isc_apic_by_dc_schema', 'isc_apic_by_dc_schema'),
	('isc_apic_by_dc_trigger', 'isc_apic_by_dc_trigger', 'isc_apic_by_dc_trigger'),
	('isc_apic_by_vc', 'isc_apic_by_vc', 'isc_apic_by_vc'),
	('isc_apic_by_sf', 'isc_apic_by_sf', 'isc_apic_by_sf'),
	('isc_apic_for_external_api', 'isc_apic_for_external_api', 'isc_apic_for_external_api'),
	('isc_apic_mservice', 'isc_apic_mservice', 'isc_apic_mservice'),
	('isc_apic_webapi', 'isc_apic_webapi', 'isc_apic_webapi'),
	('isc_data_copy', 'isc_data_copy', 'isc_data_copy'),
	('isc_data_copy_trigger', 'isc_data_copy_trigger', 'isc_data_copy_trigger'),
	('isc_metadata_schema', 'isc_metadata_schema', 'isc_metadata_schema'),
	('isc_data_source', 'isc_data_source', 'isc_data_source'),
	('isc_database_link', 'isc_database_link', 'isc_database_link'),
	('isc_connection_type', 'isc_connection_type', 'isc_connection_type'),
	('isc_value_conver_rule', 'isc_value_conver_rule', 'isc_value_conver_rule'),
	('isc_service_flow', 'isc_service_flow', 'isc_service_flow'),
	('isc_custom_function', 'isc_custom_function', 'isc_custom_function'),
	('isc_res_packages', 'isc_res_packages', 'isc_res_packages');
-- resource packages: the resources chosen for export (res_type: object type, res_pk: the resource id as text)
-- @multilang name
CREATE TABLE IF NOT EXISTS t_isc_res_packages (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstatus CHAR(1) DEFAULT 'C',
	fcreator BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_res_packages_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- @entry entryentity isc_res_packages
-- @ref res_type bos_objecttype
CREATE TABLE IF NOT EXISTS t_isc_res_packages_entry (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fres_type VARCHAR(50),
	fres_pk VARCHAR(50),
	fres_number VARCHAR(200),
	fres_name NVARCHAR(200)
);
-- export records of resource packages: each resource's DTS content in main_resources / ref_resources
-- @ref packages isc_res_packages
CREATE TABLE IF NOT EXISTS t_isc_res_packages_export (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fpackages BIGINT DEFAULT 0,
	fres_count INT DEFAULT 0,
	fremark NVARCHAR(500),
	fbyte_count BIGINT DEFAULT 0,
	fexport_time TIMESTAMP,
	fmodifier BIGINT DEFAULT 0
);
-- @entry main_resources isc_res_packages_export
-- @ref main_res_type bos_objecttype
CREATE TABLE IF NOT EXISTS t_isc_res_packages_export_m (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fmain_res_type VARCHAR(50),
	fmain_res_number VARCHAR(200),
	fmain_res_name NVARCHAR(200),
	fmain_res_pk VARCHAR(50),
	fmain_res_time TIMESTAMP,
	fmain_res_content_tag NCLOB,
	fmain_res_size INT DEFAULT 0
);
-- @entry ref_resources isc_res_packages_export
-- @ref ref_res_type bos_objecttype
CREATE TABLE IF NOT EXISTS t_isc_res_packages_export_r (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fref_res_type VARCHAR(50),
	fref_res_number VARCHAR(200),
	fref_res_name NVARCHAR(200),
	fref_res_pk VARCHAR(50),
	fref_res_time TIMESTAMP,
	fref_res_content_tag NCLOB,
	fref_res_size INT DEFAULT 0
);
-- solution resource records: resources compared with (or imported into) this environment
CREATE TABLE IF NOT EXISTS t_isc_resource_compare (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fprogress VARCHAR(20),
	fcreatetime TIMESTAMP
);
-- @entry main_resources isc_resource_compare
-- @ref main_res_type bos_objecttype
CREATE TABLE IF NOT EXISTS t_isc_resource_compare_m (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fmain_res_type VARCHAR(50),
	fmain_res_number VARCHAR(200),
	fmain_res_name NVARCHAR(200),
	fmain_res_pk VARCHAR(50),
	fmain_res_time TIMESTAMP,
	fmain_res_content_tag NCLOB,
	fmain_res_size INT DEFAULT 0,
	fmain_local_time TIMESTAMP,
	fmain_importing_operation VARCHAR(20),
	fmain_res_remark NVARCHAR(500)
);
-- @entry ref_resources isc_resource_compare
-- @ref ref_res_type bos_objecttype
CREATE TABLE IF NOT EXISTS t_isc_resource_compare_r (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fref_res_type VARCHAR(50),
	fref_res_number VARCHAR(200),
	fref_res_name NVARCHAR(200),
	fref_res_pk VARCHAR(50),
	fref_res_time TIMESTAMP,
	fref_res_content_tag NCLOB,
	fref_res_size INT DEFAULT 0,
	fref_local_time TIMESTAMP,
	fref_importing_operation VARCHAR(20)
);
-- resource import records: state P parsed, F failed, I imported; the resource files are their attachments
CREATE TABLE IF NOT EXISTS t_isc_dts_imp_packages (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fstate CHAR(1),
	fsummary NVARCHAR(255),
	fcreatetime TIMESTAMP
);
-- resources parsed from an import record, waiting to be imported (main and referenced ones; raw SQL)
CREATE TABLE IF NOT EXISTS T_ISCB_DTS_IMP_MRS2 (
	FENTRYID BIGINT NOT NULL PRIMARY KEY,
	FID BIGINT,
	FSEQ INT,
	FOPERATION VARCHAR(20),
	FNAME NVARCHAR(200),
	FNUMBER VARCHAR(200),
	FTYPE NVARCHAR(100),
	FRES_TIME TIMESTAMP,
	FLOCAL_TIME TIMESTAMP,
	FSTATE VARCHAR(20),
	FCONTENT NCLOB,
	FRES_PK VARCHAR(50),
	FFILE NVARCHAR(100),
	FSOURCE_TRACE VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS T_ISCB_DTS_IMP_RRS2 (
	FENTRYID BIGINT NOT NULL PRIMARY KEY,
	FID BIGINT,
	FSEQ INT,
	FOPERATION VARCHAR(20),
	FNAME NVARCHAR(200),
	FNUMBER VARCHAR(200),
	FTYPE NVARCHAR(100),
	FRES_TIME TIMESTAMP,
	FLOCAL_TIME TIMESTAMP,
	FSTATE VARCHAR(20),
	FCONTENT NCLOB,
	FRES_PK VARCHAR(50),
	FFILE NVARCHAR(100),
	FSOURCE_TRACE VARCHAR(500)
);
-- time consumed by resources (raw SQL, IscConsumeInfo)
CREATE TABLE IF NOT EXISTS t_isc_res_consume_stat (
	fid BIGINT NOT NULL PRIMARY KEY,
	fres_type VARCHAR(50),
	fres_number VARCHAR(200),
	fremark NVARCHAR(255),
	ftotal_consume_time BIGINT DEFAULT 0,
	ftotal_invoke_count INT DEFAULT 0,
	favg_consume_time BIGINT DEFAULT 0,
	frecord_time TIMESTAMP
);
-- community article categories and articles (SyncCommunityArticleJob)
-- @type isvalid boolean
CREATE TABLE IF NOT EXISTS t_isc_article_category (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	fname NVARCHAR(200),
	fparent BIGINT DEFAULT 0,
	flongnumber VARCHAR(500),
	fenable CHAR(1) DEFAULT '1',
	fstatus CHAR(1),
	fisvalid CHAR(1) DEFAULT '1',
	fcreatetime TIMESTAMP
);
-- @type isvalid boolean
CREATE TABLE IF NOT EXISTS t_isc_community_article (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	fname NVARCHAR(200),
	farticle_updatetime TIMESTAMP,
	furl VARCHAR(1000),
	fgroup BIGINT DEFAULT 0,
	fenable CHAR(1) DEFAULT '1',
	fstatus CHAR(1),
	fisvalid CHAR(1) DEFAULT '1',
	fsync_time TIMESTAMP
);
-- host users (the host's user directory; the job loader runs a stored job as its creator, looked up here);
-- user 1 is the host stand-in's default request user
CREATE TABLE IF NOT EXISTS t_bos_user (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50),
	fname NVARCHAR(100),
	fusername VARCHAR(50),
	fusertype VARCHAR(20),
	fphone VARCHAR(30),
	fuseropenid VARCHAR(100)
);
-- @entry entryentity bos_user
-- @type ispartjob boolean
-- @ref dpt bos_org
CREATE TABLE IF NOT EXISTS t_bos_user_entry (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fispartjob CHAR(1),
	fdpt BIGINT
);
MERGE INTO t_bos_user (fid, fnumber, fname, fusername, fusertype) KEY (fid) VALUES (1, 'administrator', 'administrator', 'administrator', '1');
CREATE TABLE IF NOT EXISTS t_iscb_mq_server_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- connection notices: who is told when a link turns abnormal (state '1' = in use)
-- @column dblink_id fdblink
-- @ref dblink_id isc_database_link
CREATE TABLE IF NOT EXISTS t_isc_link_notification (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fdblink BIGINT DEFAULT 0,
	fmsg_title NVARCHAR(200),
	fmsg_content NVARCHAR(2000),
	fperson NVARCHAR(2000),
	fposition NVARCHAR(2000),
	foutsideperson NVARCHAR(2000),
	fstate CHAR(1) DEFAULT '1'
);
-- execution notices of start schemes (state '1' = in use); the objects entry names the triggers and states
-- @entity isc_message_notification
CREATE TABLE IF NOT EXISTS t_isc_msg_notification (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fchannel VARCHAR(200),
	fnotifytype VARCHAR(50),
	fperson NVARCHAR(2000),
	fposition NVARCHAR(2000),
	foutsideperson NVARCHAR(2000),
	fmsg_content NVARCHAR(2000),
	fstate CHAR(1) DEFAULT '1'
);
-- @entry msg_object isc_message_notification
-- @ref trigger isc_data_copy_trigger
CREATE TABLE IF NOT EXISTS t_isc_msg_object (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	ftrigger BIGINT DEFAULT 0,
	fexcute VARCHAR(200)
);
-- data set schemas (only counted by the health check here)
CREATE TABLE IF NOT EXISTS t_iscb_dataset_schema (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100)
);

-- host stand-in: the host scheduler's task defines, jobs and schedules, as DataCopyTaskUtil saves them for an "auto"
-- data copy trigger when the host's scheduler is in use (fparams: the job's parameters as JSON; read by the log clean
-- for keep_days)
CREATE TABLE IF NOT EXISTS t_sch_taskdefine (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fclassname VARCHAR(255),
	fappid VARCHAR(50)
);
-- @entry paramentry sch_taskdefine
CREATE TABLE IF NOT EXISTS t_sch_taskdefine_param (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid VARCHAR(36),
	fseq INT,
	fparamname VARCHAR(100),
	fparamtype VARCHAR(20)
);
-- @ref runbyuser bos_user
CREATE TABLE IF NOT EXISTS t_sch_job (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fjobtype VARCHAR(20),
	ftaskclassname VARCHAR(36),
	fclassname VARCHAR(255),
	frunbyuser BIGINT DEFAULT 0,
	frunbylang VARCHAR(20),
	fstatus CHAR(1),
	fparams NCLOB
);
-- @entry entryentity sch_job
CREATE TABLE IF NOT EXISTS t_sch_job_param (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid VARCHAR(36),
	fseq INT,
	fparamname VARCHAR(100),
	fparamvalue NVARCHAR(255)
);
-- @ref job sch_job
-- @type repeatmode combo mi=每分钟;h=每小时;d=每天;w=每周;m=每月;def=自定义
CREATE TABLE IF NOT EXISTS t_sch_schedule (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fjob VARCHAR(36),
	fstarttime TIMESTAMP,
	fendtime TIMESTAMP,
	fplan VARCHAR(100),
	frepeatmode VARCHAR(20),
	fcyclenum INT,
	ftxtdesc NVARCHAR(255),
	fcombdorw VARCHAR(10),
	fstatus CHAR(1)
);

-- log tables that the scheduled log clean (dc/log cleaners) and the manual log delete reach; each cleaner names the
-- entity over its table, which the log store copy (log/es) loads
-- @entity isc_bill_log_relation
CREATE TABLE IF NOT EXISTS t_iscb_bill_log_relation (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftime TIMESTAMP,
	fstatus CHAR(1)
);
CREATE TABLE IF NOT EXISTS t_isc_operation_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	fcreated_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_dbc_table_copy_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	fcreatetime TIMESTAMP,
	fstate VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS t_dbc_tc_log_items (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT
);
-- @entity isc_mq_bill_data_task
CREATE TABLE IF NOT EXISTS t_iscb_biz_execution (
	fid BIGINT NOT NULL PRIMARY KEY,
	fcreated_time TIMESTAMP,
	fstate CHAR(1)
);
-- @entity isc_data_ts_log
CREATE TABLE IF NOT EXISTS t_iscb_data_ts_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	ftime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_call_api_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	fend_time TIMESTAMP,
	fstate CHAR(1)
);
-- @entity isc_biz_trace
CREATE TABLE IF NOT EXISTS t_iscb_biz_trace_tree (
	fid BIGINT NOT NULL PRIMARY KEY,
	fstart_time TIMESTAMP,
	fstate CHAR(1)
);
-- @entity isc_attachment_log
CREATE TABLE IF NOT EXISTS t_isc_attach_log (
	fid BIGINT NOT NULL PRIMARY KEY,
	fupdated_time TIMESTAMP,
	fstate CHAR(1)
);
CREATE TABLE IF NOT EXISTS t_isc_attachment (
	fid BIGINT NOT NULL PRIMARY KEY,
	fcreated_time TIMESTAMP,
	fstate CHAR(1)
);
-- the log store (log/es LogHandler): one record per row copied out of a log table before it is cleaned
CREATE TABLE IF NOT EXISTS t_isc_es_log_item (
	fid BIGINT NOT NULL PRIMARY KEY,
	fopdate TIMESTAMP,
	fkeywords NVARCHAR(256),
	fbillid BIGINT,
	fbilltype VARCHAR(100),
	fbilldata_tag NCLOB,
	fbillstate NVARCHAR(100),
	frevertstate CHAR(1)
);
-- message queues: subscribers (number = topic); their messages wake waiting service flows and start the mq triggers
-- @entity isc_mq_subscriber
-- @ref server isc_mq_server
-- @type enable boolean
CREATE TABLE IF NOT EXISTS t_isc_mq_subscriber (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(200),
	fname NVARCHAR(200),
	fserver BIGINT DEFAULT 0,
	fcustom_param NVARCHAR(2000),
	fenable CHAR(1) DEFAULT '1'
);
-- host stand-in: the host's security user tables that message recipients are checked against, over the user
-- directory (every user enabled, none forbidden)
CREATE VIEW IF NOT EXISTS t_sec_user AS SELECT fid, '1' AS fenable FROM t_bos_user;
CREATE VIEW IF NOT EXISTS t_sec_user_u AS SELECT fid, '0' AS fisforbidden FROM t_bos_user;
-- connectors: parameters of a connection type whose config form is isc_database_link_common (AI get_dynamic_schema)
-- @entry params_entryentity isc_connection_type
CREATE TABLE IF NOT EXISTS t_iscb_cn_type_params (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fnumber VARCHAR(100),
	fname NVARCHAR(200),
	fdatatype VARCHAR(50),
	fdesc NVARCHAR(500)
);
-- host stand-in: the open platform's API services (the API dispatchers register their URL and plug-in class here)
-- @multilang name
CREATE TABLE IF NOT EXISTS t_open_apiservice (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100),
	fappid VARCHAR(50),
	fapiservicetype INT DEFAULT 0,
	fenable INT DEFAULT 1,
	fstatus CHAR(1),
	furlformat VARCHAR(255),
	freqtype INT DEFAULT 0,
	fhttpmethod INT DEFAULT 0,
	fcontenttype INT DEFAULT 0,
	fplugin NCLOB,
	fcreator BIGINT DEFAULT 0,
	fcreatetime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_open_apiservice_L (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT,
	flocaleid VARCHAR(20),
	fname NVARCHAR(200)
);
-- seed: mail connection types (SMTP send, POP3 and IMAP receive; server_ip, server_port, user = mail address, newpwd)
MERGE INTO t_iscb_connection_type (fid, fnumber, ffactory_class, fenable) KEY(fid) VALUES
	(1010, 'SMTP', 'kd.isc.iscb.platform.core.connector.mail.MailConnectionFactory$Smtp', '1'),
	(1011, 'POP3', 'kd.isc.iscb.platform.core.connector.mail.MailConnectionFactory$Pop3', '1'),
	(1012, 'IMAP', 'kd.isc.iscb.platform.core.connector.mail.MailConnectionFactory$Imap', '1');
MERGE INTO t_iscb_connection_type_L (fpkid, fid, flocaleid, fname) KEY(fpkid) VALUES
	('1010_zh_CN', 1010, 'zh_CN', 'SMTP邮件发送'),
	('1011_zh_CN', 1011, 'zh_CN', 'POP3邮件接收'),
	('1012_zh_CN', 1012, 'zh_CN', 'IMAP邮件接收');
-- the resources a script API refers to (category = entity, ref = id), as a service flow's
-- @entry resources isc_apic_script
CREATE TABLE IF NOT EXISTS t_iscb_apic_script_res (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT,
	fseq INT,
	fres_category VARCHAR(50),
	fres_ref BIGINT DEFAULT 0,
	fres_alias VARCHAR(100)
);
-- service flow editor forms of the links (the AI reads their fields; no rows are stored): from and to are node keys
-- @entity isc_sf_transition
CREATE TABLE IF NOT EXISTS t_isc_sf_transition (
	fid BIGINT NOT NULL PRIMARY KEY,
	ffrom VARCHAR(100),
	fto VARCHAR(100)
);
-- @entity isc_sf_compensation_trans
CREATE TABLE IF NOT EXISTS t_isc_sf_compensation_trans (
	fid BIGINT NOT NULL PRIMARY KEY,
	ffrom VARCHAR(100),
	fto VARCHAR(100)
);
