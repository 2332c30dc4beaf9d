/*
 * Carries out FTP operations against a server described by a configuration object, using the JDK's
 * sun.net.ftp client. Each operation opens a fresh client through createFtpClient, which connects,
 * logs in and sets the transfer type and passive mode. The operation then does one job and closes
 * the client by try-with-resources, so no session is shared between calls. Any failure, including
 * one raised while closing, is wrapped in IscFtpException. Metadata listing is not supported.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.platform.core.connector.sunftp.SunFtpUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.StringUtil;

import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpProtocolException;

public class FtpConnectionFactory implements ConnectionFactory, FtpConnector {

	@Override
	public FtpConnectionWrapper create(DynamicObject cfg) {
		return new FtpConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// Flow control runs before probing. Reading the working directory serves as the
		// connectivity check, since it needs a successful connect and login.
		cn.ensureFluidControl();
		FtpConnectionWrapper ftpCn = (FtpConnectionWrapper) cn;
		ftpCn.getWorkingDirectory();
	}

	@Override
	public String getWorkingDirectory(DynamicObject cfg) {
		// Throwable is caught so that checked, runtime and close-time errors all come out as
		// IscFtpException.
		try (FtpClient client = createFtpClient(cfg)) {
			return client.getWorkingDirectory();
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public List<FtpFile> list(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("目录路径不能为空", "FtpConnectionFactory_0", "isc-iscb-platform-core"));
		}
		try (FtpClient client = createFtpClient(cfg)) {
			return SunFtpUtil.list(client, dirPath, FtpConfig.getCharset(cfg));
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean delete(DynamicObject cfg, String path) {
		if (StringUtil.isEmpty(path)) {
			throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "FtpConnectionFactory_1", "isc-iscb-platform-core"));
		}
		try (FtpClient client = createFtpClient(cfg)) {
			SunFtpUtil.delete(client, path);
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
		if (StringUtil.isEmpty(fileName)) {
			throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "FtpConnectionFactory_2", "isc-iscb-platform-core"));
		}
		// Called before any connection is opened and its return value discarded, so any exception
		// it raises on the name comes first.
		PathInfo.getFileName(fileName);

		try (FtpClient client = createFtpClient(cfg)) {
			// Directory and file name are joined with no separator added, so the directory from
			// pathInfo must already end in one.
			long size = client.getSize(pathInfo.getDirPath() + fileName);

			// The limit comes from the config's attr8 field; a file larger than it fails before
			// any content is read, e.g. 12000000 bytes against a limit of 10000000.
			long maxFileSize = FtpUtil.getMaxFileSize(D.s(cfg.get("attr8")));
			if (size > maxFileSize) {
				throw new IscFtpException(String.format(ResManager.loadKDString("最大支持获取文件大小为[%1$s 字节], 实际文件大小为[%2$s 字节]。", "FtpConnectionFactory_8", "isc-iscb-platform-core"), maxFileSize, size));
			}

			// restartOffset is passed to SunFtpUtil unchanged.
			return SunFtpUtil.readFileContent(client, pathInfo, fileName, restartOffset);
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public byte[] getChunk(DynamicObject cfg, String dirPath, String fileName, long offset, int limit) {
		// Unlike get, there is no empty-name check or size limit here; the caller chooses offset
		// and limit per chunk.
		PathInfo.getFileName(fileName);
		try (FtpClient client = createFtpClient(cfg)) {
			return SunFtpUtil.readFileContent(client, dirPath, fileName, offset, limit);
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "FtpConnectionFactory_1", "isc-iscb-platform-core"));
		}
		if (StringUtil.isEmpty(fileName)) {
			throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "FtpConnectionFactory_2", "isc-iscb-platform-core"));
		}
		PathInfo.getFileName(fileName);

		try (FtpClient client = createFtpClient(cfg);) {
			// Missing directories are created first so the upload has a target directory.
			SunFtpUtil.createNotExistDir(client, dirPath, FtpConfig.getCharset(cfg));
			// putFile's third argument is the inverse of isUpdate. When it is true, FtpClient
			// stores under a unique server-chosen name (STOU) instead of overwriting, so
			// isUpdate=true overwrites and isUpdate=false does not.
			client.putFile(PathInfo.getDirPath(dirPath) + fileName, fileStream, !isUpdate);
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean rmdir(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "FtpConnectionFactory_4", "isc-iscb-platform-core"));
		}
		try (FtpClient client = createFtpClient(cfg)) {
			SunFtpUtil.rmdir(client, dirPath, FtpConfig.getCharset(cfg));
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean mkdir(DynamicObject cfg, String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "FtpConnectionFactory_4", "isc-iscb-platform-core"));
		}
		try (FtpClient client = createFtpClient(cfg)) {
			SunFtpUtil.mkdir(client, dirPath);
			return true;
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	@Override
	public boolean exists(DynamicObject cfg, String path) {
		if (StringUtil.isEmpty(path)) {
			throw new IscFtpException(ResManager.loadKDString("路径不能为空。", "FtpConnectionFactory_5", "isc-iscb-platform-core"));
		}
		try (FtpClient client = createFtpClient(cfg)) {
			return SunFtpUtil.exists(client, path);
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	/**
	 * Returns a connected, logged-in client that the caller must close. On any failure, the partly
	 * built client is closed before the exception is rethrown, so its socket is not left open.
	 */
	private FtpClient createFtpClient(DynamicObject cfg) {
		FtpConfig config = new FtpConfig(cfg);
		FtpClient client = null;
		try {
			client = FtpClient.create();
			client.setConnectTimeout(config.getConnectionTimeout());
			SocketAddress dest = new InetSocketAddress(config.getHost(), config.getPort());
			client.connect(dest);
			innerLogin(config, client);
			// The config's transfer type maps to FtpClient's enum by constant name, so both enums
			// must share names or valueOf throws.
			client.setType(FtpClient.TransferType.valueOf(config.getTransferType().name()));
			// Passive mode is used only when the mode is exactly Passive; any other value gives
			// active mode.
			client.enablePassiveMode(config.getMode() == FtpMode.Passive);
			return client;
		} catch (Throwable e) {
			ConnectorUtil.close(client);
			throw new IscFtpException(e);
		}
	}

	private void innerLogin(FtpConfig config, FtpClient client) throws IOException, FtpProtocolException {
		try {
			client.login(config.getUser(), config.getPassword().toCharArray());
		} catch (FtpProtocolException e) {
			// the server reply echoes the password, so the original exception is not chained
			if (e.getMessage() != null && e.getMessage().contains(config.getPassword())) {
				throw new IscFtpException(ResManager.loadKDString("用户名或密码错误:", "FtpConnectionFactory_6", "isc-iscb-platform-core"));
			}
			// A protocol failure whose message lacks the password is rethrown unchanged, and
			// createFtpClient wraps it.
			throw e;
		}
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		throw new UnsupportedOperationException(ResManager.loadKDString("FTP连接器不支持“同步元数据列表”操作。", "FtpConnectionFactory_7", "isc-iscb-platform-core"));
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		throw new UnsupportedOperationException();
	}

}
