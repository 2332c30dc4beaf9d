/*
 * Background job that reads an XLSX file, parses its rows with ReadXLSXFnc, and merges them into
 * the value pairs of one value conversion rule. The rule is saved once at the end. Rows without a
 * src_value are skipped, matching pairs are overwritten, and new sources are appended as new
 * entries. count records the imported rows for the job summary.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.DataFileJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * Imports value pairs into a value conversion rule from an XLSX file on the file service (columns
 * src_value and tar_value); a source value already in the rule gets the new target value.
 */
public class MappingResultImportJob extends DataFileJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("MappingResultImportJob", MappingResultImportJob::new);

	/**
	 * Counts imported rows, including repeated rows for the same source in the file.
	 */
	private volatile int count;

	/**
	 * param: rule (rule id), url (the file's path on the file service).
	 */
	public MappingResultImportJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		byte[] content = readFile();
		DynamicObject rule = ValueConversionRuleConfig.getById(D.l(params.get("rule")));
		DynamicObjectCollection pairs = rule.getDynamicObjectCollection("mapping_entryentity");
		for (Map<String, Object> row : (List<Map<String, Object>>) new ReadXLSXFnc().call(null, new Object[] { content })) {
			String src = D.s(row.get("src_value"));
			if (src != null) {
				// A later row for the same source overwrites an earlier one. For example, rows A→1
				// and A→2 leave A→2, while count becomes 2.
				find(pairs, src).set("tar_value", D.s(row.get("tar_value")));
				count++;
			}
		}
		// Saved only after all rows are merged. An exception before this point leaves the stored
		// rule unchanged.
		SaveServiceHelper.save(new DynamicObject[] { rule });
	}

	private static DynamicObject find(DynamicObjectCollection pairs, String src) {
		// The search is linear for each row, so n rows against m pairs cost about n times m
		// comparisons.
		for (DynamicObject p : pairs) {
			if (src.equals(D.s(p.get("src_value")))) {
				return p;
			}
		}
		// A new entry gets only its src_value here; the caller sets tar_value.
		DynamicObject p = pairs.addNew();
		p.set("src_value", src);
		return p;
	}

	@Override
	public String getJobSummary() {
		return String.format(ResManager.loadKDString("导入了 %s 个值对应关系。", "MappingResultImportJob_0", "isc-iscb-platform-core",
				new Object[0]), count);
	}
}
