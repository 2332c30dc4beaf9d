// Stand-in for the Huawei MQS (UMP) client, which no registry serves: its checked exception.
package com.huawei.it.eip.ump.common.exception;

public class UmpException extends Exception {
	private static final long serialVersionUID = 1L;

	public UmpException(String message) {
		super(message);
	}
}
