/*
 * Reads entity records in batches rather than one at a time. The buffer field holds the current
 * batch and index the next position in it. The batch size comes from TableUtil.getBatchSize, with
 * 300 as the fallback. Otherwise it opens, counts and closes exactly like SelfObjectReader, and
 * also adds "id" to the caller's requires map.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class SelfObjectReaderB implements ObjectReader<Map<String, Object>> {
  private String entity;
  private DataSet rows;
  private int count;
  private Map<String, Object> requires;
  /**
   * The buffer starts empty so the first read triggers a fetch.
   */
  private List<Map<String, Object>> buffer = Collections.emptyList();
  private int index = 0;
  private int batchSize;

  SelfObjectReaderB(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys, boolean hasEntryFilter) {
    this.entity = entity;
    requires.put("id", 1);
    this.requires = requires;
    batchSize = TableUtil.getBatchSize(requires, 300);
    ORM orm = ORM.create();
    if (hasEntryFilter) {
      this.count = orm.count("isc_retrievedata", entity, "id", qFilters, DistinctChecker.INSTANCE);
      this.rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys, -1, DistinctChecker.INSTANCE);
    } else {
      this.count = orm.count("isc_retrievedata", entity, qFilters);
      this.rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys);
    }
  }

  SelfObjectReaderB(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys) {
    this(entity, requires, qFilters, orderBys, false);
  }

  @Override
  public int getTotalCount() {
    return count;
  }

  @Override
  public Map<String, Object> read() {
    // Once the buffer is used up, up to batchSize ids are pulled from the DataSet. With a batch
    // size of 300 and 650 matching rows, the batches hold 300, 300 and 50 ids, and the next read
    // finds no ids and returns null.
    if (index >= buffer.size()) {
      // ID集合
      List<Object> idList = new ArrayList<Object>(batchSize);
      while (idList.size() < batchSize && rows.hasNext()) {
        Object id = formatPkValue(rows.next().get("id"));
        idList.add(id);
      }
      if (idList.isEmpty()) {
        buffer = Collections.emptyList();
        index = 0;
      } else {
        // Each batch is always loaded in a new transaction, regardless of ISC_READ_NEW_TX.
        try (TXHandle tx = TX.requiresNew()) {
          buffer = (List) DynamicObjectReader.read(entity, idList, requires);
          index = 0;
        }
      }
    }
    if (index >= buffer.size()) {
      return null;
    }
    Map<String, Object> src = buffer.get(index);
    // Attachments are fetched per record, using the id from the loaded record.
    if (requires.containsKey("$supports_file_copy")) {
      Object id = src.get("id");
      List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entity, id);
      src.put("$file_list", attachmentList);
    }
    index++;
    return src;
  }

  @Override
  public void close() {
    rows.close();
    // Dropping the buffer releases the last batch's records.
    buffer = null;
  }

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
