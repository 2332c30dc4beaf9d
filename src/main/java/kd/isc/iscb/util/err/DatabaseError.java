/*
 * Catalog of transaction errors. All three are X kinds, so wrap(cause) puts the cause's message
 * into %s, or the cause's toString when it has no message.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据库事务错误。
 */
public interface DatabaseError extends ResourceBundle {

	ResourceBundle.X TRANS_COMMIT_FAILURE = new ResourceBundle.X(new MultiLangEnumBridge("数据库事务提交失败，原因是：%s", "DatabaseError_0", "isc-iscb-platform-core"), DatabaseError.class);

	ResourceBundle.X TRANS_ROLLBACK_FAILURE = new ResourceBundle.X(new MultiLangEnumBridge("数据库事务回滚失败，原因是：%s", "DatabaseError_1", "isc-iscb-platform-core"), DatabaseError.class);

	ResourceBundle.X TRANS_MODE_FAILURE = new ResourceBundle.X(new MultiLangEnumBridge("数据库事务模式设置失败，原因是：%s", "DatabaseError_2", "isc-iscb-platform-core"), DatabaseError.class);
}
