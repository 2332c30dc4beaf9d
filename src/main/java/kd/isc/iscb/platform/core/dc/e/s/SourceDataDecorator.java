/*
 * Defines a step that enriches a source data row in place before it is copied, such as values read
 * from other tables. Each implementation is exposed as a shared constant on the interface.
 * registerLine lets an implementation add its own line to the copy debugger.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;

/**
 * 修饰源数据，如从其它表取值
 *
 */
public interface SourceDataDecorator {

	/**
	 * Interface fields are implicitly static final, so each decorator is a single instance shared
	 * by every caller.
	 */
	SourceDataDecorator SCRIPT = new ScriptDataDecorator();
	SourceDataDecorator ENTRY_TABLE = new EntryTableDataDecorator();
	SourceDataDecorator REF_TABLE = new RefTableDataDecorator();
	SourceDataDecorator TIMESTAMP = new TimeStampDataDecorator();
	SourceDataDecorator EVENT_DATA_DECORATOR = new EventDataDecorator();

	void decorate(Map<String, Object> data, DataCopyProvider param);

	void registerLine(DataCopyParam dataCopyParam);
}
