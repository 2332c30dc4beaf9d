/*
 * Runs the community article sync job and the cloud connection type import against small HTTP
 * servers that answer every path with one fixed text, then checks the database through DcFixture.
 * The article tests bind the fixed port 8090 and are skipped when it is taken. The connection type
 * test binds any free port and points isc.resource.center.url at it. Each test stops its server in
 * finally, and the connection type test also clears the property.
 */
package kd.isc.iscb.platform.core.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.solution.UpdateCloudCnTypeJob;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Community articles and the cloud's shared connection types, fetched from an HTTP server on this machine (the
 * article site as iscb/url.properties names it; the resource centre set by isc.resource.center.url).
 */
public class CloudSyncJobsTest {

	@Test
	public void articlesAndCategoriesAreSynced() throws Exception {
		// One last page with one Knowledge article, 5101, classified under the child category
		// 5201.
		HttpServer http = serveArticles("{\"last\":true,\"totalElements\":1,\"content\":[{\"entity-type\":\"Knowledge\",\"id\":5101,"
					+ "\"title\":\"t\",\"updatedAt\":0,\"classifies\":[{\"id\":8018,\"child\":{\"id\":5201,\"name\":\"c\"}}]}]}");
		try {
			// A stored article that the served list lacks; after the sync, the last assertion
			// finds it gone.
			DcFixture.update("INSERT INTO t_isc_community_article (fid, fnumber, fisvalid) VALUES (5100, 'old', '1')");
			new SyncCommunityArticleJob("articles", "").run();
			// The article's group is the id of its classification's child, 5201.
			assertEquals("5201", DcFixture.query("SELECT fgroup FROM t_isc_community_article WHERE fid = 5101").get(0).get("fgroup").toString());
			assertEquals(1, DcFixture.query("SELECT fid FROM t_isc_article_category WHERE fid = 5201").size());
			assertEquals(0, DcFixture.query("SELECT fid FROM t_isc_community_article WHERE fid = 5100").size());
		} finally {
			http.stop(0);
		}
	}

	/**
	 * A page that cannot be saved counts its articles as failed, and the summary names them once.
	 */
	@Test
	public void failedArticlesAreSummed() throws Exception {
		// An article with no classifies, which the page save cannot store.
		HttpServer http = serveArticles("{\"last\":true,\"totalElements\":1,\"content\":[{\"id\":5102,\"title\":\"no classifies\"}]}");
		try {
			SyncCommunityArticleJob job = new SyncCommunityArticleJob("articles", "");
			job.run();
			// The summary counts a total of 1, with 0 successes and 1 failure.
			assertEquals("同步完成，总数：1；成功：0；失败：1", job.getJobSummary());
		} finally {
			http.stop(0);
		}
	}

	/**
	 * An empty page ends the sync with an error instead of asking for the next page for ever; stored articles stay.
	 */
	@Test(timeout = 30000)
	public void anEmptyPageStopsTheSync() throws Exception {
		// An empty body, which serve sends with no content.
		HttpServer http = serveArticles("");
		try {
			DcFixture.update("INSERT INTO t_isc_community_article (fid, fnumber, fisvalid) VALUES (5103, 'kept', '1')");
			try {
				new SyncCommunityArticleJob("articles", "").run();
				fail();
			} catch (IscBizException e) {
				// The error names the page that came back empty, page 1.
				assertTrue(e.getMessage(), e.getMessage().contains("第1页"));
			}
			// The stored article is still there, so a failed sync removes nothing.
			assertEquals(1, DcFixture.query("SELECT fid FROM t_isc_community_article WHERE fid = 5103").size());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void cloudConnectionTypesAreImported() throws Exception {
		HttpServer http = serve(0, "{\"data\":[{\"id\":5301,\"number\":\"cloud_t\",\"name\":\"Cloud T\",\"enable\":\"1\"}]}");
		// Set before run so the job reads this server's address. It is cleared in finally so other
		// tests do not see it.
		System.setProperty("isc.resource.center.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
		try {
			new UpdateCloudCnTypeJob("types", "").run();
			assertEquals("cloud_t", DcFixture.query("SELECT fnumber FROM t_iscb_connection_type WHERE fid = 5301").get(0).get("fnumber"));
		} finally {
			System.clearProperty("isc.resource.center.url");
			http.stop(0);
		}
	}

	/**
	 * Serves on the article site's port of iscb/url.properties; the test is skipped when that port is taken.
	 */
	private static HttpServer serveArticles(String json) throws Exception {
		try {
			return serve(8090, json);
		} catch (java.net.BindException e) {
			// assumeTrue(false) throws, which marks the test as skipped; the return null is never
			// reached.
			assumeTrue("port 8090 of iscb/url.properties is taken", false);
			return null;
		}
	}

	private static HttpServer serve(int port, String json) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// The handler ignores the path and the method, and every request gets the same 200 reply.
		http.createContext("/", x -> {
			byte[] b = json.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpExchange that no body follows; any other value is the exact
			// byte count.
			x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		return http;
	}
}
