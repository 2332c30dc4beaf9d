/*
 * Declares the FTP operations a connection factory must offer for FtpConnectionWrapper to accept
 * it. Each takes the connection configuration explicitly instead of holding a session.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

public interface FtpConnector {

	String getWorkingDirectory(DynamicObject cfg);

	List<FtpFile> list(DynamicObject cfg, String dirPath);

	boolean delete(DynamicObject cfg, String path);

	/**
	 * The result type is left open as Object; restartOffset is where the read begins.
	 */
	Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset);

	/**
	 * Reads from offset up to limit bytes; FtpByteStream pulls a file this way, one chunk per
	 * call.
	 */
	byte[] getChunk(DynamicObject cfg, String dirPath, String fileName, long offset, int limit);

	boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate);

	boolean rmdir(DynamicObject cfg, String dirPath);

	boolean mkdir(DynamicObject cfg, String dirPath);

	boolean exists(DynamicObject cfg, String path);

}
