// Stand-in for the host platform's tracing span: records the span's name, tag and duration in the debug log.
package kd.bos.trace.tracer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MemSpanTrace implements AutoCloseable {
	private static final Log LOG = LogFactory.getLog(MemSpanTrace.class);
	private final String name;
	private final String tag;
	private final long start = System.currentTimeMillis();

	private MemSpanTrace(String name, String tag) {
		this.name = name;
		this.tag = tag;
	}

	public static MemSpanTrace create(String name, String tag) {
		return new MemSpanTrace(name, tag);
	}

	@Override
	public void close() {
		LOG.debug("span " + name + "/" + tag + " " + (System.currentTimeMillis() - start) + " ms");
	}
}
