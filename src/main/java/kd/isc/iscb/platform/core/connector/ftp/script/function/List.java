/*
 * Lists the entries of a remote directory as maps, optionally filtered by entry type.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 获取文件目录
 * 参数分别为：cn,dirPath,type
 */
public class List implements NativeFunction {

    @Override
    public java.util.List<Map<String, Object>> call(ScriptContext ctx, Object[] args) {
        // Exactly three arguments are accepted; to skip filtering, pass an empty type or "ALL"
        // rather than dropping the argument.
        if (args == null || args.length != 3) {
            throw new IscFtpException(ResManager.loadKDString("参数个数不匹配。", "List_0", "isc-iscb-platform-core"));
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String typeStr = D.s(args[2]);
        return list(cn, dirPath, typeStr);
    }

    /**
     * Shared by the script entry and the connection-code entry, so both filter and normalize the
     * same way.
     */
    private static java.util.List<Map<String, Object>> list(FtpConnectionWrapper cn, String dirPath, String typeStr){
        FtpFile.EntryType type = null;
        // An empty type or "ALL" in any letter case leaves type null; any other text is
        // upper-cased and looked up with valueOf, which throws IllegalArgumentException for a name
        // that is not a constant of EntryType.
        if (!StringUtil.isEmpty(typeStr) && !"ALL".equalsIgnoreCase(typeStr)) {
            type = FtpFile.EntryType.valueOf(typeStr.toUpperCase());
        }
        // The directory is normalized first, so "in" is listed as "/in/".
        java.util.List<FtpFile> list = cn.list(PathInfo.getDirPath(dirPath));
        return FtpUtil.getFtpFileMap(list, type);
    }

    /**
     * @param cnNumber 连接编码
     * @param dirPath  目录路径
     * @param type     过滤类型
     */
    public static java.util.List<Map<String, Object>> list(String cnNumber, String dirPath, String type) {
        // Looks the connection up by its code, then takes the same path as a script call.
        FtpConnectionWrapper cn = FtpUtil.getFtpConnection(cnNumber);
        return list(cn, dirPath, type);
    }

    @Override
    public String name() {
        return "list";
    }


}
