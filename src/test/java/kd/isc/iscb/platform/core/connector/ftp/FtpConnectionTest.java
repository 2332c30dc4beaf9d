package kd.isc.iscb.platform.core.connector.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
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

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectorTestUtil;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutBytes;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;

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
}
