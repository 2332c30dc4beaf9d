/*
 * Wraps another ObjectReader and passes its rows through, turning DataRow rows into maps. A row
 * that fails the Filter is tagged with IGNORE_TAG and IGNORE_REASON instead of being dropped, so
 * downstream code can test it with isIgnored. Count and close go straight to the wrapped reader.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class MarkedReader implements ObjectReader {

	private ObjectReader reader;
	private Filter filter;

	public MarkedReader(ObjectReader reader, Filter filter) {
		this.reader = reader;
		this.filter = filter;
	}

	@Override
	public int getTotalCount() {
		return reader.getTotalCount();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, Object> read() {
		Object obj = reader.read();
		if (obj == null) {
			return null;
		}
		if (obj instanceof Map) {
			Map<String, Object> data = obj instanceof DataRow ? ((DataRow) obj).toMap() : (Map) obj;
			// A row whose #FILTER_IGNORE entry passes this check is returned as is, without being
			// tested against the filter or tagged.
			if (D.x(data.get("#FILTER_IGNORE"))) {
				return data;
			}
			if (!filter.matches(data)) {
				data.put(IGNORE_TAG, true);
				data.put(IGNORE_REASON, String.format(ResManager.loadKDString("不满足集成方案或启动方案的过滤条件:%s", "MarkedReader_0", "isc-iscb-platform-core"), D.s(filter)));
			}
			return data;
		}
		// Any value other than null or a map ends the read with an error naming the value's class
		// and content.
		throw new IscBizException(String.format(ResManager.loadKDString("源端获取到的数据不是map类型,而是%1$s类型,对应值为：%2$s", "MarkedReader_3", "isc-iscb-platform-core"), obj.getClass(), obj));
	}

	public void close() {
		reader.close();
	}

	public static final String IGNORE_TAG = "#_IGNORE_TAG";
	public static final String IGNORE_REASON = "#_IGNORE_REASON";

	public static boolean isIgnored(Map<String, Object> data) {
		return D.x(data.get(IGNORE_TAG));
	}

}
