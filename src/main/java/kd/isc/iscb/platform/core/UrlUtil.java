/*
 * Loads /iscb/url.properties from the classpath once, when the class is loaded, and answers key
 * lookups from that shared Properties table. An IOException during loading is only logged, which
 * leaves the table empty, so later lookups fall back to the default value.
 */
package kd.isc.iscb.platform.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DbUtil;

public class UrlUtil {
    private static final Log logger = LogFactory.getLog(UrlUtil.class);
    private static final Properties properties = new Properties();
    static {
        InputStream in = null;
        try {
            in = UrlUtil.class.getResourceAsStream("/iscb/url.properties");
            properties.load(in);
        } catch (IOException e) {
            logger.warn("从配置文件获取IP信息失败：", e);
        } finally {
            DbUtil.close(in);
        }
    }

    /**
     * 通过key获取配置文件中的value
     */
    public static String getValues(String key) {

        String s = properties.getProperty(key);
        // A key that is absent yields a single space instead of null, so callers always receive a
        // non-null string.
        if (s == null) {
            return " ";
        }
        return properties.getProperty(key);
    }
}
