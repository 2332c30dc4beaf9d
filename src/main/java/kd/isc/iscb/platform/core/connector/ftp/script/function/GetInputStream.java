/*
 * Opens a remote file for reading by wrapping the connection, path and buffer options in a new
 * FtpByteStream.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.FtpByteStream;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 获取文件流 读取类使用的方法
 */
public class GetInputStream implements NativeFunction {

    @Override
    public String name() {
        return "getInputStream";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // No count check here, so at least three arguments are needed.
        FtpConnectionWrapper cn = (FtpConnectionWrapper) args[0];
        String dirPath = D.s(args[1]);
        String fileName = D.s(args[2]);
        // Without a fourth argument the buffer is 2,097,152 bytes (2 MB).
        int bufferSize = args.length > 3 ? D.i(args[3]) : 1024 * 1024 * 2;  // 获取保存文件的缓冲大小,默认为2M
        boolean keepBreakpoint = args.length > 4 ? D.x(args[4]) : false; // 是否保存断点信息，默认为false
        // Directory and file name are passed on exactly as given, without PathInfo normalization.
        return new FtpByteStream(cn, dirPath, fileName, bufferSize, keepBreakpoint);
    }
}
