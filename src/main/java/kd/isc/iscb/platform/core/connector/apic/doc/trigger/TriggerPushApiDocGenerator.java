/*
 * Documents the trigger push API. The request is a list with one source-object sample and the
 * response is the fixed execution_id object.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.lowagie.text.Document;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;

/**
 * 推送数据启动方案：提交源数据启动集成，返回执行记录。
 */
public class TriggerPushApiDocGenerator extends AbstractTriggerDocGenerator {

	public TriggerPushApiDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo) {
		super(document, api, apiInfo, Sample.SOURCE_LIST, Sample.EXECUTION);
	}
}
