/*
 * Documents the execute API. The request sample is the fixed params object and the response is the
 * fixed list of per-row results with id and type.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;

/**
 * 执行接口：按参数执行集成方案，返回每行的结果。
 */
public class ExecuteApiDocGenerator extends AbstractDocGenerator {

	public ExecuteApiDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo) {
		super(document, api, apiInfo, Sample.PARAMS, Sample.RESULTS);
	}
}
