/*
 * Script function mkdir(cn, dirPath). After checking for exactly two arguments it normalises the
 * text with PathInfo.getDirPath and returns whatever FtpCommand.mkdir returns.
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
 * 创建目录
 * 参数分别为：cn,dirPath
 */
public class Mkdir implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Same count rule as rmdir and exists, so a null array or any count other than two raises
        // IscFtpException.
        if (args == null || args.length < 2 || args.length > 2) {
            throw new IscFtpException(ResManager.loadKDString("参数个数不匹配。", "Mkdir_0", "isc-iscb-platform-core"));
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        // Directory normalisation is used here, not file normalisation, matching rmdir and the
        // dirPath argument of putBytes.
        return FtpCommand.mkdir(cn, PathInfo.getDirPath(D.s(args[1])));
    }

    @Override
    public String name() {
        return "mkdir";
    }
}
