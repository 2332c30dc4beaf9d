/*
 * Turns business records into proxy records of the "isc_es_log_item" entity, stores them, and can
 * rebuild a record from a stored proxy. The setters configure a handler with the entity number,
 * sort-time field, keyword fields and an optional state field. Conversion copies the id and time,
 * builds a keyword string, stores the entity type name and a JSON copy of the whole record, and
 * fills in the state text. The migrate methods load records by id and flush them in size-limited
 * batches; the log-database path splits each batch into inserts and updates. revertToLogObj
 * reverses the conversion from the stored JSON.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.impl.LogORMDBImpl;
import kd.bos.logorm.impl.LogORMStandardImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class LogHandler {

	/**
	 * Name of the proxy log entity; the constants below are its field names.
	 */
	public static final String ISC_LOG_PROXY = "isc_es_log_item";
	public static final String TIME = "opdate";
	public static final String KEYWORDS = "keywords";
	public static final String BILLID = "billid";
	public static final String BILLTYPE = "billtype";
	public static final String ID = "id";
	public static final String BILLDATA_TAG = "billdata_tag";
	public static final String BILLSTATE = "billstate";
	public static final String REVERTSTATE = "revertstate";

	/**
	 * 元数据标识
	 */
	private String metaNumber;

	/**
	 * 数据库实体表名
	 */
	private String tableName;

	/**
	 * 排序（时间）字段名
	 */
	private String sortTimeField;

	/**
	 * 关键字段列表，用于生成关键字段
	 */
	private List<String> keyWordFields;

	/**
	 * 是否为基础资料
	 */
	private boolean isBaseData;

	/**
	 * 依赖的元数据
	 */
	private List<String> dependMetas;

	/**
	 * Source field whose combo option text goes into billstate; when null, billstate is left
	 * unset.
	 */
	private String stateField;

	/**获取关键字段列表 */
	public List<String> getKeyWordFields() {
		return keyWordFields;
	}

	/**设置关键字段列表，用于生成关键字符串 */
	public void setKeyWordFields(List<String> keyWordFields) {
		this.keyWordFields = keyWordFields;
	}

	/**设置元数据标识 */
	public void setMetaNumber(String metaNumber) {
		this.metaNumber = metaNumber;
	}

	/**设置数据库实体表名 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**设置排序字段 */
	public void setSortTimeField(String sortTimeField) {
		this.sortTimeField = sortTimeField;
	}

	/**获取元数据标识 */
	public String getMetaNumber() {
		return metaNumber;
	}

	/**获取表名字符串 */
	public String getTableName() {
		return tableName;
	}

	/**获取排序字段 */
	public String getSortTimeField() {
		return sortTimeField;
	}

	/** 获取是否是基础资料 */
	public boolean isBaseData() {
		return isBaseData;
	}

	/**设置是否是基础资料 */
	public void setBaseData(boolean baseData) {
		isBaseData = baseData;
	}

	/**获取依赖元数据 */
	public List<String> getDependMetas() {
		return dependMetas;
	}

	/**设置依赖元数据 */
	public void setDependMetas(List<String> dependMetas) {
		this.dependMetas = dependMetas;
	}

	/**获取单据状态字段 */
	public String getStateField() {
		return stateField;
	}

	/**设置单据状态字段 */
	public void setStateField(String stateField) {
		this.stateField = stateField;
	}

	/**
	 * 把数据转变为日志对象
	 * 由于有一些字段不是文本类型，所以```generateKeyWords()```方法整合了处理其他类型字段的实现
	 */
	public DynamicObject convertToLogRecord(DynamicObject log) {
		DynamicObject logProxy = BusinessDataServiceHelper.newDynamicObject(ISC_LOG_PROXY);
		// The proxy id equals the source id, and billid repeats it, so converting the same record
		// twice yields the same proxy id.
		logProxy.set(ID, log.get(ID));
		// The sort-time field must be set and must name a field of the source entity; its value
		// becomes opdate.
		logProxy.set(TIME, log.get(getSortTimeField()));

		logProxy.set(KEYWORDS, generateKeyWords(log));
		logProxy.set(BILLID, log.get(ID));
		logProxy.set(BILLTYPE, log.getDataEntityType().getName());
		// revertToLogObj needs this JSON copy together with billtype to rebuild the record.
		logProxy.set(BILLDATA_TAG, EsDynamicLogObjectUtil.objectToJson(log));
		logProxy.set(REVERTSTATE, "F");
		setStateField(log, logProxy);
		return logProxy;
	}

	/**
	 * Same as convertToLogRecord except the keyword string, already capped at 256 characters, is
	 * passed through StringUtil.trim with a limit of 200; the log-database migration uses this
	 * variant.
	 */
	public DynamicObject convertToLogRecord2(DynamicObject log) {
		DynamicObject logProxy = BusinessDataServiceHelper.newDynamicObject(ISC_LOG_PROXY);
		logProxy.set(ID, log.get(ID));
		logProxy.set(TIME, log.get(getSortTimeField()));

		logProxy.set(KEYWORDS, StringUtil.trim(generateKeyWords(log), 200));
		logProxy.set(BILLID, log.get(ID));
		logProxy.set(BILLTYPE, log.getDataEntityType().getName());
		logProxy.set(BILLDATA_TAG, EsDynamicLogObjectUtil.objectToJson(log));
		logProxy.set(REVERTSTATE, "F");
		setStateField(log, logProxy);
		return logProxy;
	}

	/**
	 * Writes billstate only when a state field is configured and its property is a ComboProp; the
	 * stored value is the option title returned by getItemByName, not the raw option value.
	 */
	private void setStateField(DynamicObject log, DynamicObject logProxy) {
		if (getStateField() != null) {
			// 下拉字段取对应选项的文本作为单据状态
			IDataEntityProperty stateProp = log.getDataEntityType().getProperties().get(getStateField());
			if (stateProp instanceof ComboProp) {
				String comboTitle = ((ComboProp) stateProp).getItemByName(log.getString(getStateField()));
				logProxy.set(BILLSTATE, comboTitle);
			}
		}
	}

	/**
	 * 根据 es id 还原日志对象
	 *
	 * @param id es id
	 * */
	public DynamicObject revertToLogObj(long id) {
		QFilter qFilter = new QFilter(ID, "=", id);
		DynamicObjectCollection logRecords = LogORM.create().query(ISC_LOG_PROXY, ID + "," + BILLTYPE + "," + REVERTSTATE + "," + BILLDATA_TAG, new QFilter[] {qFilter}, 1, 0);
		// Any result count other than exactly one, including no match, ends in an IscBizException
		// that reports the id.
		if (logRecords.size() == 1) {
			DynamicObject logRecord = logRecords.get(0);
			String logDataTag = logRecord.getString(BILLDATA_TAG);
			String entity = logRecord.getString(BILLTYPE);
			DynamicObject object = EsDynamicLogObjectUtil.jsonToObject(entity, logDataTag);
			// When dependency recording is on, postHandle marks the restored record's name or
			// number so it can be told apart from live data.
			if (RecordDependencySwith.needRecord()) {
				return postHandle(object);
			}
			return object;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("es中已找不到id为[%s]的日志记录", "LogHandler_3", "isc-iscb-platform-core", new Object[0]), id));
	}

	/**
	 * Only one field is marked: name if the entity has it, otherwise number, which gets the "【ES】"
	 * prefix; with neither property the object is returned unchanged.
	 */
	private DynamicObject postHandle(DynamicObject obj) {
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
		if (properties.containsKey("name")) {
			obj.set("name", String.format(ResManager.loadKDString("【ES还原】%s", "LogHandler_4", "isc-iscb-platform-core", new Object[0]), obj.getString("name")));
		} else if (properties.containsKey("number")) {
			obj.set("number", "【ES】" + obj.getString("number"));
		}
		return obj;
	}

	/**
	 * 保存单条日志记录到ES
	 */
	public void save(DynamicObject log) {
		// The save call takes a list, so the single converted record is wrapped in a one-element
		// list.
		List<DynamicObject> list = new ArrayList<>(1);
		list.add(convertToLogRecord(log));
		((LogORMStandardImpl) LogORM.create()).save(list);
	}

	/**
	 * 分批迁移到ES
	 *
	 * @param ids 单据ids
	 */
	public void migrateDynamicObjToEs(List<Object> ids) {
		Object[] pks = ids.toArray(new Object[0]);
		// metaNumber must be set before migration, because the ids are loaded as records of that
		// entity.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaNumber); // 获取主体实体
		DynamicObject[] logs = BusinessDataServiceHelper.load(pks, dataEntityType);

		List<DynamicObject> list = new ArrayList<>(logs.length);
		long dataSize = 0;

		for (DynamicObject log : logs) {
			DynamicObject record = convertToLogRecord(log);
			// Batch size counts characters of the JSON copy. With a limit of 1000 and records of
			// 400, 400 and 300, the third brings the total to 1100 ≥ 1000, so all three are saved
			// together. A batch can therefore exceed the limit by up to one record.
			int length = record.getString(BILLDATA_TAG).length();
			dataSize = dataSize + length;
			list.add(record);
			if (dataSize >= EsLogUtil.getMaxEsBatchSize()) {
				((LogORMStandardImpl) LogORM.create()).save(list);
				// A fresh list replaces the flushed one rather than clearing it, so the list
				// already passed to save is not changed afterwards.
				list = new ArrayList<>(logs.length);
				dataSize = 0;
			}
		}
		// 保存剩余的记录
		if (list.size() > 0) {
			((LogORMStandardImpl) LogORM.create()).save(list);
		}
	}

	/**
	 * 迁移到日志库
	 *
	 * @param ids 单据ids
	 */
	public void migrateDynamicObjToLogDb(List<Object> ids) {
		Object[] pks = ids.toArray(new Object[0]);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaNumber); // 获取主体实体
		DynamicObject[] logs = BusinessDataServiceHelper.load(pks, dataEntityType);

		List<DynamicObject> list = new ArrayList<>(logs.length);
		long dataSize = 0;
		// One log-database accessor is reused for every batch of this migration.
		LogORMDBImpl logOrmDB = new LogORMDBImpl();

		for (DynamicObject log : logs) {
			DynamicObject record = convertToLogRecord2(log);
			int length = record.getString(BILLDATA_TAG).length();
			dataSize = dataSize + length;
			list.add(record);
			if (dataSize >= EsLogUtil.getMaxEsBatchSize()) {
				saveToLogDb(logOrmDB, list);
				list = new ArrayList<>(logs.length);
				dataSize = 0;
			}
		}
		// 保存剩余的记录
		if (list.size() > 0) {
			saveToLogDb(logOrmDB, list);
		}
	}

	/**
	 * Each batch is split first so that ids already in the log database are updated instead of
	 * inserted again.
	 */
	private void saveToLogDb(LogORMDBImpl logOrmDB, List<DynamicObject> list) {
		List<DynamicObject> insertList = new ArrayList<>();
		List<DynamicObject> updateList = new ArrayList<>();
		classify(logOrmDB, list, insertList, updateList);
		logOrmDB.insert(insertList);
		logOrmDB.update(updateList);
	}

	/**
	 * Queries which batch ids already exist as proxy records. Found ids go to updateList and the
	 * rest to insertList. Both sides compare the string form of the id.
	 */
	private void classify(LogORMDBImpl logOrmDB, List<DynamicObject> list, List<DynamicObject> insertList, List<DynamicObject> updateList) {
		List<Long> ids = new ArrayList<>(list.size());
		for (DynamicObject object : list) {
			ids.add(object.getLong("id"));
		}
		DynamicObjectCollection collection = logOrmDB.query(ISC_LOG_PROXY, "id", new QFilter[] {new QFilter("id", "in", ids)}, 0, list.size());
		List<String> updateIds = new ArrayList<>(collection.size());
		for (DynamicObject object : collection) {
			updateIds.add(object.getString("id"));
		}
		for (DynamicObject temp : list) {
			String id = temp.getString("id");
			if (updateIds.contains(id)) {
				updateList.add(temp);
			} else {
				insertList.add(temp);
			}
		}
	}

	/**
	 * 生成关键词
	 */
	private String generateKeyWords(DynamicObject log) {
		// 这里先只支持主表
		StringBuilder sb = new StringBuilder();
		IDataEntityType dataEntityType = log.getDataEntityType();
		DataEntityPropertyCollection props = dataEntityType.getProperties();
		// The comma is added before every field after the first, even when that field adds
		// nothing. For fields [number, remark], a number "A1" with a null remark gives "A1," plus
		// whatever D.s returns for null.
		for (int i = 0; i < keyWordFields.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			String propertyName = keyWordFields.get(i);
			IDataEntityProperty prop = props.get(propertyName);
			Object value = log.get(propertyName);
			// A loaded reference object contributes its number followed directly by its name, with
			// no separator.
			if (value instanceof DynamicObject) {
				DynamicObject f7 = (DynamicObject) value;
				sb.append(f7.getString("number"));
				sb.append(f7.getString("name"));
			} else if (value instanceof OrmLocaleValue) {
				OrmLocaleValue f7 = (OrmLocaleValue) value;
				sb.append(f7.getLocaleValue_zh_CN());
			} else if (value instanceof Number) {
				long id = D.l(value);
				if (id > 0) {
					appendKeyWordIfPropTypeIsF7(sb, log, prop, id);
				}
			} else {
				sb.append(D.s(value));
			}
		}
		// The keyword string is capped at 256 characters.
		if (sb.length() > 256) {
			return sb.substring(0, 256);
		} else {
			return sb.toString();
		}
	}

	/**
	 * Finds the referenced entity number: an item-class field reads it from its companion type
	 * field on the same record, and a base-data field uses its fixed base entity. The number and
	 * name are then loaded from the cache by id.
	 */
	private void appendKeyWordIfPropTypeIsF7(StringBuilder sb, DynamicObject log, IDataEntityProperty prop, long id) {

		// 处理基础资料字段
		String metaNumber = null;
		if (prop instanceof ItemClassProp) {
			String typePropName = ((ItemClassProp) prop).getTypePropName();
			metaNumber = log.getString(typePropName);
		} else if (prop instanceof BasedataProp) {
			metaNumber = ((BasedataProp) prop).getBaseEntityId();
		}

		if (metaNumber != null) {
			DynamicObject f7 = BusinessDataServiceHelper.loadSingleFromCache(id, metaNumber, "number,name");
			sb.append(f7.getString("number"));
			sb.append(f7.getString("name"));
		}
	}
}
