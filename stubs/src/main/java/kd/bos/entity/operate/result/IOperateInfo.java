// Stand-in for the host's operation message: the object's id and the message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	String getMessage();

	Object getPkValue();
}
