/*
 * Runs platform entity operations such as delete, save and named operations for connector calls,
 * and turns each OperationResult into per-record Response objects or a single primary key.
 * Operations other than the direct save get an OperateOption from initOperation, carrying a
 * connector flag and any variables configured for that operation in targetActionParams. For
 * batches, organizeResult indexes the result's error messages by primary key and by bill number
 * and marks successful keys, and getResponses matches each record against that index to build a
 * success or error response. Logging of timings and failures depends on the entity_op_monitor_log
 * application parameter.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ExecutionData {
	private static final String PARAM_CONNECTOR = "connector";
	private static final Log LOGGER = LogFactory.getLog(ExecutionData.class);

	public static List<Response> batchDelete(String entity, List<Object> ids) {
		return batchDelete(entity, ids, Collections.<String, Object> emptyMap());
	}

	public static List<Response> batchDelete(String entity, List<Object> ids, Map<String, Object> targetActionParams) {
		// An empty or absent id list returns an empty list without calling the delete operation.
		if (CollectionUtils.isEmpty(ids)) {
			return new ArrayList<>();
		}
		try {
			long begin = System.currentTimeMillis();
			OperateOption option = initOperation(targetActionParams, "delete");
			OperationResult result = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), option);
			// Delete has no bill number, so each id is paired with an empty number; organizeResult
			// never stores an empty key, so errors are matched by primary key alone.
			ArrayList<Pair<String, Object>> bills = new ArrayList<>(ids.size());
			for (Object id : ids) {
				bills.add(new Pair<String, Object>("", id));
			}

			if (recordLogs()) {
				LOGGER.info(String.format("实体%s执行批量删除操作成功，数据行数：%d，待删除的ID列表为%s", new Object[] { entity,
						Integer.valueOf(ids.size()), Json.toString(ids) })
						+ ".耗时：" + (System.currentTimeMillis() - begin) + "ms.");
			}
			return getResponses(bills, SaveDataType.DELETE, result);
		} catch (Exception e) {
			if (recordLogs()) {
				LOGGER.warn(String.format("实体%s执行批量删除操作失败，数据行数：%d，待删除的ID列表为%s", new Object[] { entity, Integer.valueOf(ids.size()),
						Json.toString(ids) }));
			}
			throw e;
		}
	}

	public static void delete(String entity, Object id) {
		delete(entity, id, Collections.<String, Object> emptyMap());
	}

	public static void delete(String entity, Object id, Map<String, Object> targetActionParams) {
		long begin = System.currentTimeMillis();
		try {
			OperateOption option = initOperation(targetActionParams, "delete");
			OperationResult result = OperationServiceHelper.executeOperate("delete", entity, new Object[] { id },
					option);
			CommonUtil.check(result);
			if (recordLogs()) {
				LOGGER.info("调用实体" + entity + "删除操作后，ID：" + id + "，success:" + result.isSuccess() + ".耗时："
						+ (System.currentTimeMillis() - begin) + "ms.");
			}
		} catch (Exception e) {
			if (recordLogs()) {
				LOGGER.warn("调用实体" + entity + "删除操作失败，ID：" + id);
			}
			throw e;
		}
	}

	public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type,
			String operation) {
		return batchExecute(entity, objects, type, operation, Collections.<String, Object> emptyMap());
	}

	public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type,
			String operation, Map<String, Object> targetActionParams) {
		if (CollectionUtils.isEmpty(objects)) {
			return new ArrayList<>();
		}
		try {
			long begin = System.currentTimeMillis();
			// The _ENTITY_SAVE pseudo-operation bypasses the operation pipeline and
			// targetActionParams, writing the objects straight through SaveServiceHelper.
			if ("_ENTITY_SAVE".equals(operation)) {
				return batchSaveDynamicObjects(objects);
			}
			OperateOption option = initOperation(targetActionParams, operation);

			return doBatchOperations(entity, objects, type, operation, begin, option);
		} catch (Exception e) {
			if (recordLogs()) {
				LOGGER.warn("调用实体" + entity + "批量操作" + operation + "后出错");
			}
			throw e;
		}
	}

	private static List<Response> batchSaveDynamicObjects(List<DynamicObject> objects) {
		// Every saved object is reported as a SAVE response with its primary key, whatever type
		// the caller passed; no per-record error matching is done on this path.
		Object[] result = SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
		List<Response> responses = new ArrayList(result.length);
		for (Object o : result) {
			responses.add(new Response(D.s(((DynamicObject) o).getPkValue()), SaveDataType.SAVE, null));
		}
		return responses;
	}

	private static List<Response> doBatchOperations(String entity, List<DynamicObject> objects, SaveDataType type,
			String operation, long begin, OperateOption option) {
		DynamicObject[] dynamicObjects = new DynamicObject[objects.size()];
		// parseOperation turns the _INSERT and _UPDATE table actions into the save operation;
		// other names pass through unchanged.
		OperationResult result = OperationServiceHelper.executeOperate(parseOperation(operation), entity,
				objects.toArray(dynamicObjects), option);

		if (recordLogs()) {
			LOGGER.info("调用实体" + entity + "批量操作" + operation + "后，success：" + result.isSuccess() + ".耗时："
					+ (System.currentTimeMillis() - begin) + "ms.");
		}

		return getResponseByObjects(objects, type, result);
	}

	private static List<Response> getResponseByObjects(List<DynamicObject> objects, SaveDataType type,
			OperationResult result) {
		List<Pair<String, Object>> bills = new ArrayList(objects.size());

		// The number property is chosen once from the first object's type, so all objects are read
		// with that one property; callers reach here only with a non-empty list.
		String numberProperty = getNumberPropertyName(objects);
		for (DynamicObject o : objects) {
			String number = o.getString(numberProperty);
			Object id = o.getPkValue();
			bills.add(new Pair(number, id));
		}

		return getResponses(bills, type, result);
	}

	private static String getNumberPropertyName(List<DynamicObject> objects) {
		String numberProperty;
		DataEntityPropertyCollection properties = objects.get(0).getDataEntityType().getProperties();
		// Prefers number, then billno, and falls back to the primary key name, in which case the
		// pair's number is the id value itself.
		if (properties.containsKey("number")) {
			numberProperty = "number";
		} else {
			if (properties.containsKey("billno")) {
				numberProperty = "billno";
			} else {
				numberProperty = objects.get(0).getDataEntityType().getPrimaryKey().getName();
			}
		}
		return numberProperty;
	}

	private static List<Response> getResponses(List<Pair<String, Object>> bills, SaveDataType type,
			OperationResult result) {
		Map<String, Object> resultMap = organizeResult(result);
		List<Response> responses = new ArrayList(bills.size());
		for (Pair<String, Object> item : bills) {
			String id = D.s(item.getValue());
			// A Boolean.TRUE entry means the key appeared in the success list; anything else,
			// including a missing entry, is handled as an error.
			Object state = resultMap.get(id);
			if (Boolean.TRUE.equals(state)) {
				responses.add(new Response(id, type, null));
			} else {
				handleError(resultMap, responses, item, id, state);
			}
		}
		return responses;
	}

	private static void handleError(Map<String, Object> resultMap, List<Response> responses, Pair<String, Object> item,
			String id, Object state) {
		String error = compositeErrorMessage(resultMap, item, state);
		if (error != null) {
			responses.add(new Response(id, error));
		} else {
			// Reached when neither the id nor the bill number has any recorded message, so the
			// batch result cannot be tied to this record.
			String unknownError = ResManager.loadKDString(
					"错误原因未知，批量接口返回的错误信息无法与单据建立关联，请单独执行本行数据获取详细错误信息。", "ExecutionData_9",
					"isc-iscb-platform-core", new Object[0]);
			responses.add(new Response(id, unknownError));
		}
	}

	/**
	 * Combines the message stored under the id with the one stored under the bill number. With
	 * only the number message, that text is used as is; if the id message already contains it, the
	 * one-reason format with the id is used; otherwise both are joined, e.g. id 100, number A01,
	 * messages X and Y give the two-reason text naming 100 and A01. With no number message the id
	 * message is returned, possibly null.
	 */
	private static String compositeErrorMessage(Map<String, Object> resultMap, Pair<String, Object> item,
			Object state) {
		String id = D.s(item.getValue());
		String billno = (String) item.getKey();
		String error = toString(state);
		String billno_error = toString(resultMap.get(billno));
		if (billno_error != null) {
			if (error == null) {
				error = billno_error;
			} else if (!error.contains(billno_error)) {
				error = String.format(
						ResManager.loadKDString("单据ID[%1$s]，编码[%2$s]执行业务出错，原因如下：%3$s；%4$s", "ExecutionData_24",
								"isc-iscb-platform-core", new Object[0]),
						new Object[] { id, billno, error, billno_error });
			} else {
				error = String.format(
						ResManager.loadKDString("单据ID[%1$s]执行业务出错，原因如下：%2$s", "ExecutionData_25",
								"isc-iscb-platform-core", new Object[0]),
						new Object[] { id, error });
			}
		}
		return error;
	}

	private static String toString(Object s) {
		if (s == null) {
			return null;
		}
		return s.toString();
	}

	/**
	 * Builds one lookup for all records: messages are filed under the primary key, skipping null
	 * and "0", and under the text before the first colon, read as a bill number, so "A01: amount
	 * missing" is also filed under A01. Success keys are written last, so a key listed as
	 * successful maps to Boolean.TRUE even if it also had messages.
	 */
	private static Map<String, Object> organizeResult(OperationResult result) {
		Map<String, Object> errorMap = new HashMap(16);

		List<IOperateInfo> errorOrValidateInfo = result.getAllErrorOrValidateInfo();
		for (IOperateInfo info : errorOrValidateInfo) {
			String message = info.getMessage();
			String pk = D.s(info.getPkValue());
			if ((pk != null) && (!"0".equals(pk))) {
				addErrorMessage(errorMap, pk, message);
			}

			int i = message.indexOf(':');
			if (i > 0) {
				String number = message.substring(0, i);
				addErrorMessage(errorMap, number, message);
			}
		}

		for (Object id : result.getSuccessPkIds()) {
			String s = D.s(id);
			errorMap.put(s, Boolean.TRUE);
		}

		return errorMap;
	}

	/**
	 * Tells whether the trimmed text already ends with a period, semicolon or exclamation mark,
	 * ASCII or full-width; blank text counts as not ended.
	 */
	private static boolean isEndExpr(String str) {
		String s = str.trim();
		if (s.length() == 0) {
			return false;
		}
		char c = s.charAt(s.length() - 1);
		switch (c) {
		case '.':
		case ';':
		case '!':
		case '。':
		case '；':
		case '！':
			return true;
		}
		return false;
	}

	/**
	 * Messages for the same key accumulate in one StringBuilder, each preceded by CRLF; a
	 * semicolon is added first unless the previous text already ends a sentence, e.g. a then b
	 * gives CRLF a; CRLF b.
	 */
	private static void addErrorMessage(Map<String, Object> errorMap, String key, String message) {
		StringBuilder description = (StringBuilder) errorMap.get(key);
		if (description != null) {
			if (!isEndExpr(description.toString())) {
				description.append(';');
			}
			description.append("\r\n").append(message);
		} else {
			description = new StringBuilder();
			description.append("\r\n").append(message);
			errorMap.put(key, description);
		}
	}

	public static Object execute(String entity, DynamicObject object, String operation,
			Map<String, Object> targetActionParams) {
		// With _ENTITY_SAVE the object is saved directly and its primary key returned; the
		// operation parameters are not used.
		if ("_ENTITY_SAVE".equals(operation)) {
			Object[] result = SaveServiceHelper.save(new DynamicObject[] { object });
			Object id = ((DynamicObject) result[0]).getPkValue();
			if (recordLogs()) {
				LOGGER.info("调用实体的数据库保存操作后，ID是：" + id);
			}
			return id;
		}
		OperateOption option = initOperation(targetActionParams, operation);
		return doOperations(entity, object, operation, option);
	}

	private static OperateOption initOperation(Map<String, Object> targetActionParams, String operation) {
		Map<String, String> map;
		// targetActionParams maps an operation name to a map of option variables; a null map or no
		// entry for this operation yields no extra variables.
		if ((targetActionParams == null) || (targetActionParams.get(operation) == null)) {
			map = Collections.<String, String> emptyMap();
		} else {
			map = (Map<String, String>) targetActionParams.get(operation);
		}
		try {
			OperateOption option = OperateOption.create();
			// The connector flag is set before the configured entries, so an entry named connector
			// overrides it.
			option.setVariableValue("connector", String.valueOf(Util.isConnectorThread()));

			for (Map.Entry<String, String> entry : map.entrySet()) {
				option.setVariableValue(entry.getKey(), entry.getValue());
			}
			return option;
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString(
					"操作传送的值格式不正确，应为{\"操作\"：[\"key\":\"value\"]}形式", "ExecutionData_14",
					"isc-iscb-platform-core", new Object[0]), e);
		}
	}

	/**
	 * Unlike the four-argument form, this one has no _ENTITY_SAVE shortcut and reads no configured
	 * variables; only the connector flag is set.
	 */
	public static Object execute(String entity, DynamicObject object, String operation) {
		OperateOption option = OperateOption.create();
		option.setVariableValue("connector", String.valueOf(Util.isConnectorThread()));
		return doOperations(entity, object, operation, option);
	}

	private static Object doOperations(String entity, DynamicObject object, String operation, OperateOption option) {
		try {
			long begin = System.currentTimeMillis();
			OperationResult result = OperationServiceHelper.executeOperate(parseOperation(operation), entity,
					new DynamicObject[] { object }, option);
			CommonUtil.check(result);
			List<Object> successPkIds = result.getSuccessPkIds();
			// Returns the first successful primary key only when the result is successful and
			// lists at least one key; otherwise null.
			Object id = ((result.isSuccess()) && (!CollectionUtils.isEmpty(successPkIds)))
					? successPkIds.get(0)
					: null;
			if (recordLogs()) {
				LOGGER.info("调用实体" + entity + "操作" + operation + "后，ID：" + object.get("id") + "，success:"
						+ result.isSuccess() + "，result_succ_pk：" + id + ".耗时："
						+ (System.currentTimeMillis() - begin) + "ms.");
			}
			return id;
		} catch (Exception e) {
			if (recordLogs()) {
				LOGGER.warn("调用实体" + entity + "操作" + operation + "出错", e);
			}
			throw e;
		}
	}

	public static Object execute(DynamicObject object, String operation) {
		return execute(object.getDataEntityType().getName(), object, operation);
	}

	public static Object execute(DynamicObject object, String operation, OperateOption option) {
		return doOperations(object.getDataEntityType().getName(), object, operation, option);
	}

	private static String parseOperation(String operation) {
		if (operation.equals(TableAction._INSERT.name())) {
			return "save";
		}
		if (operation.equals(TableAction._UPDATE.name())) {
			return "save";
		}
		return operation;
	}

	public static boolean recordLogs() {
		try {
			// The parameter is read on every call; any failure while reading it is logged and
			// treated as logging disabled.
			return D.x(AppParameterServiceHelper.getAppParam("entity_op_monitor_log"));
		} catch (Throwable t) {
			LOGGER.error("获取集成云参数entity_op_monitor_log失败", t);
			return false;
		}
	}
}
