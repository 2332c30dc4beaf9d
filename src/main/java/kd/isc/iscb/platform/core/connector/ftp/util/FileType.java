/*
 * Two bare constants with no fields or methods, so their names are the only data.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

/**
 * 读取文件的方式：BIN按字节，TXT按字符集读成文本。
 */
public enum FileType {
	BIN, TXT
}
