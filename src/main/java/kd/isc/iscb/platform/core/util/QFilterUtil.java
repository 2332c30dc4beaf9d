/*
 * Fluent builder that collects QFilters in call order and returns them as an array. Each put adds
 * one field, compare, value condition.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 逐个添加条件构造QFilter[]：QFilterUtil.builder().put(field, cp, value)...build()。
 */
public class QFilterUtil {

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private final List<QFilter> filters = new ArrayList<>();

		public Builder put(String field, String cp, Object value) {
			filters.add(new QFilter(field, cp, value));
			return this;
		}

		public QFilter[] build() {
			// Each build returns a new array, and the builder can keep adding conditions after it.
			return filters.toArray(new QFilter[0]);
		}
	}
}
