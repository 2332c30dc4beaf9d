/*
 * Sends a throttled alert about a database link. checkAndSendMessage finds the link's enabled
 * notification configs and checks each one on its own. The time of a config's last send is kept in
 * the shared ISCB_NF app cache under the config id. The message text comes from the config's
 * template, or a localized default, evaluated as a script against the link's formatted properties
 * plus the error text. It goes as a system message to staff resolved from the config's persons and
 * positions, and as an SMS to its outside numbers. enable and disable reset or drop a config's
 * cached timestamp.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.notice.LinkPropertyEnum;
import kd.isc.iscb.platform.core.constant.LicenseType;
import kd.isc.iscb.platform.core.dc.e.MessageSendUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class DblinkMessageUtil {
    /**
     * Keys are notification config ids and values are epoch-millisecond send times; enable,
     * disable and the send loop all share these entries.
     */
    private static final IAppCache cache = AppCache.get("ISCB_NF");

    /**
     * One hour, 3,600,000 ms, is the minimum gap between two sends from the same config when the
     * link state is neither empty nor "S".
     */
    private static final long HOUR =  3600 * 1000L;

    /**
     * These two keys expose the full error text and the cascaded error message to the template
     * script.
     */
    public static final String ERROR_INFO = "error_info";

    public static final String ERROR_MESSAGE = "error_message";

    private static final Log log = LogFactory.getLog(MessageSender.class);

    /**
     * Loops over every enabled config of the link. For each config that passes the state and
     * interval test, it marks the link failed, sends the message and records the send time.
     */
    private static void checkAndSendMes(DynamicObject dblink, Throwable errorInfo) {
        try{
            DynamicObjectCollection noticeIds = getNoticeId(dblink);
            for(DynamicObject noticeId: noticeIds ){
                String id = noticeId.getString("id");
                DynamicObject notice = BusinessDataServiceHelper.loadSingle(id, "isc_link_notification");
                // The cached time is read per config id, so two configs on one link are throttled
                // independently.
                long lastNoticeTime = D.l(cache.get(id, Long.class));
                if (isAllowedToSend(D.l(lastNoticeTime), dblink)){
                    // The link is set to "F" before the message is built, so the state placeholder
                    // renders as the abnormal label. Later configs in this loop are then judged by
                    // the hourly interval.
                    dblink.set("state","F");
                    sendMessage(notice, dblink, errorInfo);
                    // The time is stored only after sendMessage returns. If sending throws, the
                    // catch below skips this update and all remaining configs.
                    updateLastNoticeTime(id);
                }
            }
        }catch (Exception e) {
            // Any failure is logged as a warning and swallowed, so callers never receive an
            // exception from a notification.
            log.warn("连接通知配置失败"+e);
        }

    }

    public static void checkAndSendMessage(DynamicObject dblink){
        checkAndSendMes(dblink, null);
    }

    public static void checkAndSendMessage(DynamicObject dblink, Throwable errorInfo) {
        checkAndSendMes(dblink, errorInfo);
    }
    private static DynamicObjectCollection getNoticeId(DynamicObject dblink){
        // Only configs bound to this link id with state "1" match. Only their ids are fetched;
        // checkAndSendMes reloads each full record.
        QFilter qFilter = new QFilter("dblink_id","=",dblink.get("id"));
        qFilter.and("state", "=", "1");
        return QueryServiceHelper.query("isc_link_notification","id", new QFilter[]{qFilter});
    }

    public static void enable(String noticeId) {
        // Storing 0 makes the next interval check see a gap far beyond one hour, so the first
        // failure after enabling sends at once.
        cache.put(noticeId, 0L);
    }

    public static void disable(String noticeId) {
        cache.remove(noticeId);
    }
    private static void updateLastNoticeTime(String id) {
        cache.put(id, System.currentTimeMillis());
    }

    /**
     * Example: with the last send at 1,000,000 and now at 2,800,000, the gap of 1,800,000 is below
     * HOUR, so the result is false. At 4,600,000 the result becomes true. Math.abs also lets a
     * future stored time count by its distance.
     */
    private static boolean isAllowedToSend(long lastNoticeTime, DynamicObject dblink) {
        String state = dblink.getString("state");
        // An empty or "S" state returns true at once, skipping the interval test.
        if (CommonUtil.isEmpty(state)||"S".equals(state)){
            log.warn("不满足发送条件，状态是["+state+']');
            return true;
        }
        long now = System.currentTimeMillis();
        boolean overInterval = Math.abs(now - lastNoticeTime) >= HOUR;
        if (overInterval) {
            log.warn("连接配置"+dblink.get("number")+"即将发送通知");
        } else {
            log.warn("不满足发送条件,当前时间["+now+"],上次通知时间["+lastNoticeTime+']');
        }
        return overInterval;
    }

    /**
     * The same rendered content serves both channels.
     */
    private static void sendMessage(DynamicObject notice, DynamicObject dblink, Throwable errorInfo) {
        List<String> properties = getSetProperties();
        String content = getSmartStrContent(notice, dblink, properties, errorInfo);
        String person = D.s(notice.getString("person"));
        String position = D.s(notice.getString("position"));
        Set<Long> ids = MessageSendUtil.getAllPerson(person, position);
        if (!ids.isEmpty()) {
            // The recipient count is checked before the system message is sent.
            MessageSendUtil.checkRecipientsLength(ids);
            MessageNoticeUtil.sendCosmicMessage(ids, content, notice);
        } else {
            log.warn("本次系统消息不满足发送条件，当前获取在职人员的列表为空，故忽略。");
        }
        // The SMS is sent even when no internal recipient was resolved.
        String outsidePerson = notice.getString("outsideperson");
        if (!StringUtil.isEmpty(outsidePerson)) {
            SendMsgUtil.sendShortMesagge(outsidePerson, content);
        }
    }

    /**
     * Each #{...} placeholder in the default template is the name of a link property that
     * getDataMap puts into the script data.
     */
    private static String getDefaultContent() {
        return ResManager.loadKDString("#{name} :#{number}，连接状态：#{state}；" +
                "服务器IP：#{server_ip}, 端口：#{server_port}, 许可状态#{license_info}。", "DblinkMessageUtil_0", "isc-iscb-platform-core");
    }

    /**
     * A non-empty msg_content on the config overrides the default template. The fixed script
     * "$$(msg)" is then evaluated with the template stored under "msg", every link property and
     * both error entries.
     */
    private static String getSmartStrContent(DynamicObject notice, DynamicObject dblink, List<String> properties, Throwable err) {
        String msg = StringUtils.isEmpty(notice.getString("msg_content"))?getDefaultContent():notice.getString("msg_content");
        String scriptStr = "$$(msg)";
        Map<String, Object> data = getDataMap(dblink, properties);
        data.put("msg", msg);
        // With a null throwable, as from the one-argument checkAndSendMessage, both error entries
        // get whatever StringUtil returns for null.
        data.put(ERROR_INFO, StringUtil.toString(err));
        data.put(ERROR_MESSAGE, StringUtil.getCascadeMessage(err));
        Script script = Script.compile(scriptStr);
        return (String) script.eval(data);
    }

    private static Map<String, Object> getDataMap(DynamicObject dynamicObject, List<String> properties) {
        Map<String, Object> data = new HashMap<>(properties.size());

        for (String property : properties) {
            data.put(property, getProperty(dynamicObject, property));
        }
        return data;
    }

    /**
     * Turns one link field into display text. Users become names, dates become their
     * String.valueOf form, and state becomes a localized normal or abnormal label. License and
     * database type codes become descriptions, and any other field is returned as its raw string.
     */
    public static String getProperty(DynamicObject dblink, String propertyName) {
        if ("creator".equals(propertyName) || "modifier".equals(propertyName)) {
            return getUserName(dblink, propertyName);
        }else if("createtime".equals(propertyName) || "modifytime".equals(propertyName)){
            // A null date yields the text "null".
            return String.valueOf(dblink.getDate(propertyName));
        }else if("state".equals(propertyName)){
            // Only "F" maps to the abnormal label; any other value, including null, reads as
            // normal.
            return "F".equals(dblink.getString(propertyName))?ResManager.loadKDString("异常","DblinkMessageUtil_1","isc-iscb-platform-core"):ResManager.loadKDString("正常","DblinkMessageUtil_2","isc-iscb-platform-core");
        }else if("license_info".equals(propertyName)){
            return getLicenseInfo(dblink, propertyName);
        }else if("database_type".equals(propertyName)){
            return getLinkType(dblink, propertyName);
        }else {
            return dblink.getString(propertyName);
        }
    }

    public static String getUserName(DynamicObject dblink, String propertyName) {
        DynamicObject user = dblink.getDynamicObject(propertyName);
        if (user != null) {
            return user.getString("name");
        }
        return null;
    }

    /**
     * Looks up the connection type whose number equals the stored code. The code itself is
     * returned when no type matches.
     */
    public static String getLinkType(DynamicObject dblink, String propertyName) {
        String prop = dblink.getString(propertyName);
        QFilter qFilter = new QFilter("number", "=", prop);
        DynamicObject connectionType = BusinessDataServiceHelper.loadSingle("isc_connection_type","name", new QFilter[]{qFilter});
        if(connectionType!=null){
            return connectionType.getString("name");
        }
        return prop;
    }

    /**
     * Matches the stored value against each LicenseType constant's string form and returns that
     * constant's description, or the raw value when none matches.
     */
    public static String getLicenseInfo(DynamicObject dblink, String propertyName) {
        String prop = dblink.getString(propertyName);
        LicenseType[] values = LicenseType.values();
        for (LicenseType licenseType : values) {
            if (String.valueOf(licenseType).equals(prop)) {
                return licenseType.getDesc();
            }
        }
        return prop;
    }

    /**
     * One property name per LinkPropertyEnum constant, in declaration order. These names decide
     * which link fields reach the template.
     */
    private static List<String> getSetProperties() {
        List<String> properties = new ArrayList<>(LinkPropertyEnum.values().length);
        LinkPropertyEnum[] values = LinkPropertyEnum.values();

        for (LinkPropertyEnum propertyEnum : values) {
            properties.add(String.valueOf(propertyEnum));
        }

        return properties;
    }
}
