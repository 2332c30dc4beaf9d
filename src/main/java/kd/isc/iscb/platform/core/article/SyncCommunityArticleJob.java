/*
 * Mirrors community articles and their category trees into the isc_article_category and
 * isc_community_article entities as a Job. run first marks every row in both tables invalid, then
 * pages through the community query endpoint saving categories and articles with isvalid set back
 * to true. Last, it deletes rows still marked invalid, so anything not returned in this run is
 * removed. The counters total, success and failed change per page and are read by
 * getRealtimeProgress and getJobSummary. The categoryinfo map lives across all pages of one sync,
 * so each category id is built once per run and passes its dotted long number to its children.
 */
package kd.isc.iscb.platform.core.article;

import com.alibaba.fastjson.JSON;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class SyncCommunityArticleJob implements Job {

    private static final Log LOGGER = LogFactory.getLog(SyncCommunityArticleJob.class);

    /**
     * One shared factory instance, returned by getFactory for every job.
     */
    public static final SyncCommunityArticleJobFactory SYNC_FACTORY = new SyncCommunityArticleJobFactory();

    private String title;
    private String param;

    // 实体标识
    private static final String ISC_ARTICLE_CATEGORY = "isc_article_category";
    // 实体标识
    private static final String ISC_COMMUNITY_ARTICLE = "isc_community_article";

    public SyncCommunityArticleJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    /**
     * Replaced with each page's totalElements. success and failed grow by whole page batches in
     * parseContent.
     */
    private volatile int total = 0;
    // 成功
    private final AtomicInteger success = new AtomicInteger(0);
    // 失败
    private final AtomicInteger failed = new AtomicInteger(0);

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return SYNC_FACTORY;
    }

    @Override
    public long getOwnerId() {
        // Hashes a constant string, so every instance reports the same owner id.
        return Math.abs(Hash.mur64("SyncCommunityArticleJob".getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public synchronized Progress getRealtimeProgress() {
        MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge(
                "同步中，总计：%1$s，成功：%2$s， 失败：%3$s", "SyncCommunityArticleJob_12", "isc-iscb-platform-core"
        );
        String s = String.format(multiLangEnumBridge.loadKDString(), total, success.get(), failed.get());
        // The done count is success plus failed, so a failed page still advances progress by its
        // full item count.
        return new Progress(total, success.get() + failed.get(), s);
    }

    @Override
    public String getJobSummary() {
        StringBuilder builder = new StringBuilder();
        // The total shown here is the number of items processed (success plus failed), not the
        // server's totalElements.
        builder.append(String.format(ResManager.loadKDString("同步完成，总数：%1$s；成功：%2$s", "SyncCommunityArticleJob_3", "isc-iscb-platform-core"), success.get() + failed.get(), success));
        if (failed.get() > 0) {
            builder.append(String.format(ResManager.loadKDString("；失败：%s", "SyncCommunityArticleJob_5", "isc-iscb-platform-core"), failed));
        }
        return builder.toString();
    }

    @Override
    public void run() {
        try {
            // Order matters: marking invalid comes first, syncing then flags re-seen rows valid,
            // and deletion removes the rest. If syncData throws or is cancelled, deleteInvalidData
            // is skipped and rows stay marked invalid but are not deleted.
            setInvalidBeforeSyn();
            // 同步数据
            syncData();
            // 删除无效数据
            deleteInvalidData();
        } catch (TaskCancelException e) {
            // Cancellation is rethrown unchanged. Any other exception is wrapped with its cascaded
            // message.
            throw e;
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("同步社区集成云帖子失败，原因：%s", "SyncCommunityArticleJob_13", "isc-iscb-platform-core"), StringUtil.getCascadeMessage(e)), e);
        }
    }

    private void setInvalidBeforeSyn() {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // No WHERE clause, so every category and article row is marked before the sync.
            String sql = "UPDATE t_isc_article_category SET fisvalid = '0'";
            DbUtil.executeUpdate(cn, sql);
            sql = "UPDATE t_isc_community_article SET fisvalid = '0'";
            DbUtil.executeUpdate(cn, sql);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void deleteInvalidData() {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // 删除无效的分类信息
            String sql = "delete from t_isc_article_category where fisvalid = '0'";
            DbUtil.executeUpdate(cn, sql);
            // 删除无效的帖子信息
            sql = "delete from t_isc_community_article where fisvalid = '0'";
            DbUtil.executeUpdate(cn, sql);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void syncData() {
        Map<Long, String> categoryinfo = new HashMap<>();
        // Pages are 1-based, and the loop ends only when a response reports last as true. A null
        // response aborts the whole sync, so deleteInvalidData does not run.
        int page = 0;
        boolean last = false;
        // 遍历所有
        while (!last) {
            // Checked before each request, so a cancel stops the loop between pages.
            SignalManager.checkCancelSignal();
            page++;
            Map<String, Object> result = queryArticlesFromCommunity(page);

            if (result != null) {
                // total is overwritten by each page's totalElements.
                last = D.x(result.get("last"));
                total = D.i(result.get("totalElements"));
                Object content = result.get("content");
                if (content instanceof List) {
                    List<Map<String, Object>> contents = (List<Map<String, Object>>) content;
                    // 遍历分页里面的每页数据，分别进行存储
                    parseContent(categoryinfo, contents);
                } else {
                    // Content that is not a list aborts the whole sync, not just this page.
                    throw new IscBizException(
                            String.format(ResManager.loadKDString("调用社区接口查询的content数据不是list结构：%s", "SyncCommunityArticleJob_14", "isc-iscb-platform-core"), content)
                    );
                }
            } else {
                throw new IscBizException(
                        String.format(ResManager.loadKDString("调用社区接口查询第%s页数据返回为空", "SyncCommunityArticleJob_18", "isc-iscb-platform-core"), page)
                );
            }
        }
    }

    /**
     * Saves one page as a batch: all its categories, then all its articles. Any exception while
     * parsing or saving counts every item of the page as failed, is logged and not rethrown, so
     * syncData goes on to the next page. With no exception, each item added exactly one article,
     * so success grows by the page size.
     */
    private void parseContent(Map<Long, String> categoryinfo, List<Map<String, Object>> contents) {
        // 遍历列表，分别进行存储
        int size = contents.size();
        List<DynamicObject> articles = new ArrayList<>(size);
        List<DynamicObject> categories = new ArrayList<>();
        try {

            for (Map<String, Object> content : contents) {
                SignalManager.checkCancelSignal();
                // 解析分类
                handleCategory(content, categories, categoryinfo);
                // 解析帖子 DynamicObject
                handleArticle(content, articles);
            }
            // 保存分类信息
            SaveServiceHelper.save(categories.toArray(new DynamicObject[0]));
            // 保存帖子信息
            SaveServiceHelper.save(articles.toArray(new DynamicObject[0]));
            // 成功
            success.addAndGet(articles.size());
        } catch (Exception e) {
            // 失败
            failed.addAndGet(size);
            LOGGER.error("同步社区集成云帖子失败，原因", e);
        }
    }


    /**
     * Each entry in classifies is a wrapper whose "child" map is the actual category. Top-level
     * categories start with parent 0 and an empty prefix.
     */
    private void handleCategory(Map<String, Object> content, List<DynamicObject> categories, Map<Long, String> categoryinfo) {
        // 提取分类info
        List<Map<String, Object>> classInfo = (List<Map<String, Object>>) content.get("classifies");
        for (Map<String, Object> info : classInfo) {
            parseChild(info, categories, categoryinfo, 0L, "");
        }
    }

    /**
     * Descends through nested "child" maps until one is not a Map. Example: {child:{id:5,
     * child:{id:9}}} creates 5 under parent 0 with longnumber mur24(5), then 9 under 5 with
     * mur24(5)+"."+mur24(9). An id already in categoryinfo is not rebuilt; its stored long number
     * is reused as the prefix for its children.
     */
    private void parseChild(Map<String, Object> info, List<DynamicObject> categories, Map<Long, String> categoryinfo, long parentId, String prefix) {
        Object child = info.get("child");
        if (child instanceof Map) {
            Map<String, Object> childMap = (Map<String, Object>) child;
            long id = D.l(childMap.get("id"));
            String cate_prefix = categoryinfo.get(id);
            // 分类已处理过
            if (cate_prefix != null) {
                parseChild(childMap, categories, categoryinfo, id, cate_prefix);
            } else {
                // 创建分类
                prefix = createCategory(categories, parentId, childMap, id, prefix);
                categoryinfo.put(id, prefix);
                // 继续取下级
                parseChild(childMap, categories, categoryinfo, id, prefix);
            }
        }
    }

    /**
     * Loads the existing record for this id or creates a new one with the same id, then overwrites
     * every field. isvalid true undoes the mark from setInvalidBeforeSyn. createtime is reset on
     * each sync.
     */
    private String createCategory(List<DynamicObject> categories, long parentId, Map<String, Object> childMap, long id, String prefix) {
        // 先查询该数据是否存在
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        DynamicObject category;
        if (QueryServiceHelper.exists(ISC_ARTICLE_CATEGORY, new QFilter[]{qFilter})) {
            category = BusinessDataServiceHelper.loadSingle(id, ISC_ARTICLE_CATEGORY);
        } else {
            category = BusinessDataServiceHelper.newDynamicObject(ISC_ARTICLE_CATEGORY);
            category.set("id", id);
        }

        String number = Hash.mur24(id);

        category.set("number", number);
        category.set("name", D.s(childMap.get("name")));
        category.set("parent", parentId);
        category.set("enable", 1);
        category.set("status", "C");
        category.set("isvalid", true);
        category.set("createtime", D.t(System.currentTimeMillis()));
        String longnumber;
        // At the top level the passed prefix is ignored and the long number is just this node's
        // hashed number.
        if (parentId == 0L) {
            longnumber = number;
            category.set("longnumber", longnumber);
        } else {
            longnumber = prefix + "." + number;
            category.set("longnumber", longnumber);
        }

        categories.add(category);

        return longnumber;
    }

    private void handleArticle(Map<String, Object> content, List<DynamicObject> articles) {
        // 社区接口中 id -> Article-111
        String xId = D.s(content.get("entity-type")) + '-' + D.s(content.get("id"));
        String[] parts = xId.split("-");
        if (parts.length == 2) {
            long id = D.l(content.get("id"));
            String articleType = parts[0];
            String articleTitle = getTitle(content, articleType);
            String url = getUrl(articleType, parts[1], id);
            // 创建帖子
            createArticle(content, articles, id, articleType, articleTitle, url);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("解析xId元素数据结构异常，数据是：%s", "SyncCommunityArticleJob_17", "isc-iscb-platform-core"), xId));
        }

    }

    private String getTitle(Map<String, Object> content, String articleType) {
        String articleTitle;
        // An answer has no title of its own, so the title comes from its nested question map.
        if ("Answer".equals(articleType)) {
            articleTitle = D.s(((Map<String, Object>) content.get("question")).get("title"));
        } else {
            articleTitle = D.s(content.get("title"));
        }
        return articleTitle;
    }

    /**
     * Appends a type-specific path to the base value from UrlUtil. Only Knowledge, LearningCourse
     * and Answer are accepted; any other type throws, which fails the whole page in parseContent.
     */
    private String getUrl(String articleType, String key, long id) {
        String url = UrlUtil.getValues("SyncCommunityArticleJob_1");
        if ("Knowledge".equals(articleType)) {
            url += "knowledge/" + key;
        } else if ("LearningCourse".equals(articleType)) {
            url += "school/detail/" + key;
        } else if ("Answer".equals(articleType)) {
            url += "questions/" + key + "/answers/" + id;
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("同步社区集成云帖子,未知帖子类型:%s", "SyncCommunityArticleJob_15", "isc-iscb-platform-core"), articleType));
        }
        return url;
    }

    /**
     * Reuses the stored article with this id or creates one, then overwrites its fields. number
     * and name are cut to 150 characters, and isvalid true keeps the row from being deleted by
     * deleteInvalidData.
     */
    private void createArticle(Map<String, Object> content, List<DynamicObject> articles, long id, String articleType, String articleTitle, String url) {
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        DynamicObject article;
        if (QueryServiceHelper.exists(ISC_COMMUNITY_ARTICLE, new QFilter[]{qFilter})) {
            article = BusinessDataServiceHelper.loadSingle(id, ISC_COMMUNITY_ARTICLE);
        } else {
            article = BusinessDataServiceHelper.newDynamicObject(ISC_COMMUNITY_ARTICLE);
            article.set("id", id);
        }

        // entityType+"-"+id
        article.set("number", StringUtil.trim(articleType + "-" + id, 150));

        article.set("name", StringUtil.trim(articleTitle, 150));

        article.set("article_updatetime", D.t(content.get("updatedAt")));

        //频道信息，
        url += "?channel_level=金蝶AI星瀚|金蝶AI星瀚|集成服务云|集成管理|社区帖子|社区帖子列表";
        article.set("url", url);

        article.set("group", getGroupId(content));

        article.set("enable", 1);
        article.set("status", "C");
        article.set("isvalid", true);

        article.set("sync_time", D.t(System.currentTimeMillis()));

        articles.add(article);
    }

    private long getGroupId(Map<String, Object> content) {
        // 分类ids ,如果没有分类，则取8018的id，如果只有一级，则取一级的id,如果有多个分类，则取最下级
        List<Long> groupIds = new ArrayList<>();
        // Collects ids depth-first across every classification chain, skipping duplicates; unlike
        // handleCategory, this also includes each top-level entry's own id. Example: [{id:1,
        // child:{id:2}}, {id:3}] gives [1,2,3], so the group is 3. No classifies, or a non-list
        // value, falls back to 8018.
        Object classifies = content.get("classifies");
        if (classifies instanceof List) {
            List<Map<String, Object>> childs = (List<Map<String, Object>>) classifies;
            for (Map<String, Object> groupInfo : childs) {
                parseGroupId(groupInfo, groupIds);
            }
        }

        if (groupIds.isEmpty()) {
            // 默认返回8018
            return 8018L;
        } else {
            return groupIds.get(groupIds.size() - 1);
        }
    }

    /**
     * Stops at the first level whose "child" is not a Map.
     */
    private void parseGroupId(Object groupInfo, List<Long> groupIds) {
        if (groupInfo instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) groupInfo;
            long id = D.l(map.get("id"));
            if (!groupIds.contains(id)) {
                groupIds.add(id);
            }
            parseGroupId(map.get("child"), groupIds);
        }
    }

    /**
     * Requests one page of 50 items with classifyId 8018 and classifyType domain, and parses the
     * response text as JSON into a Map. A null result makes syncData throw for that page.
     */
    private Map<String, Object> queryArticlesFromCommunity(int page) {
        // 调用接口加载数据
        String url = UrlUtil.getValues("SyncCommunityArticleJob_2") + "page=" + page + "&pageSize=50&classifyId=8018&classifyType=domain";
        Reader reader = NetUtil.httpGet(url, "UTF-8");
        return JSON.parseObject(NetUtil.readText(reader), Map.class);
    }

}
