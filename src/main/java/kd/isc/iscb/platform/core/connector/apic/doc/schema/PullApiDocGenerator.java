/*
 * Documents the pull API. The request sample is the fixed params object and the response is a list
 * holding one sample of the schema's source object.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;

/**
 * 拉取接口：按参数取源数据，返回源数据列表。
 */
public class PullApiDocGenerator extends AbstractDocGenerator {

	public PullApiDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo) {
		super(document, api, apiInfo, Sample.PARAMS, Sample.SOURCE_LIST);
	}
}
