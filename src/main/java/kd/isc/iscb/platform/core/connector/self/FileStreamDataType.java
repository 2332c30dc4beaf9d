/*
 * Converts incoming values into FileByteStream objects and turns them back into maps for JSON
 * output, as a byte-stream data type built on AbstractByteStreamType.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.file.AbstractByteStreamType;

public class FileStreamDataType extends AbstractByteStreamType {

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null)
            return null;

        if (outerValue instanceof FileByteStream)
            return outerValue;
        // A map is passed to the FileByteStream constructor as the stream's map form; any value
        // other than null, a FileByteStream or a Map reaches the exception below.
        if (outerValue instanceof Map) {
            @SuppressWarnings("unchecked")
            FileByteStream bs = new FileByteStream((Map<String, Object>)outerValue);
            return bs;
        }
        String tips = ResManager.loadKDString("不支持将%s类型的值转换成附件流类型。", "FileStreamDataType_1", "isc-iscb-platform-core", outerValue.getClass().getName());
        throw new IllegalArgumentException(tips);
    }
    
    /**
     * Null passes through; any non-null value is cast to FileByteStream and replaced by its map.
     */
    public Object forJson(Object object) {
        if(object == null) return null;
        return ((FileByteStream)object).toMap();
    }
    
}
