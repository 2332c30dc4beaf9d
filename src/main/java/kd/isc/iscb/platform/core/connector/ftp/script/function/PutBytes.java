/*
 * Script function putBytes(cn, dirPath, fileName, content[, isUpdate]). It splits the target into
 * a directory and a file name through PathInfo and hands the content, unconverted, to
 * FtpCommand.put, and PutInputStream reuses this call after its own type check.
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
 * 上传字节内容为文件，默认覆盖已有文件
 * 参数分别为：cn,dirPath,fileName,content[,isUpdate]
 */
public class PutBytes implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args == null || args.length < 4 || args.length > 5) {
            throw new IscFtpException(ResManager.loadKDString("参数个数不匹配。", "PutBytes_0", "isc-iscb-platform-core"));
        }
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        // With four arguments the short-circuit yields true, so overwriting is the default and
        // only a fifth argument can turn it off.
        boolean isUpdate = args.length < 5 || D.x(args[4]);
        // The content is passed on as received, which is what lets PutInputStream send a stream
        // through this same path.
        return FtpCommand.put(cn, PathInfo.getDirPath(D.s(args[1])), PathInfo.getFileName(D.s(args[2])), args[3], isUpdate);
    }

    @Override
    public String name() {
        return "putBytes";
    }
}
