/*
 * Reads plain rows of selected header columns from one query, with no per-record loading. Each
 * read copies every column of the next row into a map keyed by field name, and duplicates "id"
 * under "$id". Returns null when the rows run out, and close releases the DataSet.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.io.ObjectReader;

public class SelfObjectReaderX implements ObjectReader<Map<String, Object>> {
  private DataSet rows;
  private int count;

  SelfObjectReaderX(String entity, String requires, QFilter[] qFilters, String orderBys) {
    ORM orm = ORM.create();
    this.count = orm.count("isc_retrievedata", entity, qFilters);
    this.rows = orm.queryDataSet("isc_retrievedata", entity, requires, qFilters, orderBys);
  }

  @Override
  public int getTotalCount() {
    return count;
  }

  @Override
  public Map<String, Object> read() {
    if (rows.hasNext()) {
      Row row = rows.next();
      RowMeta meta = rows.getRowMeta();
      int fieldCount = meta.getFieldCount();
      Map<String, Object> map = new HashMap<String, Object>(fieldCount);
      for (int i = 0; i < fieldCount; i++) {
        Field field = meta.getField(i);
        map.put(field.getName(), row.get(i));
      }
      // This relies on "id" being among the queried columns, which RetrieveData.get always adds.
      map.put("$id", map.get("id"));
      return map;
    }
    return null;
  }

  @Override
  public void close() {
    rows.close();
  }

}
