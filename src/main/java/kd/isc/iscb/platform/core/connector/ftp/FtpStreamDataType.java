/*
 * Converts values to and from the FTP byte stream type. narrow accepts an existing stream or
 * rebuilds one from its map form, and forJson turns a stream back into a map.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.file.AbstractByteStreamType;

public class FtpStreamDataType extends AbstractByteStreamType {

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            return null;
        }
        if (outerValue instanceof FtpByteStream) {
            return outerValue;
        }
        if (outerValue instanceof Map) {
            // A raw Map cast; the FtpByteStream map constructor reads its keys.
            return new FtpByteStream((Map) outerValue);
        }
        // Any other type, such as a String, is rejected, with its runtime class name in the
        // message.
        String tips = ResManager.loadKDString("不支持将%s类型的值转换成FTP数据流类型。", "FtpStreamDataType_1", "isc-iscb-platform-core", outerValue.getClass().getName());
        throw new IllegalArgumentException(tips);
    }

    public Object forJson(Object object) {
        if (object == null) {
            return null;
        }
        return ((FtpByteStream) object).toMap();
    }
}
