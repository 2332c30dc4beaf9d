/*
 * Serializes a FileByteStream to JSON by turning it into its map form and passing that map to
 * Json.toString with the flag true.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Map;

import kd.isc.iscb.util.misc.Json;

public class FileByteStreamSerializer implements Json.Serializer {

    @Override
    public Class<?> getTargetClass() {
        return FileByteStream.class;
    }

    @Override
    public String toJson(Object obj) {
        Map<String, Object> map = ((FileByteStream)obj).toMap();
        return Json.toString(map, true);
    }

}
