/*
 * Script function exists(cn, path). It checks its two arguments, turns the path text into a file
 * path with PathInfo, and asks the connection itself whether the path exists, returning that
 * answer to the script unchanged.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 判断文件或目录是否存在
 * 参数分别为：cn,path
 */
public class Exists implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The two bounds together demand exactly two arguments, and a null array is rejected with
        // the same message.
        if (args == null || args.length < 2 || args.length > 2) {
            throw new IscFtpException(ResManager.loadKDString("参数个数不匹配。", "Exists_0", "isc-iscb-platform-core"));
        }
        // A first argument that is not an FtpConnectionWrapper fails here with ClassCastException
        // rather than IscFtpException.
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        return cn.exists(PathInfo.getFilePath(D.s(args[1])));
    }

    @Override
    public String name() {
        return "exists";
    }
}
