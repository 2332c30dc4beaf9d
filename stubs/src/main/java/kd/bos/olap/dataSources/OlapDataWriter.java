// Stand-in for the host platform's OLAP writer contract.
package kd.bos.olap.dataSources;

public interface OlapDataWriter extends AutoCloseable {
	void setValues(Object[] values);

	void flush();

	@Override
	void close();
}
