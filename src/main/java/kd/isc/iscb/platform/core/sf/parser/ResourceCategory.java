/*
 * Maps a resource category name from the flow definition to a Resource, built by the creator each
 * constant holds. Most constants use a Resource subclass constructor; the last two define
 * anonymous subclasses that decide what a script gets when it evaluates the alias. getEntityType
 * maps the constant back to its entity name.
 */
package kd.isc.iscb.platform.core.sf.parser;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.res.DataCopyTriggerResource;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.res.IscApicWebApiResource;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.res.MqPubTopicResource;
import kd.isc.iscb.platform.core.sf.res.ServiceFlowResource;
import kd.isc.iscb.platform.core.sf.res.SubscriberResource;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;

/**
 * 流程可引入的资源类别（流程定义中资源的 category，即大写的实体编码），各自创建在脚本中按别名使用的资源。
 */
public enum ResourceCategory {
	/**
	 * Each constructor reference matches Creator, taking (category, id, name, title).
	 */
	ISC_DATA_SOURCE(DataSourceResource::new),
	ISC_METADATA_SCHEMA(MetaSchemaResource::new),
	ISC_DATA_COPY(DataCopySchemaResource::new),
	ISC_DATA_COPY_TRIGGER(DataCopyTriggerResource::new),
	ISC_SERVICE_FLOW(ServiceFlowResource::new),
	ISC_APIC_WEBAPI(IscApicWebApiResource::new),
	ISC_MQ_SUBSCRIBER(SubscriberResource::new),
	ISC_MQ_PUBLISHER(MqPubTopicResource::new),
	/**
	 * 自定义函数：在脚本中按别名调用
	 */
	ISC_CUSTOM_FUNCTION((category, id, name, title) -> new Resource(category, id, name, title) {
		@Override
		public Object eval(ScriptContext ctx) {
			return ScriptFunctionManager.getFunction(getId());
		}
	}),
	/**
	 * 值转换规则由字段映射、值转换节点使用，不能在脚本中访问
	 */
	ISC_VALUE_CONVER_RULE((category, id, name, title) -> new Resource(category, id, name, title) {
		// Evaluating the alias throws, but the resource still sits in the script context and can
		// still be found through getResource.
		@Override
		public Object eval(ScriptContext ctx) {
			throw new UnsupportedOperationException(ResManager.loadKDString("不允许在脚本中访问值转换规则。",
					"ResourceCategory_0", "isc-iscb-platform-core", new Object[0]));
		}
	});

	/**
	 * The signature shared by the constructor references and the anonymous subclasses above.
	 */
	private interface Creator {
		Resource create(ResourceCategory category, long id, String name, String title);
	}

	private final Creator creator;

	ResourceCategory(Creator creator) {
		this.creator = creator;
	}

	/**
	 * 资源所在的实体，如 isc_value_conver_rule
	 */
	public String getEntityType() {
		// Lowercases the constant name: ISC_DATA_SOURCE gives isc_data_source.
		return name().toLowerCase();
	}

	/**
	 * Passes this constant as the category, so the resource records which category created it.
	 */
	public Resource create(long id, String name, String title) {
		return creator.create(this, id, name, title);
	}
}
