/*
 * Carries out FTP-style file operations by sending each request to a remote proxy rather than
 * opening a session itself. Every operation builds a fresh SftpProxyContext from the configuration
 * and fills a parameter map with its arguments plus a "command" entry naming the action. It passes
 * the map to invoke and casts or decodes the returned Object into the interface's result type.
 * Binary content travels as text: get returns hex, getChunk returns Base64, and put uploads
 * Base64. create hands this factory and the config to an FtpConnectionWrapper, which routes its
 * calls back here.
 */
package kd.isc.iscb.platform.core.connector.sftp_proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnector;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.util.connector.client.RemoteSystem;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Base64;

public final class SftpProxyConnectionFactory implements FtpConnector, ConnectionFactory {

	@Override
	public FtpConnectionWrapper create(DynamicObject cfg) {
		return new FtpConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// Connection testing is delegated to RemoteSystem.test using a proxy context built from
		// the wrapper's own config.
		SftpProxyContext ctx = new SftpProxyContext(cn.getConfig());
		RemoteSystem.test(ctx);
	}

	@Override
	public String getWorkingDirectory(DynamicObject cfg) {
		// No working directory is reported for proxy connections; callers receive null.
		return null;
	}

	@Override
	public List<FtpFile> list(DynamicObject cfg, String dirPath) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
    	Map<String, Object> params = new HashMap<>(2);
    	params.put("dirPath", dirPath);
    	params.put("command", "$list");
    	Object obj = ctx.invoke(params);
    	
    	// files stays null unless the reply is an ArrayList, so an unexpected reply yields null
    	// rather than an empty list.
    	List<FtpFile> files = null;
    	if(obj instanceof ArrayList) {
    		ArrayList<Map<String, Object>> arrayList = (ArrayList<Map<String, Object>>)obj;
    		files = new ArrayList<>(16);
    		for(Map<String, Object> item : arrayList) {
    			// Each reply entry is read by the keys fileName, size, lastModified and isDir.
    			// File type and content are left null, and size passes through D.i, so it is
    			// handled as an int.
    			FtpFile file = new FtpFile(D.s(item.get("fileName")), D.i(item.get("size")), null, null, 
    					D.t(item.get("lastModified")), getDirType(D.x(item.get("isDir"))));
    			files.add(file);
    		}
    	}
    	return files;
	}
	
	private FtpFile.EntryType getDirType(boolean isDir) {
		if(isDir) {
			return FtpFile.EntryType.DIR;
		} else {
			return FtpFile.EntryType.FILE;
		}
	}

	@Override
	public boolean mkdir(DynamicObject cfg, String dirPath) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
    	Map<String, Object> params = new HashMap<>(2);
    	params.put("dirPath", dirPath);
    	params.put("command", "$mkdir");
    	// The reply must be a Boolean, because the cast unboxes it directly. The same holds for
    	// rmdir, delete, exists and put.
    	return (boolean) ctx.invoke(params);
	}

	@Override
	public boolean rmdir(DynamicObject cfg, String dirPath) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
    	Map<String, Object> params = new HashMap<>(2);
    	params.put("dirPath", dirPath);
    	params.put("command", "$rmdir");
    	return (boolean) ctx.invoke(params);
	}

	@Override
	public boolean delete(DynamicObject cfg, String path) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
    	Map<String, Object> params = new HashMap<>(2);
    	params.put("path", path);
    	params.put("command", "$delete");
    	return (boolean) ctx.invoke(params);
	}

	@Override
	public boolean exists(DynamicObject cfg, String path) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
    	Map<String, Object> params = new HashMap<>(2);
    	params.put("path", path);
    	params.put("command", "$exists");
    	return (boolean) ctx.invoke(params);
	}

	@Override
	public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
    	Map<String, Object> params = new HashMap<>(5);
    	FileType fileType = pathInfo.getFileType();
    	// BIN files come back as a hex string that is decoded to a byte[]. Any other file type is
    	// fetched as text in the path's charset and returned as a String. Both branches send
    	// restartOffset.
    	if(FileType.BIN == fileType) {
    		params.put("dirPath", pathInfo.getDirPath());
            params.put("fileName", fileName);
            params.put("restartOffset", restartOffset);
            params.put("command", "$getBytes");
            String result = (String) ctx.invoke(params);
            return Hex.decode(result);
    	} else {
    		params.put("dirPath", pathInfo.getDirPath());
            params.put("fileName", fileName);
            params.put("restartOffset", restartOffset);
            params.put("charset", pathInfo.getCharset());
            params.put("command", "$getString");
            return (String) ctx.invoke(params);
    	}
	}

	@Override
	public byte[] getChunk(DynamicObject cfg, String dirPath, String fileName, long offset, int limit) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
        Map<String, Object> params = new HashMap<>(5);
        params.put("dirPath", dirPath);
        params.put("fileName", fileName);
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("command", "$getChunk");
        // The proxy returns the requested slice, limit bytes starting at offset, as Base64 text,
        // which is decoded back to raw bytes.
        String base64 = (String) ctx.invoke(params);
        return Base64.decode(base64.getBytes());
	}

	@Override
	public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {
		SftpProxyContext ctx = new SftpProxyContext(cfg);
        Map<String, Object> params = new HashMap<>(5);
        params.put("dirPath", dirPath);
        params.put("fileName", fileName);
        // The whole stream is buffered in memory in 8192-byte reads before Base64 encoding. The
        // caller's stream is read to the end but not closed here.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            int readSize;
            byte[] buffer = new byte[8192];
            while ((readSize = fileStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readSize);
            }
            params.put("fileBytes", Base64.encode(outputStream.toByteArray()));
        } catch (IOException e) {
            // A read failure is rethrown as IscBizException with a localized message, keeping the
            // IOException as its cause.
            throw new IscBizException(ResManager.loadKDString("InputStream类型转为byte[]发生异常。", "SftpProxyConnectionFactory0", "isc-iscb-platform-core"),
            		e);
        }
        params.put("isUpdate", isUpdate);
        params.put("command", "$putBytes");
        return (boolean) ctx.invoke(params);
	}

}
