/*
 * Reads one line of text from an input stream given as the first script argument.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.io.IOException;
import java.io.InputStream;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 按行读取
 */
public class ReadLine implements NativeFunction {

    @Override
    public String name() {
        return "readLine";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        InputStream stream = (InputStream) args[0];
        // A single argument means UTF-8; a second argument names the charset.
        String charset = args.length < 2 ? "UTF-8" : D.s(args[1]);
        try {
            return FtpUtil.readLine(stream, charset);
        } catch (IOException e) {
            // call declares no checked exceptions, so whatever D.e builds from the IOException
            // must be unchecked.
            throw D.e(e);
        }
    }
}
