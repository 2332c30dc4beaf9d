/*
 * Message keeps the text and formats it with String.format on every call, loading the text again
 * each time instead of caching it. C, E and X differ only in how arguments and a cause reach the
 * new IscBizException.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 错误信息目录：目录接口中的每个常量是一条带占位符的多语言消息，按种类生成异常。
 * C：只有参数；E：原因异常加参数；X：包装原因异常，占位符为原因的消息。
 */
public interface ResourceBundle {

	abstract class Message {
		private final MultiLangEnumBridge text;

		protected Message(MultiLangEnumBridge text, Class<?> owner) {
			this.text = text;
		}

		protected String format(Object... args) {
			return String.format(text.loadKDString(), args);
		}
	}

	class C extends Message {
		public C(MultiLangEnumBridge text, Class<?> owner) {
			super(text, owner);
		}

		public IscBizException create(Object... args) {
			return new IscBizException(format(args));
		}
	}

	class E extends Message {
		public E(MultiLangEnumBridge text, Class<?> owner) {
			super(text, owner);
		}

		public IscBizException create(Throwable cause, Object... args) {
			return new IscBizException(format(args), cause);
		}
	}

	class X extends Message {
		public X(MultiLangEnumBridge text, Class<?> owner) {
			super(text, owner);
		}

		public IscBizException wrap(Throwable cause) {
			// A cause without a message, such as new NullPointerException(), falls back to
			// toString, giving "java.lang.NullPointerException". A null cause throws
			// NullPointerException here.
			String msg = cause.getMessage();
			return new IscBizException(format(msg == null ? cause.toString() : msg), cause);
		}
	}
}
