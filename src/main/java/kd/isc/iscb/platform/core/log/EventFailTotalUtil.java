/*
 * Counts failed event-queue rows on each event-capable database link and keeps one total per link
 * and date range ("1" or "7") in T_ISC_EVENT_STATISTICS. updateEvtLogFail finds the link type,
 * maps a "self" link to the one already recorded, then for each range counts rows on the link
 * itself through ConnectionManager and writes the result. Each write checks for an existing row on
 * a separate read connection, then updates or inserts. Other methods read the stored totals back:
 * a sum per range, the link with the highest total, and the list of links to poll.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class EventFailTotalUtil {

    private static final String EVENT_DBLINK_SQL = "SELECT fid,fdatabase_type FROM T_ISC_DATABASE_LINK WHERE fdatabase_type in ('eas','self','db_proxy','ierp')";

    private static final String COUNT_SQL = "SELECT count(*) as failtotal FROM T_ISCB_CON_EVT_QUE WHERE fstate = ? and fisc_hub = ? and fmodified_time  > ?";

    private static final String INSERT_SQL = "INSERT INTO T_ISC_EVENT_STATISTICS " +
            "(FID, FCREATE_TIME, FMODIFY_TIME, FFAIL_TOTAL, FDATE_RANGE, FDBLINK, FDATABASE_TYPE, FERROR, FERROR_TAG) " +
            "VALUES (?,?,?,?,?,?,?,?,?)";

    private static final String UPDATE_SQL = "UPDATE T_ISC_EVENT_STATISTICS SET FFAIL_TOTAL = ?,FMODIFY_TIME = ?, " +
            "FERROR = ?, FERROR_TAG = ? WHERE FDBLINK = ? and FDATE_RANGE = ?";

    private static final String TOTAL_SQL = "SELECT sum(FFAIL_TOTAL) as failtotal from T_ISC_EVENT_STATISTICS " +
            "where FFAIL_TOTAL >0 and FDATE_RANGE = ?";

    private static final String DBLINK_SQL = "SELECT fdatabase_type from T_ISC_DATABASE_LINK where fid = ?";

    private static final String SELF_SQL = "SELECT fdblink from T_ISC_EVENT_STATISTICS where fdatabase_type = 'self'";

    private static final String EXIST_SQL = "SELECT count(*) FROM T_ISC_EVENT_STATISTICS WHERE FDBLINK = ? and FDATE_RANGE = ?";

    /**
     * The two date ranges refreshed by updateEvtLogFail; each value is also stored as text in
     * FDATE_RANGE.
     */
    private static final List<Integer> DAYSBEFORE = Arrays.asList(1,7);

    /**
     * Counts queue rows in state "F" for the hub whose fmodified_time, bound as epoch
     * milliseconds, is after the cutoff from getTimeStampByDaysBefore, and reads the count from
     * the single result row.
     */
    public static int queryTotal(ConnectionWrapper cn, String iscHub, Integer daysBefore) {
        ObjectReader<DataRow> reader = null;
        int failTotal;
        try {
            reader = cn.executeQuery(COUNT_SQL, Arrays.asList("F", iscHub, getTimeStampByDaysBefore(daysBefore)) ,
                    Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
            DataRow data = reader.read();
             failTotal = D.i(data.get("failtotal"));
        } finally {
            DbUtil.close(reader);
        }
        return failTotal;
    }

    /**
     * The range is bound as VARCHAR to match the text FDATE_RANGE; the "> 0" filter leaves out the
     * -1 rows written when a link could not be queried.
     */
    public static long getAllEventFailLogTotal(Connection cn, Integer daysBefore){
        ObjectReader<DataRow> reader = null;
        DataRow data;
        try {
            reader = DbUtil.executeQuery(cn, TOTAL_SQL, Collections.singletonList(daysBefore),
                    Collections.singletonList(Types.VARCHAR));
            data = reader.read();
        } finally {
            DbUtil.close(reader);
        }
        return D.l(data.get("failtotal"));
    }

    /**
     * "self" links count under the literal hub "{self}" rather than the hub the connector reports.
     */
    public static String getIscHub(long linkId,String dbType){
        String iscHub = ConnectorUtil.getIscHub(linkId);
        if("self".equals(dbType)){
            iscHub = "{self}";
        }

        return iscHub;
    }

    public static List<Map<String,Object>> getEventDbLinkList(){
        List<Map<String,Object>> dbLinkList = new ArrayList<>();
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DataRow> dataRows = DbUtil.executeList(cn, EVENT_DBLINK_SQL, Collections.emptyList(), Collections.emptyList());
            for(DataRow dataRow:dataRows){
                String databaseType = D.s(dataRow.get("fdatabase_type"));
                long dblinkId = D.l(dataRow.get("fid"));
                // Only one "self" link is listed: the one already recorded in the statistics
                // table. When none is recorded, getSelfDblink returns the same id, so every "self"
                // link passes.
                if(StringUtils.equals("self",databaseType)){
                    long selfDblink = getSelfDblink(dblinkId);
                    if(selfDblink != dblinkId){
                        continue;
                    }
                }
                Map<String, Object> item = dataRow.toMap();
                dbLinkList.add(item);
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return dbLinkList;
    }

    public static void saveEventLogTotal(long dblink , String dbType, Integer daysBefore,int failtotal){
        saveEventFailLog(dblink,dbType,failtotal,daysBefore,null);
    }

    public static void saveEventLogFail(long dblink , String databaseType, int failtotal,String errorTag){
        saveEventFailLog(dblink,databaseType,failtotal,1,errorTag);
        saveEventFailLog(dblink,databaseType,failtotal,7,errorTag);
    }

    /**
     * FERROR holds at most the first 100 characters of the message, while FERROR_TAG keeps it
     * whole; a null tag gives an empty FERROR.
     */
    public static void saveEventFailLog(long dblink , String databaseType, int failtotal,Integer daysBefore,String errorTag){
        Connection cn = TX.getConnection("ISCB", false);
        String error = getSubError(errorTag);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try {
            // Existence is checked on its own read connection before this write connection is
            // used.
            if(isExistFailLog(dblink,daysBefore)){
                DbUtil.executeUpdate(cn,UPDATE_SQL,
                        Arrays.asList(failtotal,now,error,errorTag,dblink,D.s(daysBefore)),
                        Arrays.asList(Types.INTEGER,Types.TIMESTAMP,Types.VARCHAR,Types.VARCHAR,Types.BIGINT,Types.VARCHAR));
            }else{
                // The generated id is turned into a string but bound as BIGINT.
                String id = D.s(DB.genLongId("T_ISC_EVENT_STATISTICS"));
                List<Object> params = Arrays.asList(id,now,now,failtotal,D.s(daysBefore),dblink,databaseType,error,errorTag);
                List<Integer> types = Arrays.asList(Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP,
                        Types.INTEGER, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
                DbUtil.executeUpdate(cn,INSERT_SQL,params,types);
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    public static boolean isExistFailLog(long dblink,Integer daysBefore){
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long count = DbUtil.executeCount(cn, EXIST_SQL,
                    Arrays.asList(dblink,D.s(daysBefore)), Arrays.asList(Types.BIGINT, Types.VARCHAR));
            if(count > 0){
                return true;
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return false;
    }

    /**
     * A "self" id is replaced by the recorded self link, so all "self" links write to one set of
     * rows.
     */
    public static void updateEvtLogFail(long dblink){
        String dbType = getDatabaseType(dblink);
        if("self".equals(dbType)){
            dblink = getSelfDblink(dblink);
        }
        for(Integer daysBefore:DAYSBEFORE){
            updateDblinkEventLogFail(dblink,dbType,daysBefore);
        }
    }

    public static String getDatabaseType(long dblink){
        Connection cn = TX.getConnection("ISCB", true);
        DataRow dataRow;
        try {
            dataRow = DbUtil.executeRow(cn,  DBLINK_SQL,
                    Collections.singletonList(dblink), Collections.singletonList(Types.BIGINT));
            return D.s(dataRow.get("fdatabase_type"));
        } finally {
            DbUtil.close(cn, false);
        }
    }

    /**
     * Takes the first row of SELF_SQL, whatever its type; with no row the given id comes back
     * unchanged.
     */
    private static long getSelfDblink(long dblink){
        Connection cn = TX.getConnection("ISCB", true);
        DataRow dataRow;
        try {
            dataRow = DbUtil.executeRow(cn,  SELF_SQL,
                    Collections.emptyList(), Collections.emptyList());
            if(dataRow != null){
                dblink = D.l(dataRow.get("fdblink"));
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return dblink;
    }

    private static void updateDblinkEventLogFail(long dblink, String dbType, Integer daysBefore){
        String iscHub = getIscHub(dblink,dbType);
        ConnectionWrapper cn = null;
        ObjectReader<DataRow> reader = null;
        // The license flag is pushed before the connection is opened and popped in finally, so
        // every path pops it.
        ConnectionManager.pushResLicense(true);
        try {
            cn = ConnectionManager.getConnection(D.l(dblink));
            reader = cn.executeQuery(COUNT_SQL, Arrays.asList("F", iscHub,
                            getTimeStampByDaysBefore(daysBefore)) ,
                    Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
            DataRow data = reader.read();
            // On success only the current range's row is written, with the counted total.
            saveEventLogTotal(dblink,dbType,daysBefore,D.i(data.getValue("failtotal")));
        } catch (Throwable e) {
            // Any failure writes -1 with the message to both the 1-day and 7-day rows. A failure
            // in the 1-day pass therefore also overwrites the 7-day row until the next loop pass
            // runs its own count.
            saveEventLogFail(dblink,dbType,-1, e.getMessage());
        } finally {
            ConnectionManager.popResLicense();
            DbUtil.close(reader);
            ConnectorUtil.close(cn);
        }

    }

    /**
     * Rows come sorted by total, highest first, and only the first row is used. Only links that
     * have a zh_CN name row can match; with no match the returned map is empty.
     */
    public static Map<String,String> getMaxFailedDblink(String datetype) {
        Map<String,String> maxFailedMap = new HashMap<>(2);
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "select ti.fdblink,tidll.fname as dbname,ti.ffail_total "
                    + "from t_isc_event_statistics ti "
                    + "left join t_isc_database_link tidl on ti.fdblink = tidl.fid "
                    + "left join t_isc_database_link_l tidll on tidl.fid = tidll.fid "
                    + "where tidll.flocaleid ='zh_CN' and ti.fdate_range = ? order by ti.ffail_total desc";
            DataRow dataRow = DbUtil.executeRow(cn, sql,
                    Collections.singletonList(datetype),
                    Collections.singletonList(Types.VARCHAR));
            if(dataRow != null){
                maxFailedMap.put("dblink",D.s(dataRow.get("fdblink")));
                maxFailedMap.put("dbname",D.s(dataRow.get("dbname")));
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return maxFailedMap;
    }

    private static String getSubError(String errorTag){
        if(errorTag == null){
            return "";
        }
        // For example, a 250-character message keeps characters 0 to 99.
        if(errorTag.length() > 100){
            return errorTag.substring(0,100);
        }else{
            return errorTag;
        }
    }

    /**
     * For 7, returns local midnight six days ago, which covers today plus six whole earlier days.
     * Any other value returns now minus 36 hours (129,600,000 ms).
     */
    public static long getTimeStampByDaysBefore(Integer daysBefore){
        // 默认取36小时前
        long defaultTime = System.currentTimeMillis() - 36 * 3600 * 1000;
        if(daysBefore == 7){
            Calendar calendar = Calendar.getInstance();
            // 获取六天前的日期
            calendar.add(Calendar.DATE, -6);
            // 将时间设置为零点
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            return calendar.getTimeInMillis();
        }

        return defaultTime;
    }
}
