/*
 * Streams query results from an OLAP cube as one map per row. The constructor runs the query at
 * once and records the column count. Each read advances the underlying reader and builds an
 * ordered map of column name to value, returning null when no rows remain. close releases the
 * reader and only logs failures.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * @Description: 多维数据库读取器
 */
public class OlapReader implements ObjectReader<Map<String, Object>>, OlapConstant {

    private static final Log log = LogFactory.getLog(OlapReader.class);

    private OlapDataReader olapDataReader;
    private int fieldCount;
    private List<String> dimensions;

    public OlapReader(OlapCommand queryCmd, List<String> dimensions) {
        // The query runs here, so constructing the reader already calls the cube.
        olapDataReader = queryCmd.executeReader(StringMetadataBuilder.INSTANCE);
        fieldCount = olapDataReader.getFieldCount();
        this.dimensions = dimensions;
    }

    @Override
    public int getTotalCount() {
        // Reports -1 instead of a row count.
        return -1;
    }

    @Override
    public Map<String, Object> read() {
        try {
            Object[] values = new Object[fieldCount];
            if (!olapDataReader.next()) {
                return null;
            }
            olapDataReader.getValues(values);
            // LinkedHashMap keeps the columns in reader order. A new array and map are built for
            // each row, so returned maps are never reused.
            Map<String, Object> result = new LinkedHashMap<>(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                result.put(olapDataReader.getFieldName(i), values[i]);
            }
            return result;
        } catch (Exception e) {
            // Any failure while reading is wrapped in IscBizException with a localized message.
            throw new IscBizException(ResManager.loadKDString("读取多维数据库数据失败，原因：", "OlapReader_0", "isc-iscb-platform-core", new Object[0]), e);
        }
    }

    @Override
    public void close() {
        // Close failures are logged and swallowed, so close never throws.
        if (olapDataReader != null) {
            try {
                olapDataReader.close();
            } catch (Exception e) {
                log.error("关闭olapDataReader失败，原因：", e);
            }
        }
    }

}
