/*
 * Registry of event-producing resources, with one MetaRetriever per constant. getMetaList turns
 * every stored record of the entity into an entry named entity/number. getMetaInfo describes one
 * record with its event names and the five data fields that EventUtil writes for a database link
 * event.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 能产生事件的集成资源（事件源），常量名即资源的实体标识。事件源的全名为“实体标识/资源编码”。
 */
public enum ResourceType {

	/**
	 * 系统连接：状态变为可用（valid）或不可用（invalid）。
	 */
	isc_database_link(new MetaRetriever("isc_database_link", "valid", "invalid"));

	private final MetaRetriever retriever;

	ResourceType(MetaRetriever retriever) {
		this.retriever = retriever;
	}

	public MetaRetriever getMetaRetriever() {
		return retriever;
	}

	/**
	 * 事件源的元数据：资源列表，以及每个事件源的事件和事件数据的字段。
	 */
	public static class MetaRetriever {

		/**
		 * Same names and order as the keys that EventUtil.saveDsTriggerEventLog puts into the
		 * event data.
		 */
		private static final List<String> FIELDS = Arrays.asList("id", "number", "name", "state", "error");

		private final String entity;
		private final List<String> events;

		MetaRetriever(String entity, String... events) {
			this.entity = entity;
			this.events = Arrays.asList(events);
		}

		public Map<String, MetaType> getMetaList() {
			Map<String, MetaType> list = new LinkedHashMap<String, MetaType>();
			// No filter is given, so every record of the entity is listed, and two records with
			// the same number collapse into one key.
			for (DynamicObject o : BusinessDataServiceHelper.load(entity, "number", null)) {
				// For example, number DB01 gives the key isc_database_link/DB01.
				list.put(entity + "/" + o.getString("number"), MetaType.EVT_RSC);
			}
			return list;
		}

		public List<Map<String, Object>> getMetaInfo(DynamicObject obj) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			// name and full_name both get the same entity/number text.
			String fullName = entity + "/" + obj.getString("number");
			info.put("name", fullName);
			info.put("full_name", fullName);
			info.put("title", obj.getString("name"));
			info.put("type", MetaType.EVT_RSC.name());
			// The retriever's own fixed-size list is placed in the map, so every call shares the
			// same list object.
			info.put("events", events);
			List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>(FIELDS.size());
			for (String field : FIELDS) {
				Map<String, Object> p = new LinkedHashMap<String, Object>();
				p.put("name", field);
				p.put("label", field);
				// Only id is typed BIGINT, matching the primary key stored in the event data, and
				// the other fields are VARCHAR.
				p.put("data_type", "id".equals(field) ? "BIGINT" : "VARCHAR");
				properties.add(p);
			}
			info.put("properties", properties);
			info.put("remark", ResManager.loadKDString("集成资源事件", "ResourceType_0", "isc-iscb-platform-core", new Object[0]));
			// The returned list cannot be modified and always holds exactly one map.
			return Collections.singletonList(info);
		}
	}
}
