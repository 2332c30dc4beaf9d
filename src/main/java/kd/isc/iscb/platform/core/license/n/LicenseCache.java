/*
 * Caches one TenantInfo per LicenseKey taken from the current RequestContext, built from every
 * database link and MQ server of the current account. getTenant builds lazily. refreshTenant
 * rebuilds and also forces the LicenseTask to re-query license data, refreshTenant2 rebuilds
 * without forcing, and asyncRefreshTenant runs refreshTenant2 through LightTaskManager.
 * createTenant loads the rows, sorts them oldest first, and groups them by account and type. It
 * then queues a write-back of the used license count to platform license group 41. Every entry
 * point reads RequestContext.get(), so a context must be set before calling.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.ProxyUserPermTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

public class LicenseCache {

	/**
	 * Builds only on a cache miss; later calls return the cached tenant until a refresh or clear
	 * replaces it.
	 */
	public static TenantInfo getTenant() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		TenantInfo tenant = tenants.get(key);
		if (tenant == null) {
			tenant = createTenant(false);
			tenants.put(key, tenant);
		}
		return tenant;
	}

	public static TenantInfo refreshTenant() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		// Passing true makes LicenseTask.getTask re-query license data even when a task for this
		// key already exists.
		TenantInfo tenant = createTenant(true);
		tenants.put(key, tenant);
		return tenant;
	}

	public static TenantInfo refreshTenant2() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		// LicenseTask.refreshTenant calls this after it has just refreshed its own data, so
		// forcing again is not needed.
		TenantInfo tenant = createTenant(false);
		tenants.put(key, tenant);
		return tenant;
	}

	public static void asyncRefreshTenant() {
		LightTaskManager.submit(new LightTask() {
			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				refreshTenant2();
			}
		});
	}

	public static void refreshTenantForMQ(String tenant, String account) {
		// The cache key and every load depend on RequestContext, so a context for the given tenant
		// and account is restored before the refresh is queued.
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		RequestContextCreator.restoreForMQ(ctx);
		asyncRefreshTenant();
	}

	public static void clear() {
		// The next getTenant rebuilds from the database. The LicenseTask registry is cleared
		// separately.
		tenants.clear();
	}

	private static TenantInfo createTenant(boolean forceRefresh) {
		// Rows come back oldest first, so each group receives its connections in creation order.
		List<Map<String, Object>> list = loadAllConnections();

		// getTask may create, fill and schedule a new LicenseTask for this context.
		TenantInfo tenant = new TenantInfo(LicenseTask.getTask(forceRefresh));
		for (Map<?, ?> item : list) {
			String accountId = (String) item.get(ACCOUNT_ID);
			String accountName = (String) item.get(ACCOUNT_NAME);

			AccountInfo account = tenant.getOrCreateAccount(accountId, accountName);
			// toMap always stores a Boolean under this key, so the unboxing does not see null.
			boolean isMQ = (boolean) item.get(IS_MQ);
			String type = (String) item.get(TYPE);
			GroupInfo group = account.getOrCreateGroup(type, isMQ);
			long id = (long) item.get("id");
			String number = (String) item.get("number");
			String name = (String) item.get("name");
			Date creatTime = D.t(item.get("createtime"));
			group.addConnection(id, type, number, name, creatTime);
		}
		// Queued after every connection has been added, so the write-back reads the complete used
		// count; this runs on every rebuild.
		asyncWriteBackLicenseCount(tenant);

		return tenant;
	}

	private static List<Map<String, Object>> loadAllConnections() {
		List<Map<String, Object>> list = loadConnections();
		// Ascending creation time. Rows without a time were given now plus one day in toMap, so
		// they sort after the real ones.
		list.sort(new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				long createtime1 = D.l(o1.get("createtime"));
				long createtime2 = D.l(o2.get("createtime"));

				return Long.compare(createtime1, createtime2);
			}
		});

		return list;
	}

	private static List<Map<String, Object>> loadConnections() {
		RequestContext ctx = RequestContext.get();
		// Every row is stamped with the current account, so one tenant build covers only that
		// account's links and servers.
		Account account = AccountUtils.getAccountById(ctx.getAccountId());

		// A null filter loads every row of the entity.
		DynamicObject[] isc_database_links = BusinessDataServiceHelper.load(DB_LINK_ENTITY_NAME, DB_LINK_FIELDS, null);
		DynamicObject[] isc_mq_servers = BusinessDataServiceHelper.load(MQ_SERVER_ENTITY_NAME, MQ_SERVER_FIELDS, null);

		// The loaded arrays are also handed to ProxyUserPermTask, which ScheduleManager is given
		// with a delay of 1.
		ScheduleManager.submit(new ProxyUserPermTask(isc_database_links, isc_mq_servers, ctx.getAccountId()), 1);

		List<Map<String, Object>> list = new ArrayList<>(isc_database_links.length + isc_mq_servers.length);
		for (DynamicObject object : isc_database_links) {
			list.add(toMap(account, object, false));
		}
		for (DynamicObject object : isc_mq_servers) {
			list.add(toMap(account, object, true));
		}
		return list;
	}

	private static Map<String, Object> toMap(Account account, DynamicObject obj, boolean isMQ) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put(ID, D.l(obj.getPkValue()));
		// MQ servers keep their type in "type" and database links in "database_type"; both end up
		// under TYPE.
		item.put(TYPE, obj.getString(isMQ ? TYPE : DATABASE_TYPE));
		item.put(NUMBER, obj.getString(NUMBER));
		item.put(NAME, obj.getString(NAME));
		item.put(ACCOUNT_ID, account.getAccountId());
		item.put(ACCOUNT_NUMBER, account.getAccountNumber());
		item.put(ACCOUNT_NAME, account.getAccountName());
		item.put(IS_MQ, isMQ);
		Object time = obj.get(CREATE_TIME);
		// For example, if now is 10:00, the placeholder is 10:00 the next day (86,400,000 ms
		// later), which is later than any real creation time.
		if (time == null) {
			// 无创建时间时按一天后处理，使其排在最后
			time = new Timestamp(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
		}
		item.put(CREATE_TIME, time);
		return item;
	}

	private static void asyncWriteBackLicenseCount(final TenantInfo tenant) {
		LightTaskManager.submit(new LightTask() {
			private final String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public long getPriority() {
				return -1000000;
			}

			@Override
			public void run() {
				try {
					// Only the used count is sent to the platform; the total is read just for the
					// log line.
					int usedCount = tenant.getUsedLicenseCount();
					int totalCount = tenant.getTotalLicenseCount();
					Map<Long, Integer> groupIdAndCount = new HashMap<Long, Integer>(1);
					groupIdAndCount.put(LICENSE_GROUP_ID, usedCount);
					LicenseServiceHelper.updateLicGroupAssignCount(groupIdAndCount);

					logger.info("反写许可使用数成功: groupId=" + LICENSE_GROUP_ID
							+ ", usedCount=" + usedCount + ", totalCount=" + totalCount);
				} catch (Exception e) {
					// A failed write-back is logged only; the tenant already returned to the
					// caller is unaffected.
					logger.warn("反写许可使用数到平台失败", e);
				}
			}
		});
	}

	private static final String ACCOUNT_NUMBER = "accountNumber";
	private static final String DATABASE_TYPE = "database_type";
	private static final String ACCOUNT_ID = "accountId";
	private static final String ACCOUNT_NAME = "accountName";
	private static final String IS_MQ = "isMQ";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String MQ_SERVER_ENTITY_NAME = "isc_mq_server";
	private static final String MQ_SERVER_FIELDS = "id,createtime,type,number,name,license_sn,license_info";
	private static final String DB_LINK_ENTITY_NAME = "isc_database_link";
	private static final String DB_LINK_FIELDS = "id,createtime,database_type,number,name,ierp_proxy_user,has_assign_perm,license_sn,license_info";
	private static final String CREATE_TIME = "createtime";
	/**
	 * The same group id is written back here and read by LicenseTask.refreshLicenseCount through
	 * getTotalNumber.
	 */
	public static final long LICENSE_GROUP_ID = 41;

	private static final Log logger = LogFactory.getLog(LicenseCache.class);

	private static final Map<LicenseKey, TenantInfo> tenants = new ReadLockFreeMap<LicenseKey, TenantInfo>();
}
