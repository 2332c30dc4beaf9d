/*
 * Binds a connection configuration to the factory that created it and exposes the FTP operations
 * without the config argument. Each method calls ensureFluidControl, then delegates to the
 * FtpConnector with the stored config. Before throwing, it passes any IscFtpException through
 * rewriteAndReturn. Other runtime exceptions pass through untouched.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

public class FtpConnectionWrapper extends ConnectionWrapper {

	private FtpConnector ftpConnector;
	/**
	 * Kept here as well as handed to the superclass, so that every delegated call can pass it to
	 * the connector.
	 */
	private DynamicObject cfg;

	public FtpConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
		// The factory must also implement FtpConnector. Otherwise construction fails, and its
		// error also goes through rewriteAndReturn.
		if (factory instanceof FtpConnector) {
			ftpConnector = (FtpConnector) factory;
			this.cfg = cfg;
		} else {
			throw rewriteAndReturn(new IscFtpException(String.format(ResManager.loadKDString("%s没有实现FtpConnector接口类。", "FtpConnectionWrapper_1", "isc-iscb-platform-core"), factory)));
		}
	}

	public List<FtpFile> list(String dirPath) {
		// Flow control runs before the connector is called, so a call it rejects never reaches the
		// server.
		ensureFluidControl();
		try {
			return ftpConnector.list(cfg, dirPath);
		} catch (IscFtpException e) {
			// Only IscFtpException is rewritten. FtpConnectionFactory wraps all its failures in
			// that type, so with that factory every server error takes this path.
			throw rewriteAndReturn(e);
		}
	}

	public boolean delete(String path) {
		ensureFluidControl();
		try {
			return ftpConnector.delete(cfg, path);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	public Object get(PathInfo pathInfo, String fileName, long restartOffset) {
		ensureFluidControl();
		try {
			return ftpConnector.get(cfg, pathInfo, fileName, restartOffset);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	public byte[] getChunk(String dirPath, String fileName, long offset, int limit) {
		ensureFluidControl();
		try {
			return ftpConnector.getChunk(cfg, dirPath, fileName, offset, limit);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	public boolean put(String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {
		ensureFluidControl();
		try {
			return ftpConnector.put(cfg, dirPath, fileName, fileStream, isUpdate);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	public boolean rmdir(String dirPath) {
		ensureFluidControl();
		try {
			return ftpConnector.rmdir(cfg, dirPath);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	public boolean mkdir(String dirPath) {
		ensureFluidControl();
		try {
			return ftpConnector.mkdir(cfg, dirPath);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	public boolean exists(String dirPath) {
		ensureFluidControl();
		try {
			return ftpConnector.exists(cfg, dirPath);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

	public String getWorkingDirectory() {
		ensureFluidControl();
		try {
			return ftpConnector.getWorkingDirectory(cfg);
		} catch (IscFtpException e) {
			throw rewriteAndReturn(e);
		}
	}

}
