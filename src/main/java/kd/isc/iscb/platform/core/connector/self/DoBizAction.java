/*
 * Writes one source record, or a batch of records, from a field map into a target business entity.
 * It resolves the target's existing record by primary key, or else by the candidate key fields
 * listed under "$" in judgeFields. It then skips, deletes, inserts or updates that record and
 * fills a DynamicObject through property setters, matching entry rows by their own candidate keys.
 * The listed actions run through ExecutionData. Batch paths park each row's Response in the row
 * map under "$response", and buildResponse collects them back in input order. Every public entry
 * point switches to the proxy user's request context and restores the caller's context afterwards.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.DataChain;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DoBizAction {
    private static final String FIELD_NUMBER = "number";
	/**
	 * Temporary slot in each batch row map that holds that row's Response until buildResponse
	 * removes it, so no row map keeps it after a batch call returns.
	 */
	private static final String RESPONSE = "$response";
	private static Log logger = LogFactory.getLog(DoBizAction.class);

    /**
     * Normalises the action list and switches to the proxy user's context. Only the first action
     * decides the path: a delete runs deleteAction and any further actions are ignored, while
     * anything else goes through the insert/update decision in bizAction.
     */
    public static Response execute(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
        List<String> actionList = adjustActions(entity, actions);

		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			new_rc = ContextUtil.restoreAndGetContext(current, proxy_user);

			String firstAction = actionList.get(0);
			// Both the enum constant name of _DELETE and the plain word "delete" select the delete
			// path.
			if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equals("delete")) {
				return deleteAction(entity, data, judgeFields, targetActionParams);
			}
			return bizAction(entity, data, judgeFields, actionList, targetActionParams);
		} finally {
			// The caller's context is put back only when restoreAndGetContext returned a context,
			// so a failure before that point leaves the current context untouched.
			if (new_rc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
    }

    /**
     * Batch form of execute. pk names the key in each row map that carries or receives the
     * target's primary key. The same first-action rule picks the batch delete path or the batch
     * insert/update path.
     */
    public static List<Response> batchExecute(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
    	List<String> actionList = adjustActions(entity, actions);

        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;
        try {
            new_rc = ContextUtil.restoreAndGetContext(current, proxy_user);

            String firstAction = actionList.get(0);
            if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equals("delete")) {
                return batchDeleteAction(entity, batch, pk, judgeFields, targetActionParams);
            }
            return batchBizAction(entity, batch, pk, judgeFields, actionList, targetActionParams);
        } finally {
        	if (new_rc != null) {
        		RequestContextCreator.restoreForMQ(current);
        	}
        }
    }

    /**
     * Rejects a null or empty action list with an IscBizException. It works on a copy so the
     * caller's list is never changed, and rewrites only a leading _SAVE constant name to "save".
     * Example: ["_SAVE", "submit"] becomes ["save", "submit"], and ["submit", "_SAVE"] is returned
     * unchanged.
     */
    private static List<String> adjustActions(String entity, List<String> actions) {
		if (CollectionUtils.isEmpty(actions)) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s未指定操作。", "DoBizAction_44", "isc-iscb-platform-core", new Object[0]), entity));
		}
		List<String> actionList = new ArrayList<>(actions);
		String firstAction = actionList.get(0);
		if (firstAction.equals(TableAction._SAVE.name())) {
			actionList.set(0, "save");
		}
		return actionList;
	}

    /**
     * A record that cannot be found is not an error: the row gets a "$reason" note and a NOP
     * response with no id, and no delete is issued.
     */
    private static Response deleteAction(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
        Object id = queryPrimaryKey(entity, data, judgeFields);
        if (id == null) {
        	data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core", new Object[0]));
        	return new Response(null, SaveDataType.NOP, null);
        }

        ExecutionData.delete(entity, id, targetActionParams);
        logger.info(String.format("成功删除实体%s的1条数据，ID=%s", entity, id));
        return new Response(D.s(id), SaveDataType.DELETE, null);
    }

    /**
     * Rows with no match get a NOP response immediately. Ids of matched rows are collected in the
     * same order as deleteList, so index i of the batchDelete result is bound to deleteList row i.
     * This relies on one response per id, in order.
     */
    private static List<Response> batchDeleteAction(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(batch)) {
            return Collections.emptyList();
        }

        List<Object> ids = new ArrayList<Object>(batch.size());
        List<Map<String, Object>> deleteList = new ArrayList<>(batch.size());
        for (Map<String, Object> data : batch) {
            Object id = queryPrimaryKey(entity, data, judgeFields);
            if (id == null) {
            	data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core", new Object[0]));
				Response res = new Response(null, SaveDataType.NOP, Collections.emptyMap());
	            data.put(RESPONSE, res);
            } else {
                ids.add(id);
                deleteList.add(data);
            }
        }

        List<Response> result = ExecutionData.batchDelete(entity, ids, targetActionParams);

        for (int i = 0; i < deleteList.size(); i++) {
            Map<String, Object> map = deleteList.get(i);
            map.put(RESPONSE, result.get(i));
        }

        // Responses come back in the original batch order, skipped and deleted rows mixed as they
        // were given.
        return buildResponse(batch);
    }

	/**
	 * Chooses the outcome from whether the record exists and which actions are listed. Not found
	 * with _UPDATE anywhere in the list gives a NOP. Not found otherwise inserts. Found with
	 * _INSERT anywhere in the list gives a NOP carrying the existing id. Found otherwise updates.
	 * Example: actions ["save"] with an existing id 42 updates record 42.
	 */
	private static Response bizAction(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		Object id = queryPrimaryKey(entity, data, judgeFields);
		if (id == null) {
			// 数据不存在
			if (actions.contains(TableAction._UPDATE.name())) {
				//更新数据，数据不存在，忽略
				data.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3CloudBizAction_50", "isc-iscb-platform-core", new Object[0]));
				return new Response(null, SaveDataType.NOP, null);
			}else{
				//插入数据
				return insert(entity, data, judgeFields, actions, targetActionParams);
			}
		} else {
			//数据存在
			if (actions.contains(TableAction._INSERT.name())) {
				// 插入数据，数据存在，忽略
				data.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3CloudBizAction_51", "isc-iscb-platform-core", new Object[0]));
				return new Response(D.s(id), SaveDataType.NOP, null);
			} else{
				//更新数据
				return update(entity, data, id, judgeFields, actions, targetActionParams);
			}
		}
	}
    
    /**
     * Requires exactly one action, because each row is executed with a single action name. Rows
     * are split into existing and missing, each group sets "$response" on its rows, and the
     * answers are then read back in batch order.
     */
    private static List<Response> batchBizAction(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(batch)) {
            return Collections.emptyList();
        }
        //禁止在批量执行时使用多个后续操作
        if (actions.size() != 1) {
            throw new IscBizException(ResManager.loadKDString("批量执行不支持多个操作。", "DoBizAction_2", "isc-iscb-platform-core", new Object[0]));
        }

        List<Map<String, Object>> insertList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> updateList = new ArrayList<Map<String, Object>>();

        classify(entity, batch, pk, judgeFields, insertList, updateList);

        String action = actions.get(0);
        // The merge flag is read once here so that both groups handle per-row setter failures the
        // same way.
        boolean mergeExceptionToData = isMergeExceptionToData(targetActionParams, action);
        batchInsert(entity, insertList, pk, judgeFields, action, targetActionParams, mergeExceptionToData);
        batchUpdate(entity, updateList, pk, judgeFields, action, targetActionParams, mergeExceptionToData);

        return buildResponse(batch);
    }

    /**
     * Removes the parked response from every row. A row that never received one contributes a null
     * entry, so the list length always equals the batch size.
     */
    private static List<Response> buildResponse(List<Map<String, Object>> batch) {
        List<Response> responses = new ArrayList<>(batch.size());
        for (Map<String, Object> map : batch) {
            responses.add((Response)map.remove(RESPONSE));
        }
        return responses;
    }

    /**
     * targetActionParams is keyed by action name, and its value is cast to a Map. The
     * "$mergeExceptionToData" entry is removed from that map, so the flag is consumed here and is
     * absent from the params later passed to ExecutionData. A null params map or a missing entry
     * yields false.
     */
    private static boolean isMergeExceptionToData(Map<String, Object> targetActionParams, String action) {
        boolean mergeExceptionToData = false;
    	if (targetActionParams == null) {
    		return mergeExceptionToData;
    	}
    	Map<String, Object> param = (Map<String, Object>)targetActionParams.get(action);
        if (param != null) {
        	mergeExceptionToData = D.x(param.remove("$mergeExceptionToData"));
        }
        return mergeExceptionToData;
    }

    /**
     * 按目标中是否已存在对应数据，将批量数据分为待插入和待更新两类。
     */
    private static void classify(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
        // When BatchExecutor accepts the batch, classification is delegated to it. Otherwise each
        // row costs its own primary-key lookup.
        if (BatchExecutor.matchesBatchMode(entity, batch, judgeFields, pk)) {
            BatchExecutor.classifyBatchData(entity, batch, judgeFields, insertList, updateList);
        } else {
            classifyRowByRow(entity, batch, pk, judgeFields, insertList, updateList);
        }
    }

    /**
     * Found rows get the resolved id written under pk, which batchUpdate later uses to load the
     * stored object and to rebuild the row's key.
     */
    private static void classifyRowByRow(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
        for (Map<String, Object> data : batch) {
        	Object id = queryPrimaryKey(entity, data, judgeFields);
            if (id == null) {
            	insertList.add(data);
            } else {
            	data.put(pk, id);
            	updateList.add(data);
            }
        }
    }

    /**
     * Builds a fresh object, fills defaults and values, then runs every action in order.
     * Attachments are bound to the id returned by the last action. The response's entry mapping
     * pairs each source entry "$id" with the pk of the entry row it produced.
     */
    private static Response insert(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        Map<String, DynamicObject> entries = new HashMap<>();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);

        setDefaultCreatorAndCreatedTime(data, obj);

        setDynamicObjectValues(obj, data, judgeFields, entries, null);

        Object id = doActions(entity, obj, actions, targetActionParams);

        AttachmentUtil.bindingAttachment(entity, data, id);

        return new Response(D.s(id), SaveDataType.INSERT, toEntryMapping(entries));
    }

    /**
     * Defaults are written into the data map itself, not the object, so they reach the object
     * through the normal setters. A supplied "creator" or "creator_id" suppresses the creator
     * default, and each default applies only when the entity's property has the matching creator
     * or create-date type.
     */
    private static void setDefaultCreatorAndCreatedTime(Map<String, Object> data, DynamicObject obj) {
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        if (!data.containsKey("creator") && !data.containsKey("creator_id") && (properties.get("creator") instanceof CreaterProp)) {
            data.put("creator", RequestContext.get().getCurrUserId());
        }
        if (!data.containsKey("createtime") && (properties.get("createtime") instanceof CreateDateProp)) {
            data.put("createtime", new Timestamp(System.currentTimeMillis()));
        }
    }

    /**
     * Primary keys are assigned before any object is built. With merging on, a row whose values
     * fail gets its own error response and is left out of batchInsertList and objects, so the
     * responses from batchExecute still line up with batchInsertList by index. With merging off,
     * the first failure is rethrown and nothing in the batch is executed.
     */
    private static void batchInsert(String entity, List<Map<String, Object>> insertList, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, boolean mergeExceptionToData) {
        if (CollectionUtils.isEmpty(insertList)) {
            return;
        }

		assignPKValues(entity, pk, insertList);

		List<Map<String, Object>> batchInsertList = new ArrayList<Map<String, Object>>();
		// For an update-only action, missing rows are never created; every one of them receives an
		// ignore response.
		if(action.equals(TableAction._UPDATE.name())){
			//仅执行更新时，目标中不存在的数据全部忽略
			List<Response> responses = ignoreResponses(insertList, action);
			bindResponse(insertList, responses);
		} else {
			List<DynamicObject> objects = new LinkedList<>();

			for (Map<String, Object> data : insertList) {
				Map<String, DynamicObject> entries = new HashMap<>();
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
				try {
					setDefaultCreatorAndCreatedTime(data, obj);

					setDynamicObjectValues(obj, data, judgeFields, entries, null);
					batchInsertList.add(data);
					objects.add(obj);
				} catch (Throwable e) {
					if (mergeExceptionToData) {
						data.put(RESPONSE, new Response(D.s(data.get(pk)), StringUtil.getCascadeMessage(e)));
					} else {
						throw e;
					}
				}
			}

			List<Response> responses = ExecutionData.batchExecute(entity, objects, SaveDataType.INSERT, action, targetActionParams);
			bindResponse(batchInsertList, responses);
		}
	}

	/**
	 * Any primary key property that is not a VarcharProp is treated as numeric. Rows whose key
	 * counts as empty receive a newly generated id, and rows that already carry one keep it.
	 */
	private static void assignPKValues(String entity, String pk, List<Map<String, Object>> insertList) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DynamicProperty property = entityType.getProperty(pk);
		boolean isLong = !(property instanceof VarcharProp);
		
		for (Map<String,Object> data : insertList) {
			if (isPrimaryKeyEmpty(data, pk, isLong)){
				data.put(pk, getNewId(isLong));
			}
		}
	}
	
	private static boolean isPrimaryKeyEmpty(Map<String,Object> data, String pk, boolean isLong) {
		Object value = data.get(pk);
		if (isLong){
			return D.l(value) == 0L;
		} else {
			return D.s(value) == null;
		}
	}

	/**
	 * Numeric keys come from the global long id generator and text keys from the string id
	 * generator.
	 */
	private static Object getNewId(boolean isLong) {
		return isLong ? DB.genGlobalLongId() : DB.genStringId("");
	}

	/**
	 * The message depends on the action: _UPDATE means the row was missing, anything else means
	 * the row already existed. Every row gets "$reason" and a NOP response, and the responses keep
	 * the batch order so bindResponse can pair them by index.
	 */
	private static List<Response> ignoreResponses(List<Map<String, Object>> batch, String action) {
		String mes;
		if(action.equals(TableAction._UPDATE.name())){
			//待修改的数据在目标中不存在，故忽略
			mes = ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3CloudBizAction_50", "isc-iscb-platform-core", new Object[0]);
		}else{
			//待插入的数据在目标中已存在，故忽略。
			mes = ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3CloudBizAction_51", "isc-iscb-platform-core", new Object[0]);
		}
		List<Response> responses = new ArrayList<>(batch.size());
		for (Map<String, Object> data : batch) {
			data.put("$reason", mes);
			responses.add(new Response(D.s(data.get("id")), SaveDataType.NOP, Collections.<String, String>emptyMap()));
		}
		return responses;
	}

    /**
     * Returns null rather than an empty map when no entry rows carried a source "$id", so a
     * response for an object without tracked entries has no mapping.
     */
    private static Map<String, String> toEntryMapping(Map<String, DynamicObject> entries) {
        if (entries.size() == 0) {
        	return null;
        }

        Map<String, String> mapping = new HashMap<>(entries.size());
        for (Map.Entry<String, DynamicObject> e : entries.entrySet()) {
            mapping.put(e.getKey(), D.s(e.getValue().getPkValue()));
        }
        return mapping;
    }

    /**
     * The record is loaded in full before values are applied. "id" is hidden from the map while
     * values are set, so the property loop never sees an "id" key for this object. It is put back
     * in finally, so the caller's map is restored even when a setter throws.
     */
    private static Response update(String entity, Map<String, Object> data, Object id, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        Map<String, DynamicObject> entries = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityType);

        Object ID = data.remove("id");
        try {
	        setDynamicObjectValues(obj, data, judgeFields, entries, null);
        } finally {
        	data.put("id", ID);
        }

        // The id returned by the actions is not used; the response and the attachment binding use
        // the id that was looked up.
        doActions(entity, obj, actions, targetActionParams);

        AttachmentUtil.bindingAttachment(entity, data, id);

        return new Response(D.s(id), SaveDataType.UPDATE, toEntryMapping(entries));
    }

    /**
     * For an insert-only action, every existing row is ignored. Otherwise the stored objects are
     * loaded in one call, and each row's pk is hidden while its values are applied and restored in
     * finally. With merging on, a failed row gets an error response and is kept out of
     * batchUpdateList, so the batch responses align with batchUpdateList by index.
     */
    private static void batchUpdate(String entity, List<Map<String, Object>> updateList, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, boolean mergeExceptionToData) {
        if (CollectionUtils.isEmpty(updateList)) {
            return;
        }

        List<Map<String, Object>> batchUpdateList = new ArrayList<Map<String, Object>>();
        if (action.equals(TableAction._INSERT.name())) {
        	// 仅执行插入时，目标中已存在的数据全部忽略
        	List<Response> responses = ignoreResponses(updateList, action);
        	bindResponse(updateList, responses);
        } else {
            List<DynamicObject> objects = new LinkedList<>();

            Map<String, DynamicObject> originObjectMap = getOriginObjectMap(updateList, pk, entity);

            for (Map<String, Object> data : updateList) {
                Map<String, DynamicObject> entries = new HashMap<>();
                Object ID = data.remove(pk);
                // Lookup uses the same D.s conversion that getOriginObjectMap applies to the
                // loaded pk values, so both sides of the map use one key form.
                DynamicObject obj = originObjectMap.get(D.s(ID));
                try {
	                setDynamicObjectValues(obj, data, judgeFields, entries, null);
	                batchUpdateList.add(data);
	                objects.add(obj);
                } catch (Throwable e) {
                	if (mergeExceptionToData) {
                		data.put(RESPONSE, new Response(D.s(ID), StringUtil.getCascadeMessage(e)));
                	} else {
                		throw e;
                	}
                } finally {
                    data.put(pk, ID);
                }
            }

            List<Response> responses = ExecutionData.batchExecute(entity, objects, SaveDataType.UPDATE, action, targetActionParams);
            bindResponse(batchUpdateList, responses);
        }
    }

    /**
     * Collects every row's pk, loads all stored objects in one call, and indexes them by D.s of
     * their pk value so that batchUpdate can find each row's object.
     */
    private static Map<String, DynamicObject> getOriginObjectMap(List<Map<String, Object>> updateList, String pk, String entity) {
        List<Object> pkList = new ArrayList<Object>(updateList.size());
        for (Map<String, Object> map : updateList) {
            pkList.add(map.get(pk));
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] originObjects = BusinessDataServiceHelper.load(pkList.toArray(), entityType);
        Map<String, DynamicObject> originObjectMap = new HashMap<String, DynamicObject>(originObjects.length);
        for (DynamicObject originObject : originObjects) {
            originObjectMap.put(D.s(originObject.getPkValue()), originObject);
        }
        return originObjectMap;
    }

    /**
     * Pairs row i with response i, so callers must pass a response list with at least as many
     * items as rows, in the same order.
     */
    private static void bindResponse(List<Map<String, Object>> batch, List<Response> responses) {
        for (int i = 0; i < batch.size(); i++) {
            Map<String, Object> map = batch.get(i);
            map.put(RESPONSE, responses.get(i));
        }
    }

    /**
     * Runs the actions in list order. After every action except the last, a non-null returned id
     * causes the object to be reloaded so the next action works on the stored state. Returns the
     * id from the last action, which may be null. Example: ["save", "submit", "audit"] reloads
     * after save and after submit, but not after audit.
     */
    private static Object doActions(String entity, DynamicObject object, List<String> actions, Map<String, Object> targetActionParams) {
	    Object id = null;
        for (int i = 0; i < actions.size(); i++) {
            String action = actions.get(i);
            id = ExecutionData.execute(entity, object, action, targetActionParams);
            if (id != null && i < actions.size() - 1) {
	            object = BusinessDataServiceHelper.loadSingle(id, entity);
            }
        }
        return id;
    }

    /**
     * First tries the primary key value from the data, cast to the key's type. If that value is
     * absent or matches nothing, the lookup falls through to the candidate key fields under "$". A
     * missing "$" entry or an empty field list throws, even when the primary key simply had no
     * match.
     */
    public static Object queryPrimaryKey(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        String pk = entityType.getPrimaryKey().getName();
        Object pkValue;
        try {
            pkValue = RetrieveData.cast(entityType, pk, data.get(pk));
        } catch (Exception e) {
            // An uncastable key is removed from the data and recorded under "#warn", so later
            // steps do not reuse the invalid value.
            data.put("#warn", String.format(ResManager.loadKDString("id:%s，类型非法，将通过候选键找目标单ID。", "DoBizAction_30", "isc-iscb-platform-core", new Object[0]), data.remove(pk)));
            pkValue = null;
        }

        if (pkValue != null) {
            QFilter filter = new QFilter(pk, "=", pkValue);
            Object id = innerGetPk(entity, new QFilter[]{filter}, Collections.singletonList(pk), data);
            if (id != null) {
            	return id;
            }
        }

        // 候选键
        if (!judgeFields.containsKey("$")) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键key不存在。", "DoBizAction_31", "isc-iscb-platform-core", new Object[0]), entity));
        }
        List<String> fields = judgeFields.get("$");
        if (fields == null || fields.isEmpty()) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在。", "DoBizAction_32", "isc-iscb-platform-core", new Object[0]), entity));
        }
        // One equality filter per candidate field, built in list order; a field with no value in
        // the data throws before any query runs.
        QFilter[] filters = new QFilter[fields.size()];
        int i = 0;
        for (String field : fields) {
            QFilter filter = getJudgeQFilter(entityType, field, data);
            filters[i++] = filter;
        }
        
        return innerGetPk(entity, filters, fields, data);
    }
    
    /**
     * Always selects "id" plus the key fields; the set drops a duplicate "id" when id is itself a
     * key field. When "number" is the only key and the data has a number, the rows are re-checked
     * by exact string match. Otherwise an empty result gives null, one row gives its id, and
     * several rows go to handleMultiIds.
     */
    private static Object innerGetPk(String entity, QFilter[] filters, List<String> fields, Map<String, Object> data) {
        HashSet<String> requires = new HashSet<String>();
        requires.add("id");
        requires.addAll(fields);
        List<DynamicObject> ids = QueryServiceHelper.query(entity, StringUtil.join(requires), filters);

        // 仅以number作为候选键时，按编码精确匹配
        if (fields.size() == 1 && fields.contains(FIELD_NUMBER)) {
        	String number = D.s(data.get(FIELD_NUMBER));
        	if (number != null) {
        		return findIdByNumber(entity, ids, number);
        	}
        }

        if (ids.isEmpty()) {
        	return null;
        } else if (ids.size() == 1) {
        	return ids.get(0).get("id");
        } else {
      		return handleMultiIds(entity, fields, ids, filters);
        }
    }

	/**
	 * Several rows that share a single id are accepted and that id is returned. Two or more
	 * distinct ids throw, with the filters and the id list in the message. Example: ids 5 and 5
	 * return 5, while ids 5 and 7 throw.
	 */
	private static Object handleMultiIds(String entity, List<String> fields, List<DynamicObject> ids, QFilter[] filters) {
		Set<Object> set = new HashSet<>();
		for (DynamicObject obj : ids) {
			set.add(obj.get("id"));
		}
		if (set.size() > 1) {
			if (filters == null || filters.length <= 0) {
				throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s根据候选键%2$s，在目标系统查询到多条记录。", "DoBizAction_33", "isc-iscb-platform-core", new Object[0]),
						entity, String.join(",", fields)));
			}
			String filterInfo = Arrays.toString(filters);
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			for (DynamicObject obj : ids) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append(D.s(obj.get("id")));
			}
			sb.append(']');
			throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s根据候选键%2$s，在目标系统查询到多条记录。"
					+ "过滤条件：%3$s，具体ID列表为：%4$s", "DoBizAction_50", "isc-iscb-platform-core", new Object[0]),
					entity, String.join(",", fields), filterInfo, StringUtil.trim(sb.toString(), 50)));
		}
		return ids.get(0).get("id");
	}

	/**
	 * Only rows whose number equals the given string exactly count. Several matches that share one
	 * id are accepted, different ids throw, and no exact match returns null, so the record is then
	 * treated as missing.
	 */
	private static Object findIdByNumber(String entity, List<DynamicObject> ids, String number) {
		Object id = null;
		for (DynamicObject obj : ids) {
			if (number.equals(D.s(obj.get(FIELD_NUMBER)))) {
				if (id == null) {
					id = obj.get("id");
				} else if (!id.equals(obj.get("id"))) {
					throw new IscBizException(String.format(ResManager.loadKDString(
					"目标系统实体%1$s存在多条编码为（%2$s）的数据，请调整候选键或对重复数据进行修复，以确保源和目标能唯一匹配。", "DoBizAction_34", "isc-iscb-platform-core", new Object[0]), entity, number));
				}
			}
		}
		return id;
	}

    /**
     * A candidate field with no value in the data throws, naming the field; a value that is
     * present is cast to the field's type before it becomes an equality filter.
     */
    private static QFilter getJudgeQFilter(EntityType entityType, String field, Map<String, Object> data) {
        Object o = data.get(field);
        if (o == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("候选键字段未赋值：[%s]", "DoBizAction_35", "isc-iscb-platform-core", new Object[0]), field));
        }
        Object value = RetrieveData.castSingleValue(entityType, field, o);
        return new QFilter(field, "=", value);
    }

	/**
	 * Entry rows, but not main objects, register their source "$id" in entries for the response
	 * mapping, and the key is removed from the map. The loop walks the entity's properties rather
	 * than the map's keys, so map keys with no matching property are ignored. Locale properties
	 * are skipped, entry properties recurse, and flex properties are held back until all other
	 * properties of this object have been set.
	 */
	private static void setDynamicObjectValues(DynamicObject obj, Map<String, Object> map, Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries, DataChain parentChain) {
        DynamicObjectType entity = obj.getDynamicObjectType();
        if (!(entity instanceof MainEntityType)) {
            String source_oid = D.s(map.remove("$id"));
            if (source_oid != null) {
            	entries.put(source_oid, obj);
            }
        }
        DataEntityPropertyCollection properties = entity.getProperties();
        List<IDataEntityProperty> afterHandleSetter = new ArrayList<IDataEntityProperty>();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (!map.containsKey(propName))
                continue;
            // 跳过多语言属性
            if (property instanceof DynamicLocaleProperty) {
                continue;
            }
            // flex字段放到最后处理
            if (property instanceof FlexProp) {
            	afterHandleSetter.add(property);
            } else if (property instanceof EntryProp) { //分录或列表
                // The top level starts a new DataChain from its own map, and nested levels push
                // their map onto the parent chain, so each level's setters receive the maps of the
                // levels above it.
                DataChain childChain = parentChain == null ? DataChain.of(map) : parentChain.push(map);
                updateEntry(obj, (EntryProp) property, map.get(propName), judgeFields, entries, childChain);
            } else {
            	setterSetValue(obj, map, property, propName, parentChain);
            }
        }
        // 最后处理flex字段
    	for (IDataEntityProperty property : afterHandleSetter) {
	        String propName = property.getName();
    		if (map.containsKey(propName)) {
            	setterSetValue(obj, map, property, propName, parentChain);
	        }
    	}
    }
	
    /**
     * Wraps any setter failure in an IscBizException that names the field and the offending value,
     * keeping the original exception as its cause.
     */
    private static void setterSetValue(DynamicObject obj, Map<String, Object> map, IDataEntityProperty property,
			String propName, DataChain parentChain) {
		Object val = map.get(propName);
        Setter setter = PropSetterFactory.createSetter(property);
        try {
            setter.setObjValue(obj, propName, val, map, parentChain);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）赋值（%2$s）出错，原因：%3$s", "DoBizAction_36", "isc-iscb-platform-core", new Object[0]), propName, val, e.getMessage()), e);
        }
	}

    /**
     * Each entry needs its own candidate keys in judgeFields under its full name, or an
     * IllegalArgumentException is thrown. The item type takes the parent's DB route key before
     * rows are built. A single Map is treated as a one-row list, and any other non-list value
     * throws.
     */
    private static void updateEntry(DynamicObject obj, EntryProp property, Object data, Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries, DataChain parentChain) {
        String entryFullName = getEntryFullName(property);
        if (judgeFields == null || !judgeFields.containsKey(entryFullName)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("分录（%s）未设置候选键。", "DoBizAction_37", "isc-iscb-platform-core", new Object[0]), entryFullName));
        }
        DynamicObjectCollection collection = obj.getDynamicObjectCollection(property);
        EntityType type = (EntityType) property.getItemType();
        type.setDBRouteKey(obj.getDataEntityType().getDBRouteKey());
        if (data instanceof Map) {
            filterEntry(type, property, collection, Collections.singletonList((Map<String, Object>) data), judgeFields, entries, parentChain);
        } else if (data instanceof List) {
            filterEntry(type, property, collection, (List<Map<String, Object>>) data, judgeFields, entries, parentChain);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("分录（%1$s）的赋值不是列表（List） : %2$s。", "DoBizAction_38", "isc-iscb-platform-core", new Object[0]), property, data));
        }
        obj.set(property, collection);
    }

    /**
     * For a top-level entry the result is just the property name. For each level whose parent type
     * is an EntryType, a name and a '.' are prepended, giving a dotted path.
     */
    private static String getEntryFullName(EntryProp prop) {
        StringBuilder sb = new StringBuilder();
        sb.append(prop.getName());
        IDataEntityType type = prop.getItemType();
        while (type.getParent() instanceof EntryType) {
            sb.insert(0, '.').insert(0, prop.getParent().getName());
            type = type.getParent();
        }
        return sb.toString();
    }

    // 根据目标候选键多个字段的值来算出一个组合的key
    private static String calcKeys(DynamicObject o, List<String> judgeFields) {
        StringBuilder sb = new StringBuilder();
        for (String key : judgeFields) {
            Object value = o.get(key);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                throw new IscBizException(String.format(ResManager.loadKDString("目标单分录字段(%s)是多选基础资料，不能作为候选键。", "DoBizAction_39", "isc-iscb-platform-core", new Object[0]), key));
            } else if (value instanceof OrmLocaleValue) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            }
            if (value == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("目标单分录候选键字段(%s)未赋值或值为null，请检查苍穹系统中该单据的候选键字段内容是否为空。", "DoBizAction_40", "isc-iscb-platform-core", new Object[0]), key));
            }
            sb.append(value).append('\n');
        }
        return sb.toString();
    }

    /**
     * Builds the key in the same format as calcKeys so that input rows and stored rows can be
     * matched. A missing value throws. A Map value is resolved to the current-language text when
     * the field is a MuliLangTextProp; other values, including other Map values, are appended as
     * they are. Example: name {"zh_CN": "A"} under zh_CN gives "A\n".
     */
    public static String calcMapKeys(Map<String, Object> tar, List<String> judgeFields, DynamicObjectType type) {
        StringBuilder sb = new StringBuilder();
        for (String key : judgeFields) {
            Object value = tar.get(key);
            if (value == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("候选键字段(%s)未赋值，请检查方案配置和源表数据。", "DoBizAction_41", "isc-iscb-platform-core", new Object[0]), key));
            }
            if (value instanceof Map) {
                value = handleMapValue(type, key, value);
            }
            sb.append(value).append('\n');
        }
        return sb.toString();
    }

    private static Object handleMapValue(DynamicObjectType type, String key, Object value) {
        DynamicProperty property = type.getProperty(key);
        if (property instanceof MuliLangTextProp) {
            // 国际化对象，需要获取当前环境的语言
            String localeKey = getLocaleKey();
            value = ((Map<String, Object>) value).get(localeKey);
            if (value == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("候选键字段(%1$s)为多语言，对应的%2$s为空，请检查数据。", "DoBizAction_42", "isc-iscb-platform-core", new Object[0]), key, localeKey));
            }
        }
        return value;
    }

    /**
     * Only three languages are recognised; every other language falls back to the zh_CN key.
     */
    private static String getLocaleKey() {
        if (Lang.get() == Lang.zh_CN) {
            return "zh_CN";
        } else if (Lang.get() == Lang.zh_TW) {
            return "zh_TW";
        } else if (Lang.get() == Lang.en_US) {
            return "en_US";
        } else {
            return "zh_CN";
        }
    }

    /**
     * Indexes the existing rows by candidate key and throws when two of them share a key. Each
     * input row then claims its match: a matched row is updated with "id" hidden and restored
     * afterwards, and an unmatched row becomes a new row carrying the input id, added before its
     * values are set. Because a match is removed once claimed, a second input row with the same
     * key creates a new row. Example: stored keys A and B with input A and C updates A, adds C and
     * removes B.
     */
    private static void filterEntry(DynamicObjectType type, EntryProp property, DynamicObjectCollection collection,
    		List<Map<String, Object>> dataList, Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries, DataChain parentChain) {
        Map<String, DynamicObject> mapping = new HashMap<>();
        
        List<String> fields = judgeFields.get(getEntryFullName(property));
        for (DynamicObject o : collection) {
            String keys = calcKeys(o, fields);
            DynamicObject object = mapping.put(keys, o);
            if (object != null) { // 根据候选键找到相同的值
                throw new IscBizException(String.format(ResManager.loadKDString("根据分录候选键%1$s找到重复值%2$s，请修改候选键。", "DoBizAction_43", "isc-iscb-platform-core", new Object[0]), 
                        StringUtil.join(fields), StringUtil.join(keys.split("\n"))));
            }
        }

        for (Map<String, Object> data : dataList) {
            String keys = calcMapKeys(data, fields, type);
            DynamicObject original = mapping.remove(keys);
            if (original == null) {
                DynamicObject newObject = new DynamicObject(type);
                newObject.set("id", data.get("id"));
                collection.add(newObject);
                setDynamicObjectValues(newObject, data, judgeFields, entries, parentChain);
            } else {
            	Object id = data.remove("id");
            	try {
	                setDynamicObjectValues(original, data, judgeFields, entries, parentChain);
            	} finally {
            		data.put("id", id);
            	}
            }
        }
        // 删除目标中未匹配到的分录行
        for (DynamicObject r : mapping.values()) {
            collection.remove(r);
        }
    }
}
