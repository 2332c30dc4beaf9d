/*
 * Fills the body and response entry rows of an open API service record from field lists that
 * subclasses supply per API. Each call clears the existing rows and rebuilds them with fresh ids,
 * with the top level at level 1 under parent id 0.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 按各类集成API接收和返回的数据生成开放平台API的入参、出参行；行每次发布时重建。
 */
public abstract class AbstractIscApiBuilder extends OpenApiVersion2Builder {

	protected static final String DATA = "data";

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection rows = svc.getDynamicObjectCollection("bodyentryentity");
		// Clearing first keeps republishing from piling up duplicate rows.
		rows.clear();
		IscApiUtil.addFields(rows, getInputFields(api), 0L, 1, true);
		return rows;
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection rows = svc.getDynamicObjectCollection("respentryentity");
		rows.clear();
		// Passing input=false writes the rows with the output column layout.
		IscApiUtil.addFields(rows, getOutputFields(api), 0L, 1, false);
		return rows;
	}

	protected abstract List<OpenApiField> getInputFields(DynamicObject api);

	protected abstract List<OpenApiField> getOutputFields(DynamicObject api);

	protected static List<OpenApiField> fields(OpenApiField... fields) {
		return Arrays.asList(fields);
	}

	/**
	 * The request or response data as one structure, or a list of them.
	 */
	protected static OpenApiField data(boolean isArray, boolean required) {
		// The field is named data, typed STRUCT and has no description; callers choose whether it
		// is an array and whether it is required.
		return new OpenApiField(DATA, "STRUCT", isArray, null, required);
	}
}
