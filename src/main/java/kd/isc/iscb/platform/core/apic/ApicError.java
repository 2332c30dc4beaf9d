/*
 * Error resources of the integration APIs. PDF_WRITER_ERROR takes the failure reason as its single
 * %s argument.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.err.ResourceBundle;

/**
 * 集成API的错误。
 */
public interface ApicError extends ResourceBundle {

	ResourceBundle.X PDF_WRITER_ERROR = new ResourceBundle.X(new MultiLangEnumBridge("API文档写入PDF失败，原因是：%s", "ApicError_0", "isc-iscb-platform-core"), ApicError.class);
}
