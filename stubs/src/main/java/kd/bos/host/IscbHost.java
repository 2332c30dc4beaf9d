// Stand-in for the host platform's side: an example host that loads the plug-in on one machine. It sets up the
// host stand-in, runs the product's starter, then reads commands, one per line, from standard input and prints
// each result. Product classes are reached by name, as the host reaches them.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.isc.ai.MetaExt;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class IscbHost {
	private static final String PRODUCT = "kd.isc.iscb.platform.core.";

	public static void main(String[] args) throws Exception {
		RequestContext.get();
		run("starter.IscbStarter", "start");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				System.out.println(print(execute(line)));
			} catch (Throwable e) {
				Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
				System.out.println("error: " + c);
			}
			System.out.flush();
		}
		System.exit(0);
	}

	static Object execute(String line) throws Exception {
		String[] p = line.split("\\s+", 2);
		String rest = p.length > 1 ? p[1] : "";
		switch (p[0]) {
		case "sql":
			return sql(rest);
		case "sleep":
			Thread.sleep((long) (Double.parseDouble(rest) * 1000));
			return "ok";
		case "save": {
			String[] a = rest.split("\\s+", 2);
			return save(a[0], JSON.parseObject(a[1]));
		}
		case "api": {
			String[] a = splitClassAndJsons(rest, 2);
			WebApiContext ctx = new WebApiContext();
			ctx.setQueryString(JSON.parseObject(a[1]));
			ctx.setData(JSON.parseObject(a[2]));
			Object plugin = productClass(a[0]).getDeclaredConstructor().newInstance();
			return plugin.getClass().getMethod("doCustomService", WebApiContext.class).invoke(plugin, ctx);
		}
		case "task": {
			String[] a = splitClassAndJsons(rest, 1);
			AbstractTask task = (AbstractTask) productClass(a[0]).getDeclaredConstructor().newInstance();
			task.execute(RequestContext.get(), JSON.parseObject(a[1]));
			return "ok";
		}
		case "mq": {
			String[] a = splitClassAndJsons(rest, 1);
			Object consumer = productClass(a[0]).getDeclaredConstructor().newInstance();
			MessageAcker acker = new MessageAcker();
			consumer.getClass().getMethod("onMessage", Object.class, String.class, boolean.class, MessageAcker.class)
					.invoke(consumer, JSON.parseObject(a[1]), String.valueOf(System.nanoTime()), false, acker);
			return acker;
		}
		case "ai": {
			String[] a = rest.split("\\s+", 3);
			MetaExt ext = (MetaExt) productClass("ai.IscMetaExt").getDeclaredConstructor().newInstance();
			return ext.execute(a[0], a[1], a.length > 2 ? JSON.parse(a[2]) : null);
		}
		case "call": {
			String[] a = rest.split("\\s+", 2);
			int at = a[0].indexOf('#');
			return call(productClass(a[0].substring(0, at)), a[0].substring(at + 1),
					a.length > 1 ? JSON.parseArray(a[1]) : new JSONArray());
		}
		case "job": {
			String[] a = rest.split("\\s+", 2);
			Class<?> engine = productClass("job.JobEngine");
			Object factory = engine.getMethod("getFactory", String.class).invoke(null, a[0]);
			Object job = productClass("job.JobFactory").getMethod("restore", String.class, String.class).invoke(factory, a[0],
					a.length > 1 ? a[1] : "");
			return engine.getMethod("submit", productClass("job.Job")).invoke(null, job);
		}
		case "topology": {
			// the host's topology view: a node's upstream and downstream ("entity,id,enable" each)
			String[] a = rest.split("\\s+");
			Class<?> nodes = productClass("connector.ischub.topology.impl.IscTopologyEnum");
			Object node = nodes.getMethod("valueOf", String.class).invoke(null, a[0]);
			Object t = nodes.getMethod("getTopology", long.class).invoke(node, Long.parseLong(a[1]));
			Class<?> type = productClass("connector.ischub.topology.ISCEventTopology");
			return "up " + type.getMethod("getUpStreamList").invoke(t) + " down " + type.getMethod("getDownStreamList").invoke(t);
		}
		case "script": {
			Class<?> script = Class.forName("kd.isc.iscb.util.script.Script");
			Object compiled = script.getMethod("compile", String.class).invoke(null, rest);
			return script.getMethod("eval").invoke(compiled);
		}
		default:
			throw new IllegalArgumentException("unknown command: " + p[0]
					+ " (save, api, task, mq, ai, call, job, topology, script, sql, sleep)");
		}
	}

	/** The host's form save: create or update the object, with the operation plug-ins of the entity. */
	private static Object save(String entity, JSONObject json) {
		Object id = json.get("id");
		// a new object may be given its id, so that later lines can refer to it
		boolean isNew = id == null || !QueryServiceHelper.exists(entity, id);
		DynamicObject obj = isNew ? BusinessDataServiceHelper.newDynamicObject(entity)
				: BusinessDataServiceHelper.loadSingle(id, entity);
		if (isNew && id != null) {
			obj.set("id", id);
		}
		fill(obj, json);
		// the form stamps its create and modify dates on save
		java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
		if (obj.containsProperty("modifytime") && !json.containsKey("modifytime")) {
			obj.set("modifytime", now);
		}
		if (isNew && obj.containsProperty("createtime") && !json.containsKey("createtime")) {
			obj.set("createtime", now);
		}
		OperationResult r = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { obj },
				OperateOption.create());
		if (!r.isSuccess()) {
			StringBuilder s = new StringBuilder("save failed:");
			for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
				s.append(' ').append(info.getMessage());
			}
			return s.toString();
		}
		return obj.getPkValue();
	}

	private static void fill(DynamicObject obj, Map<String, Object> json) {
		for (Map.Entry<String, Object> e : json.entrySet()) {
			if (e.getValue() instanceof JSONArray) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				rows.clear();
				for (Object row : (JSONArray) e.getValue()) {
					fill(rows.addNew(), (JSONObject) row);
				}
			} else if (!"id".equals(e.getKey())) {
				obj.set(e.getKey(), byNumber(obj, e.getKey(), e.getValue()));
			}
		}
	}

	/** A basedata field may be given by the number of the object it names, as a form's picker does. */
	private static Object byNumber(DynamicObject obj, String field, Object value) {
		Object p = obj.getDataEntityType().getProperty(field);
		if (!(p instanceof BasedataProp) || !(value instanceof String) || ((String) value).matches("\\d*")) {
			return value;
		}
		String entity = ((BasedataProp) p).getBaseEntityId();
		DynamicObject ref = BusinessDataServiceHelper.loadSingle(entity, "id",
				new QFilter[] { new QFilter("number", "=", value) });
		if (ref == null) {
			throw new IllegalArgumentException(entity + " has no object numbered " + value);
		}
		return ref.getPkValue();
	}

	private static Object sql(String statement) throws Exception {
		try (Connection cn = TX.getConnection("ISCB", false); Statement st = cn.createStatement()) {
			if (!st.execute(statement)) {
				if (!cn.getAutoCommit()) {
					cn.commit();
				}
				return st.getUpdateCount() + " row(s)";
			}
			List<String> out = new ArrayList<>();
			try (ResultSet rs = st.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				StringBuilder head = new StringBuilder();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					head.append(i > 1 ? " | " : "").append(md.getColumnLabel(i).toLowerCase());
				}
				out.add(head.toString());
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.append(i > 1 ? " | " : "").append(rs.getString(i));
					}
					out.add(row.toString());
				}
			}
			return String.join("\n", out);
		}
	}

	private static Object call(Class<?> cls, String name, JSONArray args) throws Exception {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = m.getParameterTypes()[i] == DynamicObject.class ? load(args.getJSONObject(i))
							: args.getObject(i, m.getGenericParameterTypes()[i]);
				}
				Object target = Modifier.isStatic(m.getModifiers()) ? null
						: cls.getDeclaredConstructor().newInstance();
				return m.invoke(target, values);
			}
		}
		throw new NoSuchMethodException(cls.getName() + "#" + name + " with " + args.size() + " argument(s)");
	}

	/** A record argument given as {"$entity":..,"id":..} or {"$entity":..,"number":..}, loaded as a form would. */
	private static DynamicObject load(JSONObject ref) {
		String entity = ref.getString("$entity");
		return ref.containsKey("id") ? BusinessDataServiceHelper.loadSingle(ref.get("id"), entity)
				: BusinessDataServiceHelper.loadSingle(entity,
						new QFilter[] { new QFilter("number", "=", ref.getString("number")) });
	}

	/** "<class> <json> <json>": the class name, then the given number of JSON texts, each balanced. */
	private static String[] splitClassAndJsons(String rest, int jsons) {
		String[] out = new String[jsons + 1];
		int sp = rest.indexOf(' ');
		out[0] = sp < 0 ? rest : rest.substring(0, sp);
		int pos = sp < 0 ? rest.length() : sp;
		for (int k = 1; k <= jsons; k++) {
			while (pos < rest.length() && rest.charAt(pos) == ' ') {
				pos++;
			}
			int end = jsonEnd(rest, pos);
			out[k] = pos < rest.length() ? rest.substring(pos, end) : "{}";
			pos = end;
		}
		return out;
	}

	private static int jsonEnd(String s, int from) {
		int depth = 0;
		boolean inString = false;
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if ((c == '}' || c == ']') && --depth == 0) {
				return i + 1;
			}
		}
		return s.length();
	}

	private static Class<?> productClass(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name.indexOf('.') < 0 || name.startsWith("kd.") ? name : PRODUCT + name);
		} catch (ClassNotFoundException e) {
			throw new ClassNotFoundException("not in the build yet: " + name);
		}
	}

	private static void run(String cls, String method) {
		try {
			productClass(cls).getMethod(method).invoke(null);
		} catch (ClassNotFoundException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println("start failed: " + (e instanceof InvocationTargetException ? e.getCause() : e));
		}
	}

	private static String print(Object result) {
		if (result == null || result instanceof String || result instanceof Number || result instanceof DynamicObject) {
			return String.valueOf(result);
		}
		if (result instanceof Collection || result instanceof Map || result.getClass().isArray()) {
			return JSON.toJSONString(result);
		}
		try {
			return JSON.toJSONString(result);
		} catch (Exception e) {
			return String.valueOf(result);
		}
	}
}
