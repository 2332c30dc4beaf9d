/*
 * Builds display titles for script time-consumption records from one script field of a schema.
 */
package kd.isc.iscb.platform.core.consume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 耗时统计的辅助方法。
 */
public class ConsumeUtil {

	private static final int SCRIPT_HEAD_SIZE = 100;

	/**
	 * The title of a script's consumption: the prefix and the head of the script text (the long
	 * text field &lt;scriptField&gt;_tag when the schema has it, else the field itself).
	 */
	public static String innerGetTitle(DynamicObject schema, String scriptField, String prefix) {
		String tag = scriptField + "_tag";
		// The _tag field is used when the entity declares it and it holds a value; otherwise the
		// plain field is read, and if both are null the title is the prefix alone.
		String script = schema.containsProperty(tag) ? D.s(schema.get(tag)) : null;
		if (script == null) {
			script = D.s(schema.get(scriptField));
		}
		// Surrounding whitespace is stripped before the text is cut with SCRIPT_HEAD_SIZE.
		return prefix + StringUtil.trim(script == null ? "" : script.trim(), SCRIPT_HEAD_SIZE);
	}
}
