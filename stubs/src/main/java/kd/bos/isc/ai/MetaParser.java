// Stand-in for the host platform's form-layout reader: the fields of a form are the properties of the entity of
// that form id in the entity store (name → {name, title}).
package kd.bos.isc.ai;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetaParser {
	public static Map<String, Map<String, String>> readFields(String entity, String formId) {
		Map<String, Map<String, String>> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
			Map<String, String> f = new LinkedHashMap<>();
			f.put("name", p.getName());
			f.put("title", MetaInfo.title(p));
			fields.put(p.getName(), f);
		}
		return fields;
	}
}
