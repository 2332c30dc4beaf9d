/*
 * Script function getString(cn, dirPath, fileName, charset). It demands exactly four arguments and
 * reads the text through FtpCommand.get.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpCommand;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 按字符集读取文本文件
 * 参数分别为：cn,dirPath,fileName,charset
 */
public class GetString implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Four is both the minimum and the maximum argument count, so the charset has no default.
        if (args == null || args.length < 4 || args.length > 4) {
            throw new IscFtpException(ResManager.loadKDString("参数个数不匹配。", "GetString_0", "isc-iscb-platform-core"));
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        // The charset fills the PathInfo slot that GetBytes fills with BIN, and the offset is
        // fixed at 0, so reading always starts at the beginning of the file.
        return FtpCommand.get(cn, new PathInfo(D.s(args[3]), D.s(args[1])), D.s(args[2]), 0L);
    }

    @Override
    public String name() {
        return "getString";
    }
}
