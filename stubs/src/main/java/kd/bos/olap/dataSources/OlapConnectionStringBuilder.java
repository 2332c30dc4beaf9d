// Stand-in for the host platform's OLAP connection string builder.
package kd.bos.olap.dataSources;

public class OlapConnectionStringBuilder {
	private String provider;
	private String dataSource;
	private String initialCatalog;

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setInitialCatalog(String initialCatalog) {
		this.initialCatalog = initialCatalog;
	}

	@Override
	public String toString() {
		return "Provider=" + provider + ";Data Source=" + dataSource + (initialCatalog == null ? "" : ";Initial Catalog=" + initialCatalog);
	}
}
