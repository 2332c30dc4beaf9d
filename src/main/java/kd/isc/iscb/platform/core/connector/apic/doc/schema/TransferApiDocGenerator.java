/*
 * Documents the transfer API. The request is a list with one source-object sample and the response
 * is a list with one target-object sample.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;

/**
 * 转换接口：提交源数据，返回转换后的目标数据。
 */
public class TransferApiDocGenerator extends AbstractDocGenerator {

	public TransferApiDocGenerator(Document document, DynamicObject api, ApiInfo apiInfo) {
		super(document, api, apiInfo, Sample.SOURCE_LIST, Sample.TARGET_LIST);
	}
}
