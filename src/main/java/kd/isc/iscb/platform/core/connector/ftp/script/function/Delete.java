/*
 * Deletes one file on an FTP server, reached either from a script with an open connection or from
 * Java through a connection code; both routes build the remote path the same way.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 删除文件
 */
public class Delete implements NativeFunction {


    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Requires exactly three arguments (connection, directory, file name); two or four
        // arguments fail here before any remote call.
        if (args == null || args.length != 3) {
            throw new IscFtpException(ResManager.loadKDString("参数个数不匹配。", "Delete_0", "isc-iscb-platform-core"));
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String fileName = D.s(args[2]);
        // For dirPath "data" and fileName "a.txt", getDirPath yields "/data/" and the result is
        // "/data/a.txt"; both parts reject "..".
        return cn.delete(PathInfo.getDirPath(dirPath) + PathInfo.getFileName(fileName));
    }

    /**
     * @param cnNumber 连接编码
     * @param dirPath  目录路径
     * @param fileName 文件名
     */
    public static boolean delete(String cnNumber, String dirPath, String fileName) {
        // Resolves the connection from its code through FtpUtil instead of taking an already open
        // wrapper.
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return cn.delete(PathInfo.getDirPath(dirPath) + PathInfo.getFileName(fileName));
    }

    @Override
    public String name() {
        return "delete";
    }
}
