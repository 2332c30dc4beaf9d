/*
 * Reads one delimited row from an input stream given as the first script argument.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.io.IOException;
import java.io.InputStream;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 按指定字符读取
 */
public class ReadRow implements NativeFunction {

    @Override
    public String name() {
        return "readRow";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        InputStream stream = (InputStream) args[0];
        // Only the first character of the second argument counts: ";|" gives ';'. An empty string
        // fails in charAt.
        char delimiter = args.length < 2 ? ',' : D.s(args[1]).charAt(0);
        // The charset is the third argument, so choosing a charset also requires giving the
        // delimiter.
        String charset = args.length < 3 ? "UTF-8" : D.s(args[2]);
        try {
            return FtpUtil.readRow(stream, delimiter, charset);
        } catch (IOException e) {
            throw D.e(e);
        }
    }
}
