/*
 * Base for data copy providers that answers the source-side questions from the shared repository
 * accessors. The source metadata goes to AbstractDataRepository, and each source-named method maps
 * to the matching generic one, covering table, view, entity, query and struct checks.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;

/**
 * A provider whose source object answers come from the source metadata.
 */
public abstract class AbstractDataCopyProvider extends AbstractDataRepository implements DataCopyProvider {

	protected AbstractDataCopyProvider(DynamicObject sourceMeta) {
		super(sourceMeta);
	}

	@Override
	protected ConnectionWrapper getConnection() {
		// The repository's generic connection is taken to be the source connection here, the
		// counterpart of the consumer's target connection.
		return getSourceConnection();
	}

	@Override
	public DynamicObject getSourceSchema() {
		return getMeta();
	}

	@Override
	public boolean sourceIsTable() {
		return isTable();
	}

	@Override
	public Table getSourceTable() {
		return getTable();
	}

	@Override
	public String getSourceTableName() {
		return getTableName();
	}

	@Override
	public boolean sourceIsView() {
		return isView();
	}

	@Override
	public boolean sourceIsEntity() {
		return isEntity();
	}

	@Override
	public boolean sourceIsQuery() {
		return isQuery();
	}

	@Override
	public boolean sourceIsStruct() {
		return isStruct();
	}
}
