/*
 * Maps the records in a source flow variable through a DataCopyMapping built from the schema and
 * stores the mapped records in the target variable. invoke reads the source and picks a path by
 * its shape. A single Map is wrapped in a one-element list and its result goes through pushResult,
 * which applies the array/single-object setting. A List is mapped and written back as a list.
 * getTarData builds fresh insertion-ordered maps, or, outside safe mode, merges into the records
 * the target variable already holds, row by row. Each call creates its own DataCopyParam and
 * disposes it when mapping ends.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class FieldMappingApplication implements Application{
	
	private DynamicObject schema;
	private String srcVarName;
	private String tarVarName;
	/**
	 * Read only by pushResult, so it affects single-map sources only; a list source is always
	 * written as a list.
	 */
	private boolean tarVariableIsArray;
	/**
	 * When true, an empty source sets the target to null, and existing target data is ignored, so
	 * mapping always starts from fresh maps.
	 */
	private boolean is_safe_mode;
	private String title;
	
	public FieldMappingApplication(DynamicObject schema, Object srcVarName, Object tarVarName, String title, boolean tarVariableIsArray, boolean is_safe_mode) {
		this.schema = schema;
		this.srcVarName = D.s(srcVarName);
		this.tarVarName = D.s(tarVarName);
		this.tarVariableIsArray = tarVariableIsArray;
		this.title = title;
		this.is_safe_mode = is_safe_mode;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		Object srcValue = e.get(srcVarName);
		// Outside safe mode an empty source leaves the target variable exactly as it was.
		if (ObjectUtils.isEmpty(srcValue)) {
			if (is_safe_mode) {
				e.set(tarVarName, null);
			}
		} else if (srcValue instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> srcData = (Map<String, Object>) srcValue;
			// Wrapping the map lets one mapping loop serve both shapes; pushResult later stores
			// either the one-element list or its single entry.
			pushResult(e, getTarData(e, Collections.singletonList(srcData)));
		} else if (srcValue instanceof List) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> srcArray = (List<Map<String, Object>>) srcValue;
			// This path skips pushResult, so the target receives a List even when
			// tarVariableIsArray is false.
			e.set(tarVarName, getTarData(e, srcArray));
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("节点 (%1$s), 非list和map结构数据：%2$s", "FieldMappingApplication_12", "isc-iscb-platform-core"), title, srcValue));
		}
	}

	private void pushResult(Execution e, List<Map<String, Object>> tarData) {
		if (tarVariableIsArray) {
			e.set(tarVarName, tarData);
		} else {
			int size = tarData.size();
			// A non-array target can hold only one mapped record, which index 0 then supplies.
			if (size > 1) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点 (%1$s),变量： (%2$s) 没有选择定义数组结构，数据转换之后的结果包含对象数：%3$s条", "FieldMappingApplication_13", "isc-iscb-platform-core"), title, tarVarName, size));
			}
			e.set(tarVarName, tarData.get(0));
		}
	}

	private List<Map<String, Object>> getTarData(Execution execution, List<Map<String, Object>> list) {
		DataCopyParam param = new DataCopyParam(schema);
		param.setNoJudgeFields();
		DataCopyMapping mapping = new DataCopyMapping(param);
		List<Map<String, Object>> result = new ArrayList<>(list.size());
		// Outside safe mode, the records already in the target variable are the objects that
		// translateAll writes into.
		Object tarData = is_safe_mode ? null : execution.get(tarVarName);
		List<Map<String, Object>> lastTar = null;
		if (tarData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> tar = (Map<String, Object>)tarData;
			lastTar = Collections.singletonList(tar);
		} else if (tarData instanceof List) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> tar = (List<Map<String, Object>>)tarData;
			lastTar = tar; 
		}
		// Merging pairs source row i with existing target row i, so the counts must match. For
		// example, 3 source rows against 2 existing target maps throws, and the error data reports
		// both row counts.
		if (lastTar != null && lastTar.size() != list.size()) {
			IscBizException err = new IscBizException(String.format(ResManager.loadKDString("节点 (%s) 中源对象的数据量与上一次取数的长度不匹配,字段映射节点‘合并字段’出错，请检查取数条件。如果是分录赋值，请使用脚本节点处理。", "FieldMappingApplication_14", "isc-iscb-platform-core"), title));
			err.setData(ResManager.loadKDString("来源数据：", "FieldMappingApplication_15", "isc-iscb-platform-core")
					+ "\r\n" + String.format(ResManager.loadKDString("%s 行。", "FieldMappingApplication_16", "isc-iscb-platform-core"), list.size()) + "\r\n\r\n"
					+ ResManager.loadKDString("目标数据：", "FieldMappingApplication_17", "isc-iscb-platform-core") + "\r\n"
					+ String.format(ResManager.loadKDString("%s 行。", "FieldMappingApplication_16", "isc-iscb-platform-core"), lastTar.size()));
			throw err;
		}
		try {
			for (int i=0; i<list.size(); i++) {
				// Checked before every row, so a cancelled task stops between rows instead of
				// finishing a long list.
				SignalManager.checkCancelSignal();
				// The row is copied so that adding the "$" entry, which exposes the execution to
				// the mapping, leaves the caller's record unchanged.
				Map<String, Object> src = new HashMap<>(list.get(i));
				src.put("$", execution);
				Map<String, Object> tar = lastTar == null ? new LinkedHashMap<>(src.size()) : lastTar.get(i);
				try {
					mapping.translateAll(src, tar);
					// When merging, result holds the existing target map objects themselves rather
					// than copies.
					result.add(tar);
				} catch (Exception e) {
					// Failures that are not already IscBizException are wrapped with a 1-based row
					// number; the third failing row reports 3. Either way the source and target
					// JSON, each passed through StringUtil.trim with limit 2000, are attached as
					// error data.
					IscBizException err = e instanceof IscBizException ? (IscBizException)e : new IscBizException(String.format(ResManager.loadKDString("第%1$s条输入数据转换过程发生异常，原因：%2$s", "FieldMappingApplication_18", "isc-iscb-platform-core"), i + 1, e.getMessage()), e);
					StringBuilder sb = new StringBuilder();
					sb.append(ResManager.loadKDString("来源数据：", "FieldMappingApplication_15", "isc-iscb-platform-core"));
					sb.append("\r\n");
					sb.append(StringUtil.trim(Json.toString(src), 2000));
					sb.append("\r\n\r\n");
					sb.append(ResManager.loadKDString("目标数据：", "FieldMappingApplication_17", "isc-iscb-platform-core"));
					sb.append("\r\n");
					sb.append(StringUtil.trim(Json.toString(tar), 2000));
					err.setData(sb.toString());
					throw err;
				}
			}
		} finally {
			// Runs on success and on any row failure, so the param is disposed even when the loop
			// throws.
			param.dispose();
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "FieldMappingApplication";
	}

}
