/*
 * Sorts each configured connection into one of four license categories and, for each category,
 * decides whether a connection type is free and how many licenses a group may budget. getCategory
 * sends MQ servers straight to MQ_SERVER. Any other type is resolved through DatabaseType.find to
 * a ConnectionFactory, and the factory's class and package then pick BIZ_WEBAPI, BIZ_DEDICATED or
 * BIZ_OTHER. Each constant supplies its own isFree, maxLicenseBudgetCount and isMQ. For BIZ_WEBAPI
 * and BIZ_OTHER the budget depends on whether the group's tenant is on the new license.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.connector.webapi.SupportWebhookWebApiFactory;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.misc.StringUtil;

public enum GroupCategory {
	/**
	 * 业务系统，使用WebApi连接器（WebApiConnectionFactory或SupportWebhookWebApiFactory）
	 */
	BIZ_WEBAPI {
		private final Log logger = LogFactory.getLog(EventLogCleaner.class);

		@Override
		public boolean isFree(String connectionType) {
			// SCM-prefixed types try the fixed list first, so the remote check runs only for SCM
			// types not on that list; other types never reach the service. A null type throws
			// here.
			if (connectionType.startsWith("SCM-")) {
				return iscFreeLicense(connectionType) || checkMalEcLicense(connectionType);
			}
			return iscFreeLicense(connectionType);
		}

		// Exact, case-sensitive match against a fixed set of type names; an unlisted spelling
		// counts as not free.
		private boolean iscFreeLicense(String connectionType) {
			return "CloudHub".equals(connectionType) ||
					"SCM-JD".equals(connectionType) || "SCM-SN".equals(connectionType) ||
					"SCM-XY".equals(connectionType) || "SCM-CG".equals(connectionType) ||
					"SCM-DL".equals(connectionType) || "TMS_KD100".equals(connectionType) ||
					"TAXC-ZWY".equals(connectionType) || "TAXC-GZTAX".equals(connectionType) ||
					"SCM-JDPRO".equals(connectionType) || "SCM-XFS".equals(connectionType) ||
					"CloudHub(Kem)".equals(connectionType);
		}

		private boolean checkMalEcLicense(String connectionType) {
			try {
				// The result is cast to Boolean and unboxed, so a null reply fails inside the try
				// and ends as false, like any other failure.
				return (Boolean) DispatchServiceHelper.invokeBizService("scm", "mal", "MalLicenseCheckService",
						"checkMalEcLicense", new Object[]{connectionType});
			} catch (Exception e) {
				// A failed remote call is only logged and is treated as not free, so the
				// connection then needs a license.
				logger.warn(
						"isc_get_malEcLicense_failed，连接类型【" + connectionType + "】，调用SCM获取许可微服务失败, 原因："
								+ StringUtil.getCascadeMessage(e),
						e);
			}
			return false;
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			// New-license tenants may budget without limit; otherwise a group of this category
			// budgets at most one license.
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			} else {
				return 1;
			}
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},

	/**
	 * 专用业务系统，连接器工厂位于平台连接器包内
	 */
	BIZ_DEDICATED {
		@Override
		public boolean isFree(String connectionType) {
			// Only these built-in types are free for platform-packaged factories; any other
			// dedicated type still counts.
			return "self".equals(connectionType) || "DummyConnector".equals(connectionType)
					|| "isc_hub".equals(connectionType) || "KDB".equals(connectionType)
					|| "CurrentDB".equals(connectionType);
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},

	/**
	 * 配置的连接器不属于上面的分类
	 */
	BIZ_OTHER {
		@Override
		public boolean isFree(String connectionType) {
			// A connection whose factory is unknown or outside the platform is never free.
			return false;
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			} else {
				return 1;
			}
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},

	/**
	 * MQ服务器配置
	 */
	MQ_SERVER {
		@Override
		public boolean isFree(String connectionType) {
			return "InternalRabbit".equals(connectionType);
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return true;
		}
	};

	/**
	 * 是否为MQ服务器分类
	 */
	public abstract boolean isMQ();

	/**
	 * 
	 * 连接器类型，是否允许免费用于生成无许可分组
	 * 
	 * @param connectionType 连接器类型
	 */
	public abstract boolean isFree(String connectionType);

	/**
	 * 
	 * 预算使用的许可数量。
	 * 
	 * @param group 分组
	 */
	public abstract int maxLicenseBudgetCount(GroupInfo group);

	public static GroupCategory getCategory(String connectionType, boolean isMQ, String account) {
		if (isMQ) {
			return MQ_SERVER;
		} else {
			return getBizSystemCategory(connectionType, account);
		}
	}

	private static GroupCategory getBizSystemCategory(String connectionType, String account) {
		// A type with no registered factory for this account falls to BIZ_OTHER.
		ConnectionFactory factory = DatabaseType.find(connectionType, account);
		if (factory == null) {
			return BIZ_OTHER;
		}
		String factoryPackage = factory.getClass().getPackage().getName();
		// The two web API factories are matched by exact class, so a subclass of either goes to
		// the package test below instead.
		if (factory.getClass() != WebApiConnectionFactory.class
				&& factory.getClass() != SupportWebhookWebApiFactory.class) {
			// A string prefix test on package names: a factory in ConnectionFactory's package or a
			// subpackage of it is dedicated, and any other package is BIZ_OTHER.
			if (factoryPackage.startsWith(ConnectionFactory.class.getPackage().getName())) {
				return BIZ_DEDICATED;
			} else {
				return BIZ_OTHER;
			}
		} else {
			return BIZ_WEBAPI;
		}
	}
}
