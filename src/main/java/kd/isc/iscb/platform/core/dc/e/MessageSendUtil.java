/*
 * Resolves message recipients and limits message text. matcher parses id lists written as text by
 * taking each digit run enclosed in parentheses. Person ids are used directly, and position ids
 * are expanded to ids through t_SEC_UserPosition. getAllPerson merges both, then
 * getDesiredRecipients keeps only ids enabled in t_sec_user and not forbidden in t_sec_user_u.
 * Callers can then cap the set with checkRecipientsLength and shorten content with getTrimContent.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageSendUtil {

    /**
     * The lookbehind and lookahead keep the parentheses out of the match, so "Ann(1001),Bob(1002)"
     * yields 1001 and 1002. Text such as "(12a)" gives no match, because only digits may sit
     * between the brackets.
     */
    private static final Pattern ID_REGEX = Pattern.compile("(?<=\\()[0-9]*?(?=\\))");

    /**
     * Fallback limit used when the content_max_limit parameter does not yield a positive value.
     */
    private static final int DEFAULT_CONTENT_SIZE = 1200;


    /**
     * 获取期望可用的人员
     * @param originalIds
     * @return
     */
    public static Set<Long> getDesiredRecipients(List<Long> originalIds) {
        Set<Long> ids = new HashSet<Long>();
        // Null or empty input returns an empty set without opening a connection, and so never
        // builds an IN clause with no placeholders.
        if (originalIds == null || originalIds.isEmpty()) {
            return ids;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.fid FROM " + "t_sec_user" + " M");
        sql.append(" left join " + "t_sec_user_u" + " U");
        sql.append(" on M.fid = U.fid");
        sql.append(" where M.fenable = '1' and U.fisforbidden = '0' and M.fid in (");
        int size = originalIds.size();
        List<Object> values = new ArrayList<Object>(size);
        List<Integer> types = new ArrayList<Integer>(size);
        // One BIGINT placeholder per id keeps the ids as bound parameters; for three ids the
        // clause ends in "in (?,?,?)".
        for (int i = 0; i < size; i++) {
            sql.append('?');
            if (i < size - 1) {
                sql.append(',');
            }
            values.add(originalIds.get(i));
            types.add(Types.BIGINT);
        }
        sql.append(')');

        Connection cn = TX.__getConnection("SYS", true);
        try {
            List<DataRow> dataRows = DbUtil.executeList(cn, sql.toString(), values, types);
            // Collecting into a HashSet drops duplicate ids, so an id reached both directly and
            // through a position is kept once.
            for (DataRow dataRow : dataRows) {
                ids.add(D.l(dataRow.get("fid")));
            }
        } finally {
            // Closing in finally keeps a failed query from leaving the connection open.
            DbUtil.close(cn, false);
        }
        return ids;
    }


    /**
     * 获取所有人员
     * @param person
     * @param position
     * @return
     */
    public static Set<Long> getAllPerson(String person, String position) {
        // Either argument may be null and is then skipped; ids from both sources go through the
        // single enabled-user query.
        List<Long> originalIds = new ArrayList<Long>();
        if (person != null) {
            originalIds.addAll(getPerson(person));
        }
        if (position != null) {
            originalIds.addAll(getPersonByPosition(position));
        }
        return getDesiredRecipients(originalIds);
    }



    /**
     * 获取人员
     * @param idListStr
     * @return
     */
    public static List<Long> getPerson(String idListStr) {
        return matcher(idListStr);
    }


    /**
     * 依据岗位获取人员
     * @param position
     * @return
     */
    public static List<Long> getPersonByPosition(String position) {
        List<Long> positionIds = matcher(position);
        return innerGetPersonByPosition(positionIds);
    }

    public static List<Long> innerGetPersonByPosition(List<Long> positionIds) {
        List<Long> ids = new ArrayList<Long>();
        // With no position ids no query runs and an empty list is returned. The nested select
        // keeps only positions with FENABLE = '1', and the returned ids are not deduplicated here.
        if (!positionIds.isEmpty()) {
            StringBuilder sql = new StringBuilder();
            sql.append("select fid from t_SEC_UserPosition where fpositionid in (");
            sql.append("SELECT FID FROM " + "t_sec_position" + " WHERE FENABLE = '1' AND FID IN (");
            int size = positionIds.size();
            List<Object> values = new ArrayList<Object>(size);
            List<Integer> types = new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                sql.append('?');
                if (i < size - 1) {
                    sql.append(',');
                }
                values.add(positionIds.get(i));
                types.add(Types.BIGINT);
            }
            sql.append("))");

            Connection cn = TX.__getConnection("SYS", true);
            try {
                List<DataRow> dataRows = DbUtil.executeList(cn, sql.toString(), values, types);
                for (DataRow dataRow : dataRows) {
                    ids.add(D.l(dataRow.get("fid")));
                }
            } finally {
                DbUtil.close(cn, false);
            }
        }
        return ids;
    }


    public static void checkRecipientsLength(Set<Long> recipients) {
        if (!recipients.isEmpty()) {
            // Exactly 50 recipients is allowed; 51 or more throws.
            if (recipients.size() > 50) {
                throw new IscBizException(ResManager.loadKDString("消息接收人总个数不允许超过：50", "MessageSendUtil_1", "isc-iscb-platform-core"));
            }
        }
    }


    public static List<Long> matcher(String idListStr) {
        Matcher idMatcher = ID_REGEX.matcher(idListStr);
        List<Long> originalIds = new ArrayList<Long>();
        // Each find resumes after the previous match, so every enclosed digit run is collected in
        // order of appearance.
        while (idMatcher.find()) {
            originalIds.add(Long.parseLong(idMatcher.group()));
        }
        return originalIds;
    }

    /**
     * 消息内容长度限制
     *
     * @param originalMsgContent
     * @return
     */
    public static String getTrimContent(String originalMsgContent) {
        return StringUtil.trim(originalMsgContent, getContentMaxLimit());
    }

    /**
     * 获取系统参数配置的消息内容最大长度
     *
     * @return
     */
    private static int getContentMaxLimit() {
        int contentMaxLimit =
                D.i(AppParameterServiceHelper.getAppParam("content_max_limit"));
        // A configured value of 500 is used as is; 0 or a negative value falls back to 1200.
        return contentMaxLimit > 0 ? contentMaxLimit : DEFAULT_CONTENT_SIZE;
    }

}
