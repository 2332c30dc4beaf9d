/*
 * Two bare constants, with no behaviour attached to either mode here.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

/**
 * FTP数据连接模式：主动或被动。
 */
public enum FtpMode {
	Active, Passive
}
