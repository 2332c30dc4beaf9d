/*
 * Network helpers: the local IPv4 address and a server id built from it, HTTP GET reads, and a
 * form POST whose answer is parsed as JSON. Every connection gets a 60-second connect and read
 * timeout in open. body turns any status of 400 or above into an IOException that carries the
 * server's error text. IOExceptions leave as the unchecked exception from D.e.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class NetUtil {

	/**
	 * In milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 60000;

	/**
	 * Cached after the first lookup; volatile so other threads see the stored value.
	 */
	private static volatile String localAddress;

	/**
	 * This server within the cluster: its address and the process id.
	 */
	public static String getServerId() {
		// The address, a colon, then the numeric process id, so two processes on the same host get
		// different ids.
		return getLocalAddress() + ":" + ProcessHandle.current().pid();
	}

	/**
	 * The first IPv4 address of this machine that is not a loopback address, else the address of
	 * the local host name.
	 */
	public static String getLocalAddress() {
		String s = localAddress;
		// Threads racing on the first call may each search; the last stored result is the one
		// kept, so no lock is used.
		if (s == null) {
			s = findLocalAddress();
			localAddress = s;
		}
		return s;
	}

	private static String findLocalAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Skips interfaces that are down or loopback; the first match in the system's
				// listing order wins.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						return a.getHostAddress();
					}
				}
			}
			// Fallback used when no interface has a non-loopback IPv4 address.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	public static Reader httpGet(String url, String charset) {
		try {
			HttpURLConnection cn = open(url);
			// The caller has to close the returned reader; httpRead does this through readText.
			return new InputStreamReader(body(cn), charset);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	public static String httpRead(String url, String charset) {
		return readText(httpGet(url, charset));
	}

	/**
	 * Posts the parameters as a form to the url and gives the answer: the parsed JSON value, or
	 * the text when it is no JSON.
	 */
	public static Object asyncHttpInvoke(String url, Map<String, String> params) {
		try {
			HttpURLConnection cn = open(url);
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);
			cn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] form = toForm(params).getBytes(StandardCharsets.UTF_8);
			// Closing the output stream ends the request body before the response is read.
			try (OutputStream out = cn.getOutputStream()) {
				out.write(form);
			}
			// The answer is always read as UTF-8, whatever charset the server declares.
			String text = readText(body(cn), "UTF-8");
			try {
				return Json.toObject(text);
			} catch (RuntimeException e) {
				// If parsing fails, the raw text is returned, so the caller gets a Map, a List, a
				// plain value or a String.
				return text;
			}
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	private static String toForm(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// An ampersand goes before every pair except the first: {a=1, b=x y} gives
			// "a=1&b=x+y".
			if (s.length() > 0) {
				s.append('&');
			}
			s.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			// A null value is sent as "key=" with nothing after the equals sign.
			s.append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return s.toString();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
		cn.setConnectTimeout(TIMEOUT);
		cn.setReadTimeout(TIMEOUT);
		return cn;
	}

	/**
	 * The answer body; an HTTP error status throws with the error text the server sent.
	 */
	private static InputStream body(HttpURLConnection cn) throws IOException {
		int code = cn.getResponseCode();
		// Any status of 400 or above reads the error stream. That stream may be null when the
		// server sent no body, and the message then ends with an empty text.
		if (code >= 400) {
			InputStream err = cn.getErrorStream();
			String text = err == null ? "" : readText(err, "UTF-8");
			throw new IOException("HTTP " + code + " " + cn.getURL() + ": " + text);
		}
		return cn.getInputStream();
	}

	public static String readText(InputStream in, String charset) {
		try {
			return readText(new InputStreamReader(in, charset));
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}

	/**
	 * Reads to the end and closes the reader.
	 */
	public static String readText(Reader reader) {
		// try-with-resources closes the reader even when reading fails.
		try (Reader r = reader) {
			StringBuilder s = new StringBuilder();
			char[] buf = new char[4096];
			// Only -1 ends the loop; a read that returns 0 simply loops again.
			for (int n = r.read(buf); n >= 0; n = r.read(buf)) {
				s.append(buf, 0, n);
			}
			return s.toString();
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
