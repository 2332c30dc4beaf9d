// Stand-in for the host platform's message centre contract.
package kd.bos.workflow.message.api;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {
	long sendMessage(MessageInfo info);
}
