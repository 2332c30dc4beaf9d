// Stand-in for the host's ORM: counts and queries on the stand-in entity store.
package kd.bos.orm;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class ORM {

	private final ORMHint hint = new ORMHint();

	public static ORM create() {
		return new ORM();
	}

	public ORMHint hint() {
		return hint;
	}

	public int count(String algoKey, String entity, QFilter[] filters) {
		return EntityStore.count(EntityMetadataCache.getDataEntityType(entity), filters, false);
	}

	/** distinct: a distinct hint (the product's checker); when given, each object counts once. */
	public int count(String algoKey, String entity, String fields, QFilter[] filters, Object distinct) {
		return EntityStore.count(EntityMetadataCache.getDataEntityType(entity), filters, distinct != null);
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entity, fields, filters, orderBys, -1, null);
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBys,
			int top, Object distinct) {
		return new DataSet(EntityStore.queryRows(EntityMetadataCache.getDataEntityType(entity), fields, filters,
				orderBys, top, distinct != null));
	}

	/** The objects that match, as objects of the entity (its field kinds, entries and references), like a load. */
	public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		DynamicObjectCollection result = new DynamicObjectCollection(type, null);
		result.addAll(Arrays.asList(EntityStore.load(type, EntityStore.ids(type, filters, null, -1))));
		return result;
	}

	public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, fields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
