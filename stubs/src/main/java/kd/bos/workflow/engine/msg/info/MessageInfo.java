// Stand-in for the host platform's message-centre message.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Unlike the host class, which also has getters and more fields, this stub keeps only setters, so
 * its values show only through toString.
 */
public class MessageInfo {
	private String title;
	private String content;
	private String contentUrl;
	private String type;
	private String notifyType;
	private String tag;
	private String pubaccNumber;
	private List<Long> userIds;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setPubaccNumber(String pubaccNumber) {
		this.pubaccNumber = pubaccNumber;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	@Override
	public String toString() {
		return "Message[type=" + type + ", notify=" + notifyType + ", tag=" + tag + ", pubacc=" + pubaccNumber
				+ ", users=" + userIds + ", title=" + title + ", url=" + contentUrl + "]: " + content;
	}
}
