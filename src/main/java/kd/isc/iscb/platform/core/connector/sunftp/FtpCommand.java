/*
 * Static entry points for FTP operations on an FtpConnectionWrapper. Each one first rejects a null
 * connection. get, put and delete also reject an empty file name, throwing IscFtpException with a
 * localized message. After these checks, list is served by FtpUtil and the other operations are
 * handed to the wrapper.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.util.misc.StringUtil;

public class FtpCommand {

	public static List<Map<String, Object>> list(FtpConnectionWrapper cn, String dirPath, FtpFile.EntryType type) {
		checkCn(cn);
        return FtpUtil.getFtpFileMap(cn, dirPath, type);
	}

	public static Object get(FtpConnectionWrapper cn, PathInfo pathInfo, String fileName, long restartOffset) {
		checkCn(cn);
		checkFileName(fileName);
        return cn.get(pathInfo, fileName, restartOffset);
	}

	public static boolean put(FtpConnectionWrapper cn, String dirPath, String fileName,
			Object fileContent, boolean isUpdate) {
		checkCn(cn);
        checkFileName(fileName);
        return putFile(cn, dirPath, fileName, fileContent, isUpdate);
	}

	public static boolean delete(FtpConnectionWrapper cn, String dirPath, String fileName) {
		checkCn(cn);
		checkFileName(fileName);
		// The target path is the directory path as normalized by PathInfo.getDirPath, with the
		// file name appended.
		return cn.delete(PathInfo.getDirPath(dirPath) + fileName);
	}

	public static boolean rmdir(FtpConnectionWrapper cn, String dirPath) {
		checkCn(cn);
		return cn.rmdir(dirPath);
	}

	public static boolean mkdir(FtpConnectionWrapper cn, String dirPath) {
		checkCn(cn);
		return cn.mkdir(dirPath);
	}

	private static boolean putFile(FtpConnectionWrapper cn, String dirPath, String fileName, 
			Object fileContent, boolean isUpdate) {
		// An InputStream is passed through as-is and is not closed here. Any other content is
		// turned into a stream by FtpUtil.getFileStream, and try-with-resources closes that
		// stream. Any Throwable from the conversion or the upload is rethrown as IscFtpException.
		if(fileContent instanceof InputStream) {
			return cn.put(dirPath, fileName, (InputStream) fileContent, isUpdate);
		} else {
			try (InputStream in = FtpUtil.getFileStream(fileContent)) {
				return cn.put(dirPath, fileName, in, isUpdate);
			} catch (Throwable e) {
				throw new IscFtpException(e);
			}
		}
	}

	private static void checkCn(FtpConnectionWrapper cn) {
		if (cn == null) {
			throw new IscFtpException(ResManager.loadKDString("FTP连接不能为空。", "FtpCommand_0", "isc-iscb-platform-core"));
		}
	}

	private static void checkFileName(String fileName) {
		if (StringUtil.isEmpty(fileName)) {
			throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "FtpCommand_1", "isc-iscb-platform-core"));
		}
	}
}
