/*
 * Exposes the FTP script functions as one toolkit object. The constructor hands twelve
 * NativeFunction instances to the inherited register method of AbstractToolKit. Most of the
 * functions registered here take an FtpConnectionWrapper as their first script argument and do
 * their own argument handling. The toolkit's own NativeFunction methods do no work.
 */
package kd.isc.iscb.platform.core.connector.ftp.script;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.script.function.Delete;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Exists;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetInputStream;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetString;
import kd.isc.iscb.platform.core.connector.ftp.script.function.List;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Mkdir;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutInputStream;
import kd.isc.iscb.platform.core.connector.ftp.script.function.ReadLine;
import kd.isc.iscb.platform.core.connector.ftp.script.function.ReadRow;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Rmdir;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * FTP工具类
 */
public class FtpToolKit extends AbstractToolKit implements NativeFunction {

    /**
     * Registration runs once for each new toolkit, so each instance carries its own set of
     * function objects; the List registered first is the FTP listing function of this package, not
     * java.util.List.
     */
    public FtpToolKit() {
        register(new List());
        register(new GetBytes());
        register(new GetString());
        register(new Delete());
        register(new PutBytes());
        register(new PutInputStream());
        register(new Rmdir());
        register(new Mkdir());
        register(new Exists());
        register(new GetInputStream());
        register(new ReadLine());
        register(new ReadRow());
    }

    /**
     * Returns false for every object, whatever is passed in.
     */
    public boolean isFor(Object object) {
        return false;
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        return null;
    }
}
