/*
 * Serializes a map of form fields into a multipart request body by handing each name and value to
 * a MultipartOutputStream built with the given charset and boundary. write streams to any
 * OutputStream. toByteArray buffers that output in memory, and toString decodes the buffer with
 * the same charset, so all three give the same content.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * HTTP请求体的MIME格式
 */
public class MultipartBody {
    private final Map<String, Object> form;
    private final String charset;
    private final String boundary;

    /**
     * 构造函数
     *
     * @param form         表单参数
     * @param charset      字符编码
     * @param boundary     边界字符串
     */
    public MultipartBody(Map<String, Object> form, String charset, String boundary) {
        this.form = form;
        this.charset = charset;
        this.boundary = boundary;
    }

    /**
     * A null or empty form still opens and closes the multipart stream but writes no fields, and
     * an IOException is rethrown through D.e.
     */
    public void write(OutputStream out) {
        try {
            try (MultipartOutputStream stream = new MultipartOutputStream(out, charset, boundary)) {
                if (form != null && form.size() > 0) {
                    for (Map.Entry<String, Object> en : form.entrySet()) {
                        String name = en.getKey();
                        Object value = en.getValue();
                        // A List value yields one part per element, all under the same name, so a
                        // form entry tags=[a, b] produces two parts named tags.
                        if (value instanceof List) {
                            for (Object v : (List<?>) value) {
                                stream.write(name, D.s(v));
                            }
                        } else {
                            stream.write(name, D.s(value));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw D.e(e);
        }
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out);
            return out.toByteArray();
        } finally {
            DbUtil.close(out);
        }
    }

    @Override
    public String toString() {
        try {
            return new String(toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            throw D.e(e);
        }
    }

}
