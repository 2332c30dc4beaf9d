/*
 * Static helpers for the email nodes of a service flow. The validators check card data: title,
 * data source id, the start and end dates and the connection type. Each throws an IscBizException
 * with a localized message, except parseDate, which throws IllegalArgumentException. getSetter and
 * getOutputSetter turn output variable text into ExprSetter objects, but only after checking that
 * the root variable exists on the node. setResult then copies fields of a received mail into flow
 * variables through keyToFieldMap. The only shared state is that static map, which is filled once
 * when the class loads.
 */
package kd.isc.iscb.platform.core.sf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.misc.Pair;

public class EmailUtil {

    /**
     * Maps each output key on the card to the field name in a received mail's result map, for
     * example SUBJECT to subject. "CONTENT" has no entry because setResult handles it separately.
     * The map is a public static, so every caller sees the same one.
     */
    public static final Map<String, String> keyToFieldMap = new HashMap<>();

    static {
        keyToFieldMap.put("FROM", "from");
        keyToFieldMap.put("TO", "to");
        keyToFieldMap.put("CC", "cc");
        keyToFieldMap.put("SEND_DATE", "sentDate");
        keyToFieldMap.put("SUBJECT", "subject");
        keyToFieldMap.put("TEXT", "contents");
        keyToFieldMap.put("ATTACHMENTS", "attachments");
    }

    /**
     * 校验卡片标题是否为空
     *
     * @param item 卡片数据
     * @return 标题
     */
    public static String validateTitle(Map<String, Object> item) {
        // D.s turns the raw value into text. The trim check rejects a title made only of spaces,
        // as well as a missing one.
        String title = D.s(item.get("title"));// 节点标题
        if (title == null || title.trim()
                .isEmpty()) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("邮件发送节点标题不能为空", "EmailUtil_4", "isc-iscb-platform-core")));
        }
        return title;
    }

    /**
     * 校验所选数据源是否存在
     *
     * @param item  当前卡片数据
     * @param title 卡片名称
     * @return 所选数据源id
     */
    public static long validateDataSource(Map<String, Object> item, String title) {
        // 校验所选数据源是否存在
        Map<String, Object> group = (Map<String, Object>) item.get("group");
        // The card must carry a group map. Its id is used as the data source id and must match a
        // row of isc_data_source.
        long groupId = D.l(group.get("id"));// 所选数据组id 也就是数据源id
        if (!QueryServiceHelper.exists("isc_data_source", groupId)) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("节点［%s］的数据源不存在。", "EmailUtil_6", "isc-iscb-platform-core"),
                    title));
        }
        return groupId;
    }

    /**
     * 获取变量值，未赋值时报错
     *
     * @param e   流程
     * @param key 变量键
     * @return 变量值
     */
    public static Object validateField(Execution e, String key) {
        // Only null counts as unassigned, so an empty string or zero passes and is returned.
        Object value = e.get(key);
        if (value == null) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("流程变量%1$s未赋值，请检查", "EmailUtil_15",
                            "isc-iscb-platform-core"), key));
        }
        return value;
    }

    /**
     * 校验日期范围是否有效（开始/结束日期不能为空）
     *
     * @param item 卡片数据
     * @return 日期范围
     */
    public static Pair<Object, Object> validateDataRange(Map<String, Object> item) {
        // Only presence is checked here. The values stay unparsed; parseDate handles their format.
        Object startData = item.get("start_date");
        Object endData = item.get("end_date");
        String title = D.s(item.get("title"));// 节点标题

        if (startData == null || endData == null) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("节点［%s］中开始日期和结束日期不能为空。", "EmailUtil_8",
                            "isc-iscb-platform-core"), title));
        }
        return new Pair<>(startData, endData);
    }

    /**
     * 解析日期字符串
     *
     * @param dateStr 日期字符串
     * @param key     日期变量
     * @return 日期
     */
    public static Date parseDate(Object dateStr, Object key) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Non-lenient mode rejects a value such as day 30 of February instead of rolling it into
        // March.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setLenient(false);
        try {
            return sdf.parse(D.s(dateStr));
        } catch (ParseException e) {
            // The message carries both the variable key and the raw text that failed to parse.
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("查询节点中日期变量%1$s:[%2$s]格式解析错误:", "EmailUtil_11",
                            "isc-iscb-platform-core"), key, D.s(dateStr)), e);
        }
    }

    /**
     * 验证日期范围是否合理
     *
     * @param start 开始日期
     * @param end   结束日期
     */
    public static void validateDataRange(Date start, Date end) {
        // after is strict, so equal start and end dates pass.
        if (start.after(end)) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("查询节点中开始日期不能大于结束日期。", "EmailUtil_10",
                            "isc-iscb-platform-core")));
        }
    }

    /**
     * 获取邮箱输出设置器
     *
     * @param node        节点信息
     * @param outputEntry 输出变量映射
     * @return 邮箱输出设置器
     */
    public static ExprSetter getSetter(NodeBuilder node, Map<String, Object> outputEntry) {
        // A null var yields a null setter rather than an error.
        String varText = D.s(outputEntry.get("var"));
        ExprSetter setter = null;
        if (varText != null) {
            // Only the text before the first dot names the flow variable. For "mail.subject", the
            // check is on "mail", while the whole path goes to the parser. Because the test is
            // index > 0, text that begins with a dot is looked up whole.
            int index = varText.indexOf('.');
            String var = index > 0 ? varText.substring(0, index) : varText;
            VariableBuilder builder = node.getVariable(var);
            if (builder == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("节点［%1$s］中流程变量：%2$s不存在。", "EmailUtil_12",
                                "isc-iscb-platform-core"), node.getTitle(), varText));
            }
            setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), varText);
        }
        return setter;
    }

    /**
     * 验证变量是否为指定连接类型
     *
     * @param groupId        数据源ID
     * @param title          节点名称
     * @param connectionType 连接类型
     */
    public static void validateConnection(long groupId, String title, Class<?> connectionType) {
        // 获取数据源对象
        DataSource dataSource = DataSource.get(groupId);
        // 获取连接池id
        long dbLink = dataSource.getDbLink();
        // 连接池
        ConnectionWrapper connection = ConnectionManager.getConnection(dbLink);

        // 连接池类型须为指定的连接类型
        if (!connectionType.isInstance(connection)) {
            // The expected type is turned into a protocol label for the message.
            String expectedType = getConnectionType(connectionType);
            String errorMsg = String.format(ResManager.loadKDString(
                    "节点［%1$s］数据源的连接类型不是%2$s类型，请重新选择。",
                    "EmailUtil_14", "isc-iscb-platform-core"), title, expectedType);
            throw new IscBizException(errorMsg);
        }
    }

    /**
     * 根据连接类型获取期望字符串
     *
     * @param connectionType 连接类型
     * @return 期望字符串
     */
    private static String getConnectionType(Class<?> connectionType) {
        // Matching is by simple class name only. An unknown type falls back to its own simple
        // name.
        switch (connectionType.getSimpleName()) {
            case "Pop3Operations":
                return "POP3";
            case "IMapOperations":
                return "IMAP";
            case "SmtpSender":
                return "SMTP";
            default:
                return connectionType.getSimpleName();
        }
    }

    /**
     * 获取邮件发送节点输出设置的变量表达式对象
     *
     * @param node          流程节点
     * @param outputEntries 卡片输出参数
     * @return 变量表达式对象
     */
    public static Map<String, ExprSetter> getOutputSetter(NodeBuilder node,
                                                          Map<String, Object> outputEntries) {
        // outputEntries maps each output key to its variable text. The result keeps those same
        // keys, which setResult later receives.
        HashMap<String, ExprSetter> outputValues = new HashMap<>(outputEntries.size());

        for (Map.Entry<String, Object> entry : outputEntries.entrySet()) {
            String varText = D.s(entry.getValue());
            // A blank mapping is skipped, so its key is absent from the result instead of holding
            // a null setter.
            if (varText == null || varText.trim()
                    .isEmpty()) {
                continue;
            }

            int index = varText.indexOf('.');
            String var = index > 0 ? varText.substring(0, index) : varText;
            VariableBuilder builder = node.getVariable(var);
            if (builder == null) {
                throw new IscBizException(String.format(
                        ResManager.loadKDString("节点［%1$s］中流程变量：%2$s不存在。", "EmailUtil_12",
                                "isc-iscb-platform-core"), node.getTitle(), varText));
            }
            ExprSetter setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), varText);
            outputValues.put(entry.getKey(), setter);
        }
        return outputValues;
    }

    /**
     * @param execution 流程执行
     * @param result    接受的邮件数据
     * @param setter    变量设置器
     * @param key       变量键
     */
    public static void setResult(Execution execution, Map<String, Object> result, ExprSetter setter, String key) {
        // CONTENT stores the whole result map in the variable, not a single field.
        if ("CONTENT".equals(key)) {
            setter.set(execution, result);
            return;
        }
        // A key outside keyToFieldMap is ignored. A null field value leaves the variable
        // unchanged.
        String mappedKey = keyToFieldMap.get(key);
        if (mappedKey != null) {
            Object value = result.get(mappedKey);
            if (value == null) {
                return;
            }
            setter.set(execution, value);
        }
    }
}
