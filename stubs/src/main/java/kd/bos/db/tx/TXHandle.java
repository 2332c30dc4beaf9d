// Stand-in for the host's transaction scope: close() commits (or rolls back after markRollback) the transaction it
// began and brings back the one it suspended.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

	private final TXHandle previous;
	private final boolean owner;
	private TXHandle root;
	private boolean rollback;
	Connection cn;

	TXHandle(TXHandle previous, boolean owner) {
		this.previous = previous;
		this.owner = owner;
		if (!owner) {
			this.root = previous;
			this.cn = previous.cn;
		}
	}

	public void markRollback() {
		if (owner) {
			rollback = true;
		} else {
			root.markRollback();
		}
	}

	@Override
	public void close() {
		if (!owner) {
			return;
		}
		TX.CURRENT.set(previous);
		if (cn == null) {
			return;
		}
		try {
			if (rollback) {
				cn.rollback();
			} else {
				cn.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			try {
				cn.close();
			} catch (SQLException e) {
				// closing only
			}
		}
	}
}
