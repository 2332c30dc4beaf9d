/*
 * Serializes FtpByteStream to JSON through its map form, the same form FtpStreamDataType.narrow
 * rebuilds from.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.util.Map;

import kd.isc.iscb.util.misc.Json;

public class FtpStreamSerializer implements Json.Serializer {

    public Class<?> getTargetClass() {
        return FtpByteStream.class;
    }

    public String toJson(Object o) {
        Map<String, Object> map = ((FtpByteStream)o).toMap();
        return Json.toString(map, true);
    }
}
