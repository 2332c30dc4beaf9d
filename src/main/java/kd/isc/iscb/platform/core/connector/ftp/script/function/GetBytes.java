/*
 * Script function getBytes(cn, dirPath, fileName[, offset]). It accepts three or four arguments
 * and hands a binary PathInfo for the directory, the file name and a start offset to
 * FtpCommand.get.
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
 * 按字节读取文件，可从指定位置开始
 * 参数分别为：cn,dirPath,fileName[,offset]
 */
public class GetBytes implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args == null || args.length < 3 || args.length > 4) {
            throw new IscFtpException(ResManager.loadKDString("参数个数不匹配。", "GetBytes_0", "isc-iscb-platform-core"));
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        // Without a fourth argument reading starts at offset 0, while getBytes(cn, dir, name, 100)
        // starts at offset 100.
        long offset = args.length > 3 ? D.l(args[3]) : 0L;
        // The literal BIN marks the read as binary, and GetString puts a charset in the same slot.
        return FtpCommand.get(cn, new PathInfo("BIN", D.s(args[1])), D.s(args[2]), offset);
    }

    @Override
    public String name() {
        return "getBytes";
    }
}
