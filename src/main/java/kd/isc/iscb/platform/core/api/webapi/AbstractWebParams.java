/*
 * Builds a parameter tree from entry rows in two passes. First every row becomes a Param, in seq
 * order, keyed by its id. Then each Param is attached under the Param whose id equals its pid, or
 * kept at top level when no row has that id. The top-level map keeps seq order and is what
 * evaluation and the example maps in the subclasses work on.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

/**
 * WebAPI 的一组参数（URL参数、请求头、请求体、响应体）：由分录行按 pid 构造的参数树，顶层参数 pid 为 0。
 * 子类给出各自分录的字段名，没有的字段（如请求头的是否数组）为 null。
 */
public abstract class AbstractWebParams implements Const {

	/**
	 * Top-level parameters by name, in seq order. A later row with the same name replaces the
	 * earlier value but keeps the earlier position.
	 */
	private final Map<String, Param> nameToParam = new LinkedHashMap<>();

	protected AbstractWebParams(DynamicObjectCollection rows, String nameField, String valueField, String typeField,
			String descField, String requiredField, String isArrayField, String exampleField) {
		if (rows == null) {
			return;
		}
		List<DynamicObject> sorted = new ArrayList<>(rows);
		// Sorting by seq first means children are also added to their parent in seq order.
		Collections.sort(sorted, Comparator.comparingInt(r -> D.i(r.get(SEQ))));
		Map<Long, Param> idToParam = new HashMap<>(sorted.size());
		for (DynamicObject row : sorted) {
			long id = D.l(row.get(ID));
			Param param = new Param(id, D.s(row.get(nameField)), D.s(row.get(descField)), D.s(row.get(typeField)),
					isArrayField != null && D.x(row.get(isArrayField)), requiredField != null && D.x(row.get(requiredField)),
					exampleField == null ? null : D.s(row.get(exampleField)), D.s(row.get(valueField)));
			idToParam.put(id, param);
		}
		// A second pass is needed because a child row may come before its parent. A pid matching
		// no row's id puts the parameter at top level.
		for (DynamicObject row : sorted) {
			Param param = idToParam.get(D.l(row.get(ID)));
			Param parent = idToParam.get(D.l(row.get(PID)));
			if (parent == null) {
				nameToParam.put(param.getName(), param);
			} else {
				parent.addChildParam(param);
			}
		}
	}

	public Map<String, Param> getNameToParam() {
		return nameToParam;
	}

	public boolean isEmpty() {
		return nameToParam.isEmpty();
	}

	/**
	 * Evaluates every parameter against the context; null when there are no parameters.
	 */
	public Map<String, Object> eval(Map<String, Object> ctx) {
		return Util.evalParam(nameToParam, ctx, false);
	}

	/**
	 * Example values of the parameters a caller passes; parameters with a fixed value are left
	 * out, because passing them is refused.
	 */
	public Map<String, Object> getExampleParamMap() {
		Map<String, Object> example = new LinkedHashMap<>(nameToParam.size());
		for (Param param : nameToParam.values()) {
			if (param.getParamValue() == null) {
				example.put(param.getName(), param.getTestValue());
			}
		}
		return example;
	}
}
