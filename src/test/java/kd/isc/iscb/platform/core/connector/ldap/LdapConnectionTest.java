/*
 * Runs LDAP links against an UnboundID in-memory directory. The directory is set up once with a
 * base domain, a people unit, two users and a bind account, cn=admin. link() saves a link to the
 * listener's port with the given password. ConnectionManager.test is called here without a pushed
 * licence. getConnection is wrapped in pushResLicense and popResLicense.
 */
package kd.isc.iscb.platform.core.connector.ldap;

import static kd.isc.iscb.platform.core.connector.ConnectorTestUtil.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectorTestUtil;

/**
 * LDAP link against an in-memory directory on this machine: connection test, search, list and lookup; a wrong
 * password fails the test.
 */
public class LdapConnectionTest {
	private static InMemoryDirectoryServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The extra bind credentials let the link bind as cn=admin, although no such entry is
		// added to the tree.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 picks a free port, which link() reads with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		server = new InMemoryDirectoryServer(config);
		// Entries are added parent first, because the server refuses an entry whose parent is not
		// there yet.
		server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=u1,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: u1", "cn: Zhang San",
				"sn: Zhang");
		server.add("dn: uid=u2,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: u2", "cn: Li Si", "sn: Li");
		server.startListening();
	}

	@AfterClass
	public static void tearDown() {
		server.shutDown(true);
	}

	private static long link(String number, String password) {
		return ConnectorTestUtil.save("isc_database_link", values("number", number, "name", number, "database_type", "LDAP",
				"server_ip", "127.0.0.1", "server_port", String.valueOf(server.getListenPort()), "user", "cn=admin",
				"newpwd", password));
	}

	@Test
	public void searchListAndLookup() throws Exception {
		long link = link("LDAP_OK", "secret");
		ConnectionManager.test(link);
		ConnectionManager.pushResLicense(true);
		try (LdapConnectionWrapper cn = (LdapConnectionWrapper) ConnectionManager.getConnection(link)) {
			// Each result row maps attribute names to values and adds fullName, the entry's full
			// DN. The filter matches only u1.
			List<Map<String, Object>> found = cn.search("dc=example,dc=com", "(uid=u1)", SearchControls.SUBTREE_SCOPE);
			assertEquals(1, found.size());
			assertEquals("Zhang San", found.get(0).get("cn"));
			assertEquals("uid=u1,ou=people,dc=example,dc=com", found.get(0).get("fullName"));
			// list returns the two children of the people unit, u1 and u2.
			assertEquals(2, cn.list("ou=people,dc=example,dc=com").size());
			assertEquals("Li", cn.lookup("uid=u2,ou=people,dc=example,dc=com").get("sn"));
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Test
	public void wrongPasswordFailsTest() {
		try {
			ConnectionManager.test(link("LDAP_BAD", "wrong"));
			fail();
		} catch (RuntimeException e) {
			// String.valueOf keeps a null message from throwing here. The test only requires that
			// the message contain 49.
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("49"));
		}
	}
}
