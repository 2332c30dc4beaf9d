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
