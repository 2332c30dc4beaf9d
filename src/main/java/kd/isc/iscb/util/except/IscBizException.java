/*
 * Unchecked business exception whose message can be replaced after construction and which carries
 * an optional text payload. Both are plain fields, separate from the cause chain.
 */
package kd.isc.iscb.util.except;

/**
 * 产品的业务异常；可附带一段补充数据（如出错时的来源数据），供日志展示。
 */
public class IscBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String data;
	private String message;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(Throwable cause) {
		super(cause);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 可改写的消息（如附上出错的连接说明）；未改写时为构造时的消息。
	 */
	@Override
	public String getMessage() {
		return message == null ? super.getMessage() : message;
	}

	/**
	 * Passing null brings back the constructor's message, because getMessage then falls back to
	 * super.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
