/*
 * An InputStream that fetches bytes in chunks from the subclass's readNextChunck(offset, limit)
 * and serves them one at a time, counting a running offset. A chunk shorter than limit marks the
 * last one, so no fetch follows it. toMap records limit, offset and the subclass's own entries,
 * and the map constructor rebuilds the stream, resuming at the saved offset only when
 * keepBreakpoint is true.
 */
package kd.isc.iscb.platform.core.sf.file;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;

public abstract class AbstractByteStream extends InputStream {

	private final int limit;

	private byte[] buffer;
	private int bufferIndex;
	private long offset;
	private boolean hasMore;
	private final boolean keepBreakpoint;

	public AbstractByteStream(boolean keepBreakpoint, int bufferSize) {
		this.keepBreakpoint = keepBreakpoint;
		// 缓冲区大小限制在1MB到8MB之间
		this.limit = Math.min(8388608, Math.max(1048576, bufferSize));
		resetBuffer();
	}

	private void resetBuffer() {
		buffer = new byte[0];
		bufferIndex = 0;
		offset = 0;
		hasMore = true;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> collectMap = collectMap();
		Map<String, Object> map = new LinkedHashMap<String, Object>(collectMap);
		map.put("limit", limit);
		map.put("keepBreakpoint", keepBreakpoint);
		map.put("offset", offset);
		return Collections.unmodifiableMap(map);
	}

	/**
	 * limit is taken as stored, without clamping; resetBuffer runs first because it zeroes offset,
	 * which is then restored only when keepBreakpoint is set.
	 */
	public AbstractByteStream(Map<String, Object> map) {
		limit = D.i(map.get("limit"));
		resetBuffer();
		keepBreakpoint = D.x(map.get("keepBreakpoint"));
		if (keepBreakpoint) {
			offset = D.l(map.get("offset"));
		}
	}

	public final int read() {
		if (bufferIndex < buffer.length) {
			offset++;
			// The mask maps a signed byte into 0 to 255 (byte -1 gives 255), so -1 is only ever
			// returned for end of stream.
			return (int) (buffer[bufferIndex++]) & 0x00FF;
		}
		if (!hasMore) {
			close();
			return -1;
		}
		if (isReadNextChunck(offset, limit)) {
			offset++;
			return (int) (buffer[bufferIndex++]) & 0x00FF;
		}
		close();
		return -1;
	}

	/**
	 * Checks for cancellation before each fetch; with limit 1048576, a 300000-byte chunk sets
	 * hasMore false, so the next exhausted read returns -1 without fetching, and an empty chunk
	 * ends the stream at once.
	 */
	private boolean isReadNextChunck(long offset, int limit) {
		SignalManager.checkCancelSignal();
		byte[] buffer = readNextChunck(offset, limit);
		int r = buffer.length;
		this.hasMore = r >= this.limit;
		this.buffer = buffer;
		this.bufferIndex = 0;
		return r > 0;
	}

	public void close() {
		buffer = new byte[0];
	}

	public boolean supportKeepBreakpoint() {
		return keepBreakpoint;
	}

	public abstract String getFileName();

	protected abstract byte[] readNextChunck(long offset, int limit);

	protected abstract Map<String, Object> collectMap();

	public long getOffset() {
		return offset;
	}
}
