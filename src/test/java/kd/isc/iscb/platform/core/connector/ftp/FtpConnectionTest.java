package kd.isc.iscb.platform.core.connector.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorTestUtil;
import kd.isc.iscb.platform.core.connector.db_proxy.Util;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutBytes;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.script.Script;

/**
 * FTP link (commons-net connector) against a local FTP server: list, put and get.
 */
public class FtpConnectionTest {

	private static FakeFtpServer server;
	private static long link;

	@BeforeClass
	public static void startServer() throws InterruptedException {
		server = new FakeFtpServer();
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("isc", "secret", "/data"));
		FileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/data"));
		fs.add(new FileEntry("/data/a.txt", "hello"));
		server.setFileSystem(fs);
		server.start();
		while (!server.isStarted()) {
			Thread.sleep(10);
		}

		Map<String, Object> v = new HashMap<String, Object>();
		v.put("number", "FTP_LOCAL");
		v.put("name", "FTP_LOCAL");
		v.put("database_type", "ApacheFTP");
		v.put("server_ip", "localhost");
		v.put("server_port", String.valueOf(server.getServerControlPort()));
		v.put("user", "isc");
		v.put("newpwd", "secret");
		v.put("attr9", "Passive");
		link = ConnectorTestUtil.save("isc_database_link", v);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void listPutAndGet() {
		ConnectionManager.pushResLicense(true);
		try {
			FtpConnectionWrapper cn = (FtpConnectionWrapper) ConnectionManager.getConnection(link);
			List<FtpFile> files = cn.list("/data");
			assertEquals(1, files.size());

			byte[] content = "a,b\n1,2".getBytes(StandardCharsets.UTF_8);
			assertTrue((Boolean) new PutBytes().call(null, new Object[] { cn, "/data", "b.csv", content }));
			assertEquals(2, cn.list("/data").size());

			assertArrayEquals(content, (byte[]) new GetBytes().call(null, new Object[] { cn, "/data", "b.csv" }));
			assertEquals("hello", cn.get(new PathInfo("UTF-8", "/data"), "a.txt", 0));
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Test
	public void toolKitOnJdkFtpLink() {
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("number", "FTP_JDK");
		v.put("name", "FTP_JDK");
		v.put("database_type", "FTP");
		v.put("server_ip", "localhost");
		v.put("server_port", String.valueOf(server.getServerControlPort()));
		v.put("user", "isc");
		v.put("newpwd", "secret");
		v.put("attr9", "Passive");
		long jdk = ConnectorTestUtil.save("isc_database_link", v);
		Functions.init();
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(jdk)) {
			Object r = Script.compile("Ftp.mkdir(cn, '/data/in');"
					+ "Ftp.putBytes(cn, '/data/in', 'x.txt', Ftp.getBytes(cn, '/data', 'a.txt'));"
					+ "var names = Ftp.list(cn, '/data/in', 'FILE').length + ':' + Ftp.getString(cn, '/data/in', 'x.txt', 'UTF-8');"
					+ "Ftp.delete(cn, '/data/in', 'x.txt');"
					+ "names + ':' + Ftp.exists(cn, '/data/in/x.txt');", Collections.<String, Object> singletonMap("cn", cn)).eval();
			assertEquals("1:hello:false", r);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * The script's list takes a path without its leading slash as the same directory, as the other FTP
	 * functions do.
	 */
	@Test
	public void scriptListsPathWithoutLeadingSlash() {
		Functions.init();
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			Object r = Script.compile("Ftp.list(cn, 'data', 'FILE').length + ':' + Ftp.list(cn, '/data', 'FILE').length",
					Collections.<String, Object> singletonMap("cn", cn)).eval();
			String[] counts = String.valueOf(r).split(":");
			assertEquals(String.valueOf(r), counts[1], counts[0]);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * A link to a port where no FTP server listens: the error is the refused connection.
	 */
	@Test
	public void refusedConnectShowsItsCause() throws Exception {
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("number", "FTP_NONE");
		v.put("name", "FTP_NONE");
		v.put("database_type", "ApacheFTP");
		v.put("server_ip", "localhost");
		v.put("server_port", String.valueOf(port));
		v.put("user", "isc");
		v.put("newpwd", "secret");
		long none = ConnectorTestUtil.save("isc_database_link", v);
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(none)) {
			((FtpConnectionWrapper) cn).list("/data");
			org.junit.Assert.fail("listed");
		} catch (RuntimeException e) {
			String text = kd.isc.iscb.util.misc.StringUtil.getCascadeMessage(e);
			assertTrue(text, text.contains("refused"));
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * Two proxy links that differ only in their password get different access keys.
	 */
	@Test
	public void theProxyAccessKeyTakesTheLinkPassword() {
		DynamicObject[] links = new DynamicObject[2];
		for (int i = 0; i < 2; i++) {
			links[i] = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
			links[i].set("server_ip", "127.0.0.1");
			links[i].set("server_port", "8080");
			links[i].set("user", "isc");
			links[i].set("password", "secret" + i);
		}
		assertNotEquals(Util.generateDbKey(links[0], null), Util.generateDbKey(links[1], null));
	}
}
