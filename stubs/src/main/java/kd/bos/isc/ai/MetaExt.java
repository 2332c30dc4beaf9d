// Stand-in for the host platform's AI assistant extension point. The product registers one handler per entity and
// decides permissions, the model and the entity list; execute() is the assistant's call of an operation.
package kd.bos.isc.ai;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class MetaExt {
	public interface ExtHandler {
		String entity();

		List<Map<String, Object>> getOtherOperations(MainEntityType entity);

		Object invoke(String operation, Object input);

		/** Copies the input's values onto the object being saved. */
		default void apply(DynamicObject obj, Map<String, Object> input) {
			for (Map.Entry<String, Object> e : input.entrySet()) {
				if (e.getValue() != null && obj.getDataEntityType().getProperties().containsKey(e.getKey())) {
					obj.set(e.getKey(), e.getValue());
				}
			}
		}
	}

	private final Map<String, ExtHandler> handlers = new LinkedHashMap<>();

	protected void register(ExtHandler handler) {
		handlers.put(handler.entity(), handler);
	}

	public abstract void checkPermission(String entity, String operation);

	public abstract void checkButtonPermission(String operation);

	public abstract AiModel getAiModel(String scenario);

	public abstract Map<String, String> getEntityList();

	/**
	 * The assistant's call: "save" creates (or, with an id, updates) a record through the handler's apply; any other
	 * operation goes to the entity's handler.
	 */
	@SuppressWarnings("unchecked")
	public Object execute(String entity, String operation, Object input) {
		checkPermission(entity, operation);
		ExtHandler handler = handlers.get(entity);
		if (handler == null) {
			throw new UnsupportedOperationException("no AI operations for entity " + entity);
		}
		if (!"save".equals(operation)) {
			return handler.invoke(operation, input);
		}
		Map<String, Object> values = (Map<String, Object>) input;
		Object id = DoOperation.getId(input);
		DynamicObject obj = id == null ? BusinessDataServiceHelper.newDynamicObject(entity)
				: BusinessDataServiceHelper.loadSingle(DoOperation.getId(entity, input), entity);
		handler.apply(obj, values);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj.getPkValue();
	}
}
