/*
 * Small stream and path helpers; IOExceptions leave as the unchecked exception from D.e. read
 * collects a whole stream as UTF-8 text. readBytes fills a buffer up to a limit and can first skip
 * to an offset. checkFilePath rejects a path by its pattern before the path is used.
 */
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {

	/**
	 * Refuses a path that climbs out of its folder ("..") or holds a NUL character.
	 */
	public static void checkFilePath(String path) {
		// Backslashes become slashes first, so "a\..\b" and "a/../b" are tested alike. ".." is
		// refused only as a whole path segment: "../x" and "x/.." are rejected, "a..b" passes, and
		// so does null? No: null is refused too.
		if (path == null || path.indexOf('\0') >= 0 || path.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?")) {
			throw new IscBizException(String.format(ResManager.loadKDString("文件路径（%s）不合法。", "FileUtil_0",
					"isc-iscb-platform-core", new Object[0]), path));
		}
	}

	/**
	 * The whole stream as UTF-8 text; the stream is left open.
	 */
	public static String read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * Up to limit bytes from the stream; fewer only at its end (an empty array there).
	 */
	public static byte[] readBytes(InputStream in, int limit) {
		try {
			// The whole limit is allocated up front, even when the stream is shorter; a negative
			// limit throws NegativeArraySizeException.
			byte[] buf = new byte[limit];
			int total = 0;
			while (total < limit) {
				// read may return fewer bytes than asked for, so the loop keeps going until it
				// reaches the limit or the end of the stream.
				int n = in.read(buf, total, limit - total);
				if (n < 0) {
					break;
				}
				total += n;
			}
			// A full buffer is returned as is, otherwise a trimmed copy: with limit 10 and 4 bytes
			// left, the result is a 4-byte array.
			return total == limit ? buf : Arrays.copyOf(buf, total);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * Up to limit bytes from the given offset of the stream.
	 */
	public static byte[] readBytes(InputStream in, long offset, int limit) {
		try {
			long left = offset;
			while (left > 0) {
				long n = in.skip(left);
				// skip can return 0 without being at the end. Reading one byte tells the end of
				// the stream apart from a stall, and that byte counts as skipped.
				if (n <= 0) {
					if (in.read() < 0) {
						// An offset past the end of the stream gives an empty array.
						return new byte[0];
					}
					n = 1;
				}
				left -= n;
			}
			return readBytes(in, limit);
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
