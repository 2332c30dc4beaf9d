// Stand-in for the host platform's OLAP result reader contract.
package kd.bos.olap.dataSources;

public interface OlapDataReader {
	boolean next();

	int getFieldCount();

	String getFieldName(int index);

	void getValues(Object[] values);

	void close();
}
