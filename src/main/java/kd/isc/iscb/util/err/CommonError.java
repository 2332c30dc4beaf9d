/*
 * Catalog of general error messages, each a multi-language text bound to one ResourceBundle kind.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 通用错误。
 */
public interface CommonError extends ResourceBundle {

	/**
	 * An E kind: the caller passes its own cause together with the charset name that fills %s.
	 */
	ResourceBundle.E INVALID_CHARSET = new ResourceBundle.E(new MultiLangEnumBridge("不支持的字符集：%s。", "CommonError_0", "isc-iscb-platform-core"), CommonError.class);

	/**
	 * X kinds take only a cause, whose message fills %s.
	 */
	ResourceBundle.X OUTPUT_WRITER_FAILURE = new ResourceBundle.X(new MultiLangEnumBridge("输出内容写入失败，原因是：%s", "CommonError_1", "isc-iscb-platform-core"), CommonError.class);

	ResourceBundle.X THREAD_INTERRUPTED = new ResourceBundle.X(new MultiLangEnumBridge("线程被中断，原因是：%s", "CommonError_2", "isc-iscb-platform-core"), CommonError.class);
}
