/*
 * Exercises the script functions that Functions.init makes available by compiling one-line scripts
 * with run, which binds its arguments as the variables a0, a1 and so on, and checks each result.
 * assertFails runs a script that must throw and checks that the message holds a given text. The
 * class setup must run before any test so that the function names in the scripts resolve. The last
 * test saves a custom function record and calls it through ScriptFunctionManager by its id,
 * checking both the result and the check on the argument count.
 */
package kd.isc.iscb.platform.core.fn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscb.util.script.Script;

/**
 * The script functions that Functions registers, each called from a script on one input and, where an input can
 * be wrong, on a bad one; the custom functions of the web API resources.
 */
public class ScriptFunctionsTest {

	@BeforeClass
	public static void setUp() {
		// Registers the functions once for the whole class; every script below relies on the names
		// this makes available.
		Functions.init();
	}

	/**
	 * Argument i becomes the variable "a" + i, so run("f(a0, a1)", x, y) binds x to a0 and y to
	 * a1; the map keeps them in that order.
	 */
	private static Object run(String script, Object... args) {
		Map<String, Object> ctx = new LinkedHashMap<String, Object>();
		for (int i = 0; i < args.length; i++) {
			ctx.put("a" + i, args[i]);
		}
		// The script is compiled anew on every call, so each test pays the compile cost.
		return Script.compile(script).eval(ctx);
	}

	/**
	 * fail throws an AssertionError, which is not a RuntimeException, so a script that wrongly
	 * succeeds escapes the catch and fails the test. An empty text accepts any message, and a null
	 * message is checked as the string "null".
	 */
	private static void assertFails(String script, String text, Object... args) {
		try {
			run(script, args);
			fail(script);
		} catch (RuntimeException e) {
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(text));
		}
	}

	@Test
	public void ids() {
		String uuid = (String) run("NewUUID()");
		// A UUID in its usual form is 32 hex digits plus 4 hyphens, which makes 36 characters.
		assertEquals(36, uuid.length());
		assertNotEquals(uuid, run("NewUUID()"));
		// an id made now lies in today's range and tells its creation time
		long now = System.currentTimeMillis();
		long fresh = IDService.get().genLongId();
		Timestamp created = (Timestamp) run("GetCreateTimeByCosmicId(a0)", fresh);
		// Allows five seconds between the clock reading and the time decoded from the id.
		assertTrue(Math.abs(created.getTime() - now) < 5000);
		@SuppressWarnings("unchecked")
		ValueRange<Long> range = (ValueRange<Long>) run("GetCosmicIDRangeByDate(a0)", new Timestamp(now - 1000));
		assertTrue(range.getLBound() <= fresh && fresh <= range.getUBound());
	}

	@Test
	public void contextAndCancel() {
		// the user of this thread's context is given back for the tests that follow in the same JVM
		String user = RequestContext.get().getUserName();
		RequestContext.get().setUserName("fn_tester");
		try {
			assertEquals("fn_tester", run("GetContext('userName')"));
			assertTrue(run("GetContext()") instanceof Map);
			assertNull(run("CheckCancelSignal()"));
			// With null as the context, the call runs GetContext under the current context, as the
			// returned user name shows.
			assertEquals("fn_tester", run("WithContext(null, GetContext, 'userName')"));
			// A call with only one argument must throw a message that names the function.
			assertFails("WithContext('u')", "WithContext");
		} finally {
			RequestContext.get().setUserName(user);
		}
	}

	@Test
	public void json() {
		Object parsed = run("FastJsonParse('{\"b\":1,\"a\":[true,null]}')");
		// The formatted text keeps b before a and keeps the null in the array, so parsing
		// preserves both key order and nulls.
		assertEquals("{\"b\":1,\"a\":[true,null]}", run("FastJsonFormat(a0)", parsed));
		// A second argument of true gives indented output that spans several lines.
		assertTrue(((String) run("FastJsonFormat(a0, true)", parsed)).contains("\n"));
		// An empty expected text means any exception passes.
		assertFails("FastJsonParse('{oops')", "");
	}

	@Test
	public void cronAndHtml() {
		@SuppressWarnings("unchecked")
		List<Date> times = (List<Date>) run("ParseCron('0 0 12 * * ?', 3)");
		assertEquals(3, times.size());
		assertTrue(times.get(0).before(times.get(1)));
		assertFails("ParseCron('not a cron')", "cron");
		// The parsed document can be queried from the script with a CSS id selector and text().
		assertEquals("hi", run("ParseJsoup('<p id=\"x\">hi</p>').select('#x').text()"));
	}

	@Test
	public void urlEncoding() {
		// Form encoding turns the space into '+' and '&' into %26.
		assertEquals("a+b%26c", run("ConvertToUrlEncodeString('a b&c')"));
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		form.put("k", "v 1");
		form.put("z", null);
		// Pairs are joined in map order, and a null value gives an empty value, as in "z=".
		assertEquals("k=v+1&z=", run("MapToURLEncodeString(a0)", form));
		// An unknown charset must make the call fail with a message that names that charset.
		assertFails("ConvertToUrlEncodeString('x', 'no-such-charset')", "no-such-charset");
	}

	@Test
	public void rsaAndSm4() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair pair = g.generateKeyPair();
		// For an RSA pair, getEncoded gives the X.509 form of the public key and the PKCS#8 form
		// of the private key; both are passed to the scripts as Base64 text.
		String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		String pri = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
		// The plain text mixes Chinese and ASCII characters, so the round trip also checks the
		// character encoding.
		String cipher = (String) run("RSA_Encrypt(a0, '集成 data')", pub);
		assertEquals("集成 data", run("RSA_Decrypt(a0, a1)", pri, cipher));
		// A short ciphertext that this key never produced must make decryption fail with a message
		// that mentions RSA.
		assertFails("RSA_Decrypt(a0, 'AAAA')", "RSA", pri);

		// 16 characters give the 128-bit key that SM4 uses.
		String key = "0123456789abcdef";
		String sm4 = (String) run("SM4Encrypt(a0, 'secret')", key);
		assertEquals("secret", run("SM4Decrypt(a0, a1)", key, sm4));
		// SM4Decrypt also takes a key written as 32 hex digits; this one must stand for the same
		// 16 bytes as the text key for the assertion to hold.
		assertEquals("secret", run("SM4Decrypt('30313233343536373839616263646566', a0)", sm4));
		// A 5-character key has the wrong length, and the error must mention SM4.
		assertFails("SM4Encrypt('short', 'x')", "SM4");
	}

	@Test
	public void customFunctionChecksItsArguments() {
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("isc_custom_function");
		long id = IDService.get().genLongId();
		f.set("id", id);
		f.set("number", "twice");
		// Parameters are a comma-separated list of names that the script body uses as variables.
		f.set("params", "x, y");
		f.set("script", "return x * 2 + y;");
		f.set("modifytime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { f });
		ScriptFunction fn = ScriptFunctionManager.getFunction(id);
		assertEquals("twice", fn.name());
		// With x = 3 and y = 1 the body returns 3 * 2 + 1 = 7.
		assertEquals(7, ((Number) fn.call(null, new Object[] { 3, 1 })).intValue());
		try {
			// One argument where two are declared must be refused, with a message that mentions
			// the count 2.
			fn.call(null, new Object[] { 3 });
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("2"));
		}
	}
}
