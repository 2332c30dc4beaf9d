// Stand-in for the host platform's error code: a code text and its message.
package kd.bos.exception;

public class ErrorCode {
	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/** The code alone, as callers compare it. */
	@Override
	public String toString() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
