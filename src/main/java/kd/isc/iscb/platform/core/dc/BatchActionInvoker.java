/*
 * Exposes a script-callable function named $batch_action that runs one business action over a list
 * of records through the connection's factory. Each returned Response becomes a plain map the
 * script can read. The connection and proxy user are fixed at construction and passed on every
 * call.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BatchActionInvoker implements NativeFunction {

	private final ConnectionWrapper cn;

	private final String proxy_user;

	public BatchActionInvoker(ConnectionWrapper cn, String proxy_user) {
		this.cn = cn;
		this.proxy_user = proxy_user;
	}

	@Override
	public String name() {
		return "$batch_action";
	}

	/**
	 * Arguments by position are entity, record list, primary-key field, judge-field map, action
	 * name and an optional parameter map for that action. The first five are read before the count
	 * is checked. With exactly five or six arguments the factory is called; any other count leaves
	 * the empty list, so an empty list is returned.
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {

		String entity = D.s(args[0]);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) args[1];
		String pk = D.s(args[2]);
		@SuppressWarnings("unchecked")
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[3];
		String action = D.s(args[4]);

		List<Response> responses = new ArrayList<Response>(dataList.size());
		if (args.length == 5) {
			responses = cn.getFactory().doBatchBizAction(cn, entity, dataList, pk, judgeFields, action, proxy_user);
		} else if (args.length == 6) {
			// Action parameters are keyed by the action name: action save with params {a:1} is
			// passed on as {save:{a:1}}.
			Map<String, Object> targetActionParams = new LinkedHashMap<String, Object>(1);
			@SuppressWarnings("unchecked")
			Map<String, Object> actionParams = (Map<String, Object>) args[5];
			targetActionParams.put(action, actionParams);
			responses = cn.getFactory().doBatchBizAction(cn, entity, dataList, pk, judgeFields, action, targetActionParams, proxy_user);
		}

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(responses.size());

		for (Response response : responses) {
			Map<String, Object> result = new HashMap<String, Object>(4);
			// The id is stored under the caller's own pk field name, so with pk "id" the script
			// reads result.id. $error_message is added only when the response carries one.
			result.put(pk, response.getId());
			result.put("$action", response.getType().name());
			result.put("$entry_mapping", response.getEntryMappings());
			if (response.getErrorMessage() != null) {
				result.put("$error_message", response.getErrorMessage());
			}

			results.add(result);
		}

		return results;
	}

}
