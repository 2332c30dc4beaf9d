// Stand-in for the host platform's SMS message.
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
	private String message;
	private List<String> phone;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPhone(List<String> phone) {
		this.phone = phone;
	}

	@Override
	public String toString() {
		return "SMS to " + phone + ": " + message;
	}
}
