/*
 * Runs FTP operations for a connector configuration using the Apache Commons Net client. No client
 * is kept between calls: every operation first checks its path arguments, then opens a new
 * FTPClient through createFtpClient, hands the work to ApacheFtpUtil, and releases the client in a
 * finally block through closeConnect. IOExceptions from the transfer become IscFtpException, while
 * connection and logout failures become IscBizException. Metadata operations are rejected as
 * unsupported.
 */
package kd.isc.iscb.platform.core.connector.apacheftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnector;
import kd.isc.iscb.platform.core.connector.ftp.util.FtpMode;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpConfig;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.StringUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ApacheFtpConnectionFactory implements ConnectionFactory, FtpConnector {

    private static final Log logger = LogFactory.getLog(ApacheFtpConnectionFactory.class);

    /**
     * Opens no connection itself; the wrapper only receives this factory and the config.
     */
    @Override
    public FtpConnectionWrapper create(DynamicObject cfg) {
        return new FtpConnectionWrapper(this, cfg);
    }

    /**
     * Fluid control is checked before touching the server. The working directory is fetched as a
     * probe and then discarded, so only a thrown exception signals a failed test.
     */
    @Override
    public void test(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        FtpConnectionWrapper ftpCn = (FtpConnectionWrapper) cn;
        ftpCn.getWorkingDirectory();
    }

    // 获取工作目录
    @Override
    public String getWorkingDirectory(DynamicObject cfg) {
        FTPClient client = createFtpClient(cfg);
        try {
            return client.printWorkingDirectory();
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    // 获取FTP目录下的文件列表
    @Override
    public List<FtpFile> list(DynamicObject cfg, String dirPath) {
        // Arguments are checked before connecting, so a bad path never costs a login.
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "ApacheFtpConnectionFactory_0",
                    "isc-iscb-platform-core", new Object[0]));
        }
        FTPClient client = createFtpClient(cfg);
        try {
            // Throws if the directory does not exist, rather than returning an empty list.
            return ApacheFtpUtil.list(client, dirPath);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    // 删除 FTP 文件
    @Override
    public boolean delete(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "ApacheFtpConnectionFactory_1",
                    "isc-iscb-platform-core", new Object[0]));
        }
        FTPClient client = createFtpClient(cfg);
        try {
            ApacheFtpUtil.deleteFile(client, path);
        } catch (Exception e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
        // Reaching this line means no exception was thrown, so failure is never reported as false.
        return true;
    }

    /**
     * Returns null when the listing finds no entry. Otherwise it enforces the configured size
     * limit before any bytes are transferred, then returns bytes or text depending on the file
     * type in pathInfo.
     */
    @Override
    public Object get(DynamicObject cfg, PathInfo pathInfo, String fileName, long restartOffset) {
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "ApacheFtpConnectionFactory_2",
                    "isc-iscb-platform-core", new Object[0]));
        }

        FTPClient client = createFtpClient(cfg);
        PathInfo.getFileName(fileName);
        try {
            // The path is plain concatenation, so the directory part must already end with a
            // separator.
            FTPFile[] ftpFiles = client.listFiles(pathInfo.getDirPath() + fileName);
            if (ftpFiles.length == 0) {
                return null;
            }
            // Only the first listed entry's size is compared.
            long size = ftpFiles[0].getSize();
            // For example, a limit of 1000 bytes and a file of 1500 bytes fails here with both
            // numbers in the message, before the download starts.
            long maxFileSize = FtpUtil.getMaxFileSize(D.s(cfg.get("attr8")));
            if (size > maxFileSize) {
                throw new IscFtpException(String.format(
                        ResManager.loadKDString("最大支持获取文件大小为[%1$s 字节], 实际文件大小为[%2$s 字节]。",
                                "ApacheFtpConnectionFactory_7", "isc-iscb-platform-core", new Object[0]),
                        maxFileSize, size));
            }
            // The restart offset makes the server start sending from that byte, so only the tail
            // of the file is read.
            return ApacheFtpUtil.readFileContent(client, pathInfo, fileName, restartOffset);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    // 读取 FTP 文件
    @Override
    public byte[] getChunk(DynamicObject cfg, String dirPath, String fileName, long offset, int limit) {
        FTPClient client = createFtpClient(cfg);
        PathInfo.getFileName(fileName);
        try {
            return ApacheFtpUtil.readFileContent(client, dirPath, fileName, offset, limit);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    /**
     * 上传文件
     * 
     * @param dirPath 目录路径
     * @param fileName 文件名
     * @param fileStream 文件流
     */
    @Override
    public boolean put(DynamicObject cfg, String dirPath, String fileName, InputStream fileStream, boolean isUpdate) {

        // Both checks run before the client is created, so invalid input never opens a connection.
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "ApacheFtpConnectionFactory_1",
                    "isc-iscb-platform-core", new Object[0]));
        }
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "ApacheFtpConnectionFactory_2",
                    "isc-iscb-platform-core", new Object[0]));
        }

        PathInfo.getFileName(fileName);
        FTPClient client = createFtpClient(cfg);

        try {
            // Missing parent directories are created first, so the store does not fail for want of
            // a directory.
            ApacheFtpUtil.mkdir(client, dirPath);
            // A refused store comes back as false rather than an exception. The caller keeps
            // ownership of fileStream, because this method never closes it.
            return client.storeFile(PathInfo.getDirPath(dirPath) + fileName, fileStream);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
    }

    // 删除目录
    @Override
    public boolean rmdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "ApacheFtpConnectionFactory_4",
                    "isc-iscb-platform-core", new Object[0]));
        }
        FTPClient client = createFtpClient(cfg);

        try {
            ApacheFtpUtil.rmdir(client, dirPath);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
        return true;
    }

    // 创建 多级目录
    @Override
    public boolean mkdir(DynamicObject cfg, String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "ApacheFtpConnectionFactory_4",
                    "isc-iscb-platform-core", new Object[0]));
        }
        FTPClient client = createFtpClient(cfg);

        try {
            ApacheFtpUtil.mkdir(client, dirPath);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }
        return true;
    }

    // 判断FTP路径是否存在。
    @Override
    public boolean exists(DynamicObject cfg, String path) {
        if (StringUtil.isEmpty(path)) {
            throw new IscFtpException(ResManager.loadKDString("路径不能为空。", "ApacheFtpConnectionFactory_5",
                    "isc-iscb-platform-core", new Object[0]));
        }
        FTPClient client = createFtpClient(cfg);

        try {
            return ApacheFtpUtil.exists(client, path);
        } catch (IOException e) {
            throw new IscFtpException(e);
        } finally {
            closeConnect(client);
        }

    }

    /**
     * Charset, encoding and timeouts are set before connect because they govern the control
     * connection itself. The reply code checked at the end comes from the TYPE command sent by
     * setFileType, because entering local passive or active mode sends nothing to the server. The
     * boolean result of login is not inspected here.
     */
    private FTPClient createFtpClient(DynamicObject dynamicObject) {
        FtpConfig config = new FtpConfig(dynamicObject);
        FTPClient client = new FTPClient();
        try {
            client.setCharset(config.getCharset());
            client.setControlEncoding(D.s(config.getCharset()));
            client.setConnectTimeout(config.getConnectionTimeout());
            // The connection timeout is also used as the data-socket timeout.
            client.setDataTimeout(config.getConnectionTimeout());

            // 连接服务器
            client.connect(config.getHost(), config.getPort());
            client.login(config.getUser(), config.getPassword());
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // 设置 FTP的主被动模式
            if (config.getMode() == FtpMode.Passive) {
                client.enterLocalPassiveMode();
            } else {
                client.enterLocalActiveMode();
            }

            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new IscBizException(client.getReplyString());
            }

            return client;

        } catch (Exception e) {
            // Closing before rethrowing releases a socket that may already be open. An
            // IscBizException from the reply check is wrapped once more here.
            closeConnect(client);
            throw new IscBizException(e);
        }
    }

    /**
     * Logs out, then disconnects. A logout IOException is rethrown, but the finally block still
     * disconnects, and a failed disconnect is only logged. Because callers run this in their own
     * finally blocks, an exception thrown here replaces any exception already in flight.
     */
    private void closeConnect(FTPClient ftpClient) {
        try {
            if (ftpClient != null && ftpClient.isConnected()) {
                ftpClient.logout();
            }
        } catch (IOException e) {
            throw new IscBizException(e);
        } finally {
            if (ftpClient != null) {
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                    } catch (IOException e) {
                        logger.info("ftp disconnect fail :" + e);
                    }
                }
            }
        }
    }

    /**
     * This connector cannot list metadata; any call fails.
     */
    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        throw new UnsupportedOperationException(ResManager.loadKDString("FTP(apache)连接器不支持“同步元数据列表”操作。",
                "ApacheFtpConnectionFactory_6", "isc-iscb-platform-core", new Object[0]));
    }

    /**
     * Always throws, so callers cannot probe for metadata through this connector.
     */
    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        throw new UnsupportedOperationException();
    }
}
