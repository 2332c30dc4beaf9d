/*
 * Variant of putBytes that only adds a check that the fourth argument is an InputStream and then
 * delegates to PutBytes.call, and it never closes the stream.
 */
package kd.isc.iscb.platform.core.connector.ftp.script.function;

import java.io.InputStream;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;

/**
 * 上传输入流为文件，默认覆盖已有文件；输入流由调用者关闭。
 * 参数分别为：cn,dirPath,fileName,inputStream[,isUpdate]
 */
public class PutInputStream extends PutBytes {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // With a null array or three or fewer arguments the check is skipped and PutBytes reports
        // the count error instead, while a null fourth argument fails instanceof and is rejected
        // here.
        if (args != null && args.length > 3 && !(args[3] instanceof InputStream)) {
            throw new IscFtpException(ResManager.loadKDString("第4个参数必须是输入流。", "PutInputStream_0", "isc-iscb-platform-core"));
        }
        return super.call(ctx, args);
    }

    @Override
    public String name() {
        return "putInputStream";
    }
}
