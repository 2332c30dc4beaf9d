// Stand-in for the host platform's message service contract.
package kd.bos.message.api;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageService {
	long sendMessage(MessageInfo info);

	void sendShortMessage(ShortMessageInfo info);
}
