/*
 * Tests of the script engine's visible behaviour: name lookup in a map context, literals, sealed
 * built-in objects, exact long values, #{} templates, compile contexts and setters, registered
 * native functions, error messages and cancellation. Most tests evaluate against a fresh map from
 * ctx(). Functions registered through Script.register and the signal in CancelSignal.REF are
 * static, so cancel puts the previous signal back in finally.
 */
package kd.isc.iscb.util.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import org.junit.Test;

import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Reference;

public class ScriptTest {

	/**
	 * The body id 1234567890123456789 is above 2^53, so a double cannot hold it exactly;
	 * longIdKeptExact relies on that.
	 */
	private static Map<String, Object> ctx() {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("id", 1234567890123456789L);
		body.put("name", "order");
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$body", body);
		ctx.put("n", 3);
		return ctx;
	}

	@Test
	public void namesThisAndResults() {
		Map<String, Object> ctx = ctx();
		assertEquals("order", Script.compile("$body.name").eval(ctx));
		assertEquals(3, Script.compile("this.n").eval(ctx));
		// A return yields the script's value; here n + 1 gives 4.
		assertEquals(4, Script.compile("var x = n + 1;\nreturn x;").eval(ctx));
		// Assignments without var write into the context map: y becomes 3 * 2 = 6 and the body map
		// gets tag 'a3'.
		Script.compile("y = n * 2; $body.tag = 'a' + n;").eval(ctx);
		assertEquals(6, ctx.get("y"));
		assertEquals("a3", ((Map<?, ?>) ctx.get("$body")).get("tag"));
		Object list = Script.compile("[1, 'x', {c: 2.5}]").eval();
		assertEquals("[1, x, {c=2.5}]", String.valueOf(list));
		assertTrue(list instanceof List);
		// Parentheses make the braces an object literal; the numeric key 1 ends up as a map key
		// beside b.
		assertEquals("{1=a, b=2}", String.valueOf(Script.compile("({1: 'a', b: 2})").eval()));
	}

	@Test
	public void builtInObjectsCannotBeChangedForOtherScripts() {
		try {
			// Writing to Math has to fail with a message containing 'sealed', and the next script
			// must see no answer, so nothing leaks to other scripts.
			Script.compile("Math.answer = 42").eval();
			fail("a script changed a built-in object");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("sealed"));
		}
		assertEquals(null, Script.compile("Math.answer").eval());
	}

	@Test
	public void longIdKeptExact() {
		Map<String, Object> ctx = ctx();
		// other differs only in the last digit; as doubles both numbers round to the same value,
		// so only exact long comparison makes == false.
		ctx.put("other", 1234567890123456788L);
		assertEquals(1234567890123456789L, Script.compile("var id = $body.id; id").eval(ctx));
		assertEquals(Boolean.FALSE, Script.compile("$body.id == other").eval(ctx));
		assertEquals(Boolean.TRUE, Script.compile("$body.id != other").eval(ctx));
	}

	@Test
	public void templates() {
		Map<String, Object> ctx = ctx();
		ctx.put("msg", "#{$body.name}:#{n}");
		// msg holds a template; $$() and $${} both expand its #{} parts against the context, and
		// locals made with var or let are visible too.
		assertEquals("order:3", Script.compile("$$(msg)").eval(ctx));
		assertEquals("order:3", Script.compile("$${msg}").eval(ctx));
		assertEquals("Mei:3", Script.compile("var w = 'Mei'; $$('#{w}:#{n}')").eval(ctx));
		assertEquals("x1", Script.compile("function f(a) { let b = 1; return $$('#{a}#{b}'); } f('x')").eval(ctx));
	}

	@Test
	public void setterAndCompileContext() {
		// The compile map binds info to a Reference that is read from the data at eval time, k to
		// the fixed 5, and '.' to a name accessor; this gives 'i5'.
		Map<String, Object> compile = new HashMap<String, Object>();
		compile.put("info", Reference.create("info"));
		compile.put("k", 5);
		compile.put(".", new TestedBeforeNameAccessor());
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("info", "i");
		assertEquals("i5", Script.compile("info + k", compile).eval(data));
		// With that compile context, setting the path creates order, its lines list and the first
		// element; compiled without it, setting missing.qty throws.
		Script.compile("order.lines[0].qty", compile).asSetter().set(new MapContext(data), 7);
		assertEquals("{lines=[{qty=7}]}", String.valueOf(data.get("order")));
		try {
			Script.compile("missing.qty").asSetter().set(new MapContext(data), 1);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("missing"));
		}
	}

	@Test
	public void registeredFunctionAndErrors() {
		Script.register(new NativeFunction() {

			@Override
			public String name() {
				return "TestJoin";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Joins both arguments with the context's n, so ('a', 2) with n = 3 gives 'a-2-3'.
				return args[0] + "-" + args[1] + "-" + ctx.getAttribute("n");
			}
		});
		assertEquals("a-2-3", Script.compile("TestJoin('a', 2)").eval(ctx()));
		try {
			Script.compile("var a = 1;\nxxx + a").eval(ctx());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"xxx\" is not defined") && e.getMessage().contains("2"));
		}
		try {
			Script.compile("throw 'bad value';").eval();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("bad value"));
		}
		try {
			// An unclosed block must fail at parse time, with the expected line text in the
			// message.
			Script.compile("if (true) { 1").eval();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("第1行"));
		}
	}

	@Test
	public void functionErrorCaughtByScript() {
		Script.register(new NativeFunction() {

			@Override
			public String name() {
				return "TestFail";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Without arguments it throws IllegalStateException, which a script catch receives
				// as a JavaException; with an argument, TaskCancelException passes through the
				// script's catch.
				throw args.length == 0 ? new IllegalStateException("no protocol") : new TaskCancelException("cancelled");
			}
		});
		assertTrue(String.valueOf(Script.compile("try { TestFail(); } catch (e) { r = 'caught: ' + e; } r").eval())
				.contains("caught: JavaException: java.lang.IllegalStateException: no protocol"));
		try {
			Script.compile("TestFail()").eval();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("no protocol", e.getMessage());
		}
		try {
			Script.compile("try { TestFail(1); } catch (e) { }").eval();
			fail();
		} catch (TaskCancelException e) {
			assertEquals("cancelled", e.getMessage());
		}
	}

	@Test
	public void cancel() {
		final boolean[] cancelled = { false };
		// The flag stays false for the first loop, so its 100000 steps finish; once it is set,
		// even a loop with an empty body has to be stopped by check.
		CancelSignal old = CancelSignal.REF.getAndSet(new CancelSignal() {

			@Override
			public void check() {
				if (cancelled[0]) {
					throw new TaskCancelException("cancelled");
				}
			}
		});
		try {
			assertEquals(100000, Script.compile("var i = 0; while (i < 100000) i++; i").eval());
			cancelled[0] = true;
			Script.compile("while (true) { try { } catch (e) { } }").eval();
			fail();
		} catch (TaskCancelException e) {
			assertFalse(e.getMessage().isEmpty());
		} finally {
			CancelSignal.REF.set(old);
		}
	}
}
