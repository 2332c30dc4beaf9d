// Stand-in for the host platform's OLAP command: it runs on the OLAP server, which is not available on this machine.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {
	private final OlapConnection connection;

	public OlapCommand(OlapConnection connection, Object commandInfo) {
		this.connection = connection;
	}

	public PropertyBag executeFunction() {
		throw connection.unavailable();
	}

	public OlapDataReader executeReader(StringMetadataBuilder builder) {
		throw connection.unavailable();
	}

	public OlapDataWriter CreateWriter() {
		throw connection.unavailable();
	}
}
