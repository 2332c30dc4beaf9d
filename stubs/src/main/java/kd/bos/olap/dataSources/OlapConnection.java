// Stand-in for the host platform's OLAP client connection. The OLAP server is proprietary and not available on this
// machine: opening a connection gives a clear error, and so does any command on a connection that is not open.
package kd.bos.olap.dataSources;

import kd.bos.exception.KDException;

public class OlapConnection {
	private final String connectionString;
	private String userName;

	public OlapConnection(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		// the password would go to the OLAP server at Open(); there is none here
	}

	public void Open() {
		throw unavailable();
	}

	KDException unavailable() {
		return new KDException("OLAP server not available on this machine (" + connectionString + ", user " + userName + ")");
	}

	public void close() {
		// never opened (Open() always fails here), so nothing to release
	}
}
