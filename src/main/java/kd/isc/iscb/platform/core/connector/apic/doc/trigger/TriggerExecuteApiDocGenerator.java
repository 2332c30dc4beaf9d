/*
 * Documents the trigger execute API. The request is the fixed params object and the response is
 * the fixed object holding an execution_id.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.lowagie.text.Document;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;

/**
 * 执行启动方案：按参数启动集成，返回执行记录。
 */
public class TriggerExecuteApiDocGenerator extends AbstractTriggerDocGenerator {

	public TriggerExecuteApiDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo) {
		super(document, api, apiInfo, Sample.PARAMS, Sample.EXECUTION);
	}
}
