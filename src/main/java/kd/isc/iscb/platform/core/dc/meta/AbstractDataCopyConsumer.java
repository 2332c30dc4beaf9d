/*
 * Base for data copy consumers that answers the target-side questions from the shared repository
 * accessors. It passes the metadata given at construction to AbstractDataRepository and maps each
 * target-named method to the matching generic one.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;

/**
 * A consumer whose target object answers come from the target metadata.
 */
public abstract class AbstractDataCopyConsumer extends AbstractDataRepository implements DataCopyConsumer {

	protected AbstractDataCopyConsumer(DynamicObject targetMeta) {
		super(targetMeta);
	}

	@Override
	protected ConnectionWrapper getConnection() {
		// The repository's generic connection is taken to be the target connection, so subclasses
		// supply it through getTargetConnection.
		return getTargetConnection();
	}

	@Override
	public DynamicObject getTargetSchema() {
		return getMeta();
	}

	@Override
	public Table getTargetTable() {
		return getTable();
	}

	@Override
	public boolean targetIsTable() {
		return isTable();
	}

	@Override
	public boolean targetIsEntity() {
		return isEntity();
	}

	@Override
	public boolean targetIsService() {
		return isService();
	}
}
