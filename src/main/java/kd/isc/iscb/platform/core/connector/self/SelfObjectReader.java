/*
 * Reads entity records one id at a time. The constructor counts matching rows and opens an id-only
 * DataSet in the requested order. Each read takes the next id and loads the full record through
 * DynamicObjectReader using the requires map. close must be called to release the DataSet.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class SelfObjectReader implements ObjectReader<Map<String, Object>> {
  private String entity;
  private DataSet rows;
  private int count;
  private Map<String, Object> requires;

  SelfObjectReader(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys, boolean hasEntryFilter) {
    this.entity = entity;
    // The caller's map is changed in place, so "id" is always among the loaded fields.
    requires.put("id", 1);
    this.requires = requires;
    ORM orm = ORM.create();
    // When a filter reaches into an entry, both the count and the id query pass
    // DistinctChecker.INSTANCE, and the query also passes -1.
    if (hasEntryFilter) {
      this.count = orm.count("isc_retrievedata", entity, "id", qFilters, DistinctChecker.INSTANCE);
      this.rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys, -1, DistinctChecker.INSTANCE);
    } else {
      this.count = orm.count("isc_retrievedata", entity, qFilters);
      this.rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys);
    }
  }

  SelfObjectReader(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys) {
    this(entity, requires, qFilters, orderBys, false);
  }

  @Override
  public int getTotalCount() {
    return count;
  }

  @Override
  public Map<String, Object> read() {
    // Returns null once the ids are exhausted.
    if (rows.hasNext()) {
      Object id = formatPkValue(rows.next().get("id"));
      return innerRead(id);
    }
    return null;
  }

  public Map<String, Object> innerRead(Object id) {
    // When the system property ISC_READ_NEW_TX is exactly "true", each record loads in a new
    // transaction that try-with-resources closes.
    if ("true".equals(System.getProperty("ISC_READ_NEW_TX"))) {
      try (TXHandle tx = TX.requiresNew()) {
        return executeQuery(id);
      }
    } else {
      return executeQuery(id);
    }

  }

  private Map<String, Object> executeQuery(Object id) {
    Map<String, Object> src = DynamicObjectReader.read(entity, id, requires);
    // The mere presence of this key, whatever its value, adds the record's attachment list under
    // "$file_list".
    if (requires.containsKey("$supports_file_copy")) {
      List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entity, id);
      src.put("$file_list", attachmentList);
    }
    return src;
  }

  @Override
  public void close() {
    rows.close();
  }

  /**
   * A numeric id is normalized to a long through D.l, and any other id to a string through D.s. A
   * null id throws.
   */
  private static Object formatPkValue(Object id) {
    if (id == null) {
      throw new IscBizException(ResManager.loadKDString("根据条件查询到主键为null。", "SelfObjectReader_0", "isc-iscb-platform-core"));
    }
    if (id instanceof Number) {
      return D.l(id);
    }
    return D.s(id);
  }

}
