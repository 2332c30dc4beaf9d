/*
 * Documents the push API. The request sample is a list with one source-object sample and the
 * response is the fixed per-row results list.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;

/**
 * 推送接口：提交源数据，写入目标系统，返回每行的结果。
 */
public class PushApiDocGenerator extends AbstractDocGenerator {

	public PushApiDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo) {
		super(document, api, apiInfo, Sample.SOURCE_LIST, Sample.RESULTS);
	}
}
