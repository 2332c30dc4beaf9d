/*
 * Base for trigger API documents. It keeps the parent's page layout and samples but reaches the
 * integration schema through the trigger instead of the API's own schema reference.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.lowagie.text.Document;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.AbstractDocGenerator;

/**
 * 启动方案API的接口文档：示例来自启动方案所启动的集成方案。
 */
public abstract class AbstractTriggerDocGenerator extends AbstractDocGenerator {

	protected AbstractTriggerDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo, Sample request, Sample response) {
		super(document, api, apiInfo, request, response);
	}

	@Override
	protected DynamicObject getSchema() {
		// Makes two cache lookups: the trigger from the API's trigger reference, then the schema
		// from the trigger's data_copy_id. They run again for each list sample.
		DynamicObject trigger = DataCopyTrigger.get(api.getDynamicObject("trigger").getLong("id"));
		return DataCopySchema.get(trigger.getLong("data_copy_id"));
	}
}
