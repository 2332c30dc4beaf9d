/*
 * Helpers for an FTP connector: they wrap byte arrays or streams as input streams, resolve a
 * connection number to an FTP connection wrapper, read whole streams, parse read-size limits,
 * split names and extensions out of paths, parse delimited rows one line at a time, and filter
 * directory listings by entry type. Row parsing goes readRow, then innerReadRow, then
 * innerReadLine, which skips blank lines and strips a UTF-8 BOM. After that, read hands each field
 * to readQuotedString or readSimpleString, and all of them share one StringReader and one row
 * list. The listing helpers either call cn.list or take a given list, drop "." and "..", and keep
 * entries of the requested type.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 工具类
 */
@SuppressWarnings("unchecked")
public class FtpUtil {
	public static final Log LOG = LogFactory.getLog(FtpUtil.class);
	public static final char SLASH = '/';
	public static final String SLASH_STR = "/";
	public static final char BACKSLASH = '\\';
	public static final char UNIX_SEPARATOR = '/';
	public static final char WINDOWS_SEPARATOR = '\\';
	public static final int INDEX_NOT_FOUND = -1;
	public static final char DOT = '.';
	public static final char CR = '\r';
	public static final char LF = '\n';
	/**
	 * Default ceiling is 1024*1024*50 = 52,428,800 bytes, which getMaxFileSize uses unless the
	 * ISC_MAX_FILE_SIZE system property is set.
	 */
	private static final long MAX_FILE_SIZE = 1024 * 1024 * 50;

	/**
	 * 获取写入的文件流
	 * 
	 * @param fileContent 参数
	 * @return 文件流
	 */
	public static InputStream getFileStream(Object fileContent) {
		// Null content gives a null stream rather than an exception, so callers must handle null.
		if (fileContent == null) {
			return null;
		}

		InputStream ins = null;
		if (fileContent instanceof byte[]) {
			ins = new ByteArrayInputStream((byte[]) fileContent);
		} else if (fileContent instanceof InputStream) {
			// The caller's stream is returned as it is, so the caller still owns it and must close
			// it.
			ins = (InputStream) fileContent;
		} else {
			// Any other type, for example a String, is rejected, and its canonical class name is
			// formatted into the message.
			throw new IscFtpException(ResManager.loadKDString("不支持的参数类型 %s。", "FtpUtil_0",
					"isc-iscb-platform-core"), fileContent.getClass().getCanonicalName());
		}

		return ins;
	}

	/**
	 * 获得FTP连接高级用法连接的DBLINK id
	 */
	public static DynamicObject getDbLinkId(String cnNumber) {
		if (StringUtil.isEmpty(cnNumber)) {
			throw new IscFtpException(ResManager.loadKDString("连接编码不能为空。", "FtpUtil_1", "isc-iscb-platform-core"));
		}

		DynamicObject database = ConnectionConfig.getByNumber(cnNumber);
		return database;
	}

	/**
	 * 获得FTP连接高级用法的连接实例
	 */
	public static FtpConnectionWrapper getFtpConnection(String cnNumber) {
		DynamicObject database = getDbLinkId(cnNumber);
		// The record's "id" selects the pooled connection, and the cast fails if that connection
		// is not an FTP wrapper.
		ConnectionWrapper cn = ConnectionManager.getConnection(database.getLong("id"));
		return (FtpConnectionWrapper) cn;
	}

	/**
	 * Reads to end of stream in 8 KB chunks without closing the input and without any size limit.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			int readSize;
			while ((readSize = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, readSize);
				outputStream.flush();
			}
			return outputStream.toByteArray();
		}
	}
	public static String readString(Charset charset, InputStream inputStream) throws IOException {
		byte[] bytes = readBytes(inputStream);
		return new String(bytes, charset);
	}

	/**
	 * 获取最大可读文件大小
	 * @param sizeText 大小字符串，如 200kb 5m 300b
	 * @return 最大可读文件大小（字节）
	 */
	public static long getMaxFileSize(String sizeText) {
		// A set system property replaces the 50 MB default as the ceiling, and every parsed size
		// is capped by it.
		long maxFileSize = System.getProperty("ISC_MAX_FILE_SIZE") == null ? MAX_FILE_SIZE
				: D.l(System.getProperty("ISC_MAX_FILE_SIZE"));
		if (StringUtil.isEmpty(sizeText)) {
			return maxFileSize;
		}
		long maxSize;
		sizeText = sizeText.toUpperCase(Locale.ENGLISH);
		// KB is tested before B because "200KB" also ends with B; "200kb" becomes 200*1024 =
		// 204,800 bytes, "300b" becomes 300 and "5m" becomes 5,242,880.
		if (sizeText.endsWith("KB")) {
			maxSize = D.l(sizeText.substring(0, sizeText.indexOf("KB"))) * 1024;
		} else if (sizeText.endsWith("B")) {
			maxSize = D.l(sizeText.substring(0, sizeText.indexOf('B')));
		} else if (sizeText.endsWith("M")) {
			maxSize = D.l(sizeText.substring(0, sizeText.indexOf('M'))) * 1024 * 1024;
		} else {
			throw new IscFtpException(ResManager.loadKDString("[最大可读文件大小]解析失败。", "FtpUtil_7", "isc-iscb-platform-core"));
		}
		// The request can only lower the limit: with the default ceiling, "100m" yields
		// 52,428,800.
		return Math.min(maxFileSize, maxSize);
	}

	/**
	 * 获取文件名
	 * @param filePath 文件路径
	 * @return 文件名
	 */
	public static String getName(String filePath) {
		if (null == filePath) {
			return null;
		}
		int len = filePath.length();
		if (0 == len) {
			return filePath;
		}
		// Only one trailing separator is dropped, so "a/b/" gives "b" but "a//" gives "".
		if (isFileSeparator(filePath.charAt(len - 1))) {
			len--;
		}

		int begin = 0;
		char c;
		// The scan runs backwards to the last separator; with none, begin stays 0 and the whole
		// string is the name, e.g. "file.txt".
		for (int i = len - 1; i > -1; i--) {
			c = filePath.charAt(i);
			if (isFileSeparator(c)) {
				begin = i + 1;
				break;
			}
		}

		return filePath.substring(begin, len);
	}

	/**
	 * 给定字符是否为斜杠（'/'）或者反斜杠（'\'）
	 * @param c 字符
	 * @return 是否为斜杠
	 */
	public static boolean isFileSeparator(char c) {
		return '/' == c || '\\' == c;
	}

	public static String getSuffix(String fileName) {
		return extName(fileName);
	}

	/**
	 * 获得文件后缀名<br>
	 * fileName 文件名
	 *
	 * @return 扩展名
	 */
	public static String extName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// The last dot wins, so "archive.tar.gz" gives "gz"; with no dot the result is "", and
		// null is returned only for null input.
		int index = fileName.lastIndexOf(DOT);
		if (index == INDEX_NOT_FOUND) {
			return "";
		} else {
			// For "dir.v1/readme" the text after the dot holds a separator, so the dot belongs to
			// a directory and "" is returned.
			String ext = fileName.substring(index + 1);
			// 扩展名中不能包含路径相关的符号
			return containsAny(ext, UNIX_SEPARATOR, WINDOWS_SEPARATOR) ? "" : ext;
		}
	}

	/**
	 * 查找指定字符串是否包含指定字符列表中的任意一个字符
	 *
	 * @param text 指定字符串
	 * @param testChars 需要检查的字符数组
	 * @return 是否包含任意一个字符
	 */
	public static boolean containsAny(String text, char... testChars) {
		// Null or empty text is always false.
		if (!StringUtil.isEmpty(text)) {
			int len = text.length();
			for (int i = 0; i < len; i++) {
				if (contains(testChars, text.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 判断字符是否在字符数组中
	 *
	 * @param array 字符数组
	 * @param value 被检查的字符
	 * @return 是否包含
	 */
	public static boolean contains(char[] array, char value){
		return indexOf(array, value) != INDEX_NOT_FOUND;
	}

	/**
	 * 返回数组中指定元素所在位置，未找到返回{@link #INDEX_NOT_FOUND}
	 *
	 * @param array 数组
	 * @param value 被检查的元素
	 * @return 数组中元素的索引
	 */
	public static int indexOf(final char[] array, char value) {
		// A null array counts as not found.
		if (null != array) {
			for (int i = 0; i < array.length; i++) {
				if (value == array[i]) {
					return i;
				}
			}
		}
		return INDEX_NOT_FOUND;
	}

	public static String readLine(InputStream stream) throws IOException {
		return innerReadLine(stream, StandardCharsets.UTF_8);
	}

	public static String readLine(InputStream stream, String charset) throws IOException {
		return innerReadLine(stream, getCharset(charset));
	}

	/**
	 * Only these three names are accepted, case-insensitively; anything else, including null,
	 * throws UnsupportedOperationException.
	 */
	private static Charset getCharset(String charset) {
		if ("UTF-8".equalsIgnoreCase(charset)) {
			return StandardCharsets.UTF_8;
		}
		if ("GBK".equalsIgnoreCase(charset)) {
			return Charset.forName("GBK");
		}
		if ("ISO-8859-1".equalsIgnoreCase(charset)) {
			return StandardCharsets.ISO_8859_1;
		}
		throw new UnsupportedOperationException(charset);
	}

	private static String innerReadLine(InputStream stream, Charset charset) throws IOException {
		// Leading CR and LF bytes are skipped, so blank lines never come back as empty strings,
		// and null means end of stream.
		int b = readFirstByte(stream);
		if (b < 0) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(b);
		// The CR or LF that ends the line is consumed; for CRLF the leftover LF is skipped by
		// readFirstByte on the next call.
		while ((b = stream.read()) >= 0 && b != CR && b != LF) {
			bos.write(b);
		}
		byte[] bytes = bos.toByteArray();
		// 处理BOM
		if (StandardCharsets.UTF_8 == charset && bytes.length >= 3) {
			byte bom0 = (byte)0xEF;
			byte bom1 = (byte)0xbb;
			byte bom2 = (byte)0xbf;
			if (bytes[0] == bom0 && bytes[1] == bom1 && bytes[2] == bom2) {
				bytes = Arrays.copyOfRange(bytes, 3, bytes.length);
			}
		}
		return new String(bytes, charset);
	}

	private static int readFirstByte(InputStream stream) throws IOException {
		int b;
		while ((b = stream.read()) >= 0) {
			if (b != CR && b != LF) {
				return b;
			}
		}
		return -1;
	}

	public static List<String> readRow(InputStream stream, char delimiter) throws IOException {
		return innerReadRow(stream, delimiter, StandardCharsets.UTF_8);
	}

	public static List<String> readRow(InputStream stream, char delimiter, String charset) throws IOException {
		return innerReadRow(stream, delimiter, getCharset(charset));
	}

	private static List<String> innerReadRow(InputStream stream, char delimiter, Charset charset) throws IOException {
		String s = innerReadLine(stream, charset);
		if (s == null) {
			return null;
		}
		try {
			ArrayList<String> row = new ArrayList<>();
			StringReader reader = new StringReader(s);
			int c;
			// Fields are read while the returned character is the delimiter; with ',' the line
			// a,"b""c", gives ["a", "b\"c", ""].
			do {
				c = read(reader, delimiter, row);
			} while (c == delimiter);
			// A character left after a field that is not the delimiter, as in "a"x,b where x
			// follows the closing quote, rejects the whole line.
			if (c >= 0) {
				throw new IllegalArgumentException(s);
			}
			return row;
		} catch (IOException e) {
			// The IOException thrown for an unclosed quote is passed to D.e and rethrown.
			throw D.e(e);
		}
	}

	private static int read(StringReader reader, char delimiter, ArrayList<String> row) throws IOException {
		int c = reader.read();
		// A delimiter or end of line straight away yields an empty field, which is how a trailing
		// delimiter produces a final "".
		if (c == delimiter || c < 0) {
			row.add("");
		} else if (c == '"') {// 字符包引号的情况
			c = readQuotedString(reader, row, c);
		} else {
			c = readSimpleString(reader, delimiter, row, c);
		}
		return c;
	}

	private static int readSimpleString(StringReader reader, char delimiter, ArrayList<String> row, int c)
			throws IOException {
		StringBuilder value = new StringBuilder();
		// Quotes inside an unquoted field are kept literally, up to the next delimiter or end of
		// line.
		while (c != delimiter && c >= 0) {
			value.append((char)c);
			c = reader.read();
		}
		row.add(value.toString());
		return c;
	}

	private static int readQuotedString(StringReader reader, ArrayList<String> row, int c) throws IOException {
		StringBuilder value = new StringBuilder();
		while (true) {
			c = reader.read();
			if (c < 0) {
				throw new IOException("File content is corrupted.");
			}
			if (c != '"') {
				value.append((char)c);
			} else {
				// A doubled quote stands for one quote; any other character closes the field and
				// is returned to the caller to check.
				c = reader.read();
				if (c != '"') {
					row.add(value.toString());
					break;
				}
				value.append('"');
			}
		}
		return c;
	}

	/**
	 * Every kept entry is converted with toMap in listing order.
	 */
	public static List<Map<String, Object>> getFtpFileMap(List<FtpFile> list, FtpFile.EntryType type) {
		List<FtpFile> files = getFtpFiles(list, type);
		List<Map<String, Object>> result = new ArrayList<>(files.size());
		for (FtpFile file : files) {
			result.add(file.toMap());
		}
		return result;
	}

	public static List<FtpFile> getFtpFiles(List list, final FtpFile.EntryType type) {
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}
		return filterFtpFiles(list, new Predicate<FtpFile>() {
			@Override
			public boolean test(FtpFile ftpFile) {
				return FtpUtil.filterFtpFile(ftpFile, type);
			}
		});
	}

	public static List<Map<String, Object>> getFtpFileMap(FtpConnectionWrapper cn, String dirPath, FtpFile.EntryType type) {
		List<FtpFile> files = getFtpFiles(cn, dirPath, type);

		List<Map<String, Object>> result = new ArrayList<>(files.size());
		for (FtpFile file : files) {
			result.add(file.toMap());
		}
		return result;
	}

	public static List<FtpFile> getFtpFiles(FtpConnectionWrapper cn, String dirPath, final FtpFile.EntryType type) {
		// An empty or null listing gives an immutable empty list.
		List<FtpFile> list = cn.list(dirPath);
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}
		return filterFtpFiles(list, new Predicate<FtpFile>() {
			@Override
			public boolean test(FtpFile ftpFile) {
				return FtpUtil.filterFtpFile(ftpFile, type);
			}
		});
	}

	public static List<FtpFile> filterFtpFiles(List<FtpFile> ftpFiles, Predicate<FtpFile> filter) {
		if (ftpFiles == null) {
			return Collections.emptyList();
		}
		// Capacity allows for the "." and ".." entries: 5 entries reserve 3, and 2 or fewer
		// reserve the full size.
		List<FtpFile> result = new ArrayList<>(ftpFiles.size() - 2 <= 0 ? ftpFiles.size() : ftpFiles.size() - 2);
		for (FtpFile ftpFile : ftpFiles) {
			String fileName = ftpFile.getFileName();
			if (StringUtil.equals(".", fileName) || StringUtil.equals("..", fileName)) {
				continue;
			}
			// A null filter keeps every entry except "." and "..".
			if (null == filter || filter.test(ftpFile)) {
				result.add(ftpFile);
			}
		}
		return result;
	}

	private static boolean filterFtpFile(FtpFile ftpFile, FtpFile.EntryType type) {
		if (type == null) {
			// With no type given, only FILE and DIR entries pass, and any other entry type is
			// excluded.
			return ftpFile.getType() == FtpFile.EntryType.FILE || ftpFile.getType() == FtpFile.EntryType.DIR;
		} else {
			return ftpFile.getType() == type;
		}
	}
}
