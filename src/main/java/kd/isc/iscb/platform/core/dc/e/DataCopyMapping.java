/*
 * Turns one source record into a map of target fields for a data copy job. The schema's
 * "mapping_entries" are built lazily into two lists. One list is evaluated against the source
 * record and the other against the partly filled target map. Each entry pairs a property assembler
 * and an evaluator with an optional value conversion rule, aggregation and privacy query.
 * translateAll runs the source pass, then the target pass, throws the collected field errors, runs
 * the optional mapping script, and last rejects a record whose candidate-key values hash the same
 * as an earlier one. Conversion results and key hashes are kept in instance caches guarded by the
 * object's monitor.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyQueryDto;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyUtil;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.AggregationFactory;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleConfig;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.data.LRUMap;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Quin;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 负责字段映射、值转换等
 *
 */
public class DataCopyMapping {

	static {
		// Runs once when the class loads, so the privacy service is set up before execMapping can
		// call PrivacyUtil.convertWithPrivacy.
		PrivacyUtil.initPrivacyService();
	}

	private DataCopyTransformer param;
	/**
	 * 五元组：目标属性的赋值器，取值器，值转换规则，聚合运算，隐私字段查询参数
	 */
	private List<Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>> mapping_before_assembling;
	private List<Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>> mapping_after_assembling;
	/**
	 * Maps the 64-bit murmur hash of a record's candidate-key string to its 32-bit hash. Only the
	 * hashes are kept, not the key strings, and the map holds at most 8 * 1024 entries.
	 */
	private LRUMap<Long, Integer> buffer = new LRUMap<Long, Integer>(8 * 1024);
	/**
	 * Keyed by the string form of a value plus its rule. A stored value may be an IscBizException,
	 * so a failed conversion is cached as well as a good one.
	 */
	private LRUMap<Pair<String, ValueConversionRule>, Object> value_conver_cache;
	/**
	 * Every rule built while creating the mapping; each is put into the mapping script context
	 * under its own name, and the list is cleared when a build fails.
	 */
	private List<ValueConversionRule> rules = new ArrayList<ValueConversionRule>();
	private IscRuntimeInfo info = IscRuntimeInfo.get();

	public DataCopyMapping(DataCopyTransformer param) {
		this.param = param;
		value_conver_cache = new LRUMap<Pair<String, ValueConversionRule>, Object>(param.getVcCacheSize());
	}

	public DataCopyTransformer getParam() {
		return param;
	}

	/**
	 * Returns a LinkedHashMap, so target fields keep the order in which the mappings set them.
	 */
	public Map<String, Object> translateAll(Map<String, Object> src) {
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		translateAll(src, tar);
		return tar;
	}

	/**
	 * The source pass must run first because target-side evaluators read from tar. Errors from
	 * both passes are gathered before anything is thrown, so one failure lists every bad field.
	 * The script runs after that and may change tar, and the duplicate check comes last so it sees
	 * those changes. Any throwable counts as a failed transfer, and every call counts toward the
	 * total.
	 */
	public void translateAll(Map<String, Object> src, Map<String, Object> tar) {
		DataCopyDebugger.trap(param, "field_mapping", src, null);
		try {
			List<IscBizException> errors = new ArrayList<IscBizException>(16);
			evalOnSource(src, tar, errors);
			evalOnTargets(tar, errors);
			handleErrors(errors);
			evalMappingScript(src, tar);
			checkDuplication(tar);
		} catch (Throwable e) {
			info.incDataCopyTransferFailedCount();
			throw e;
		} finally {
			info.incDataCopyTransferTotalCount();
		}
	}

	/**
	 * Registers the debugger lines whose names match the trap calls in translateAll and
	 * evalMappingScript; the script line exists only when a mapping script is configured.
	 */
	public static void registerLine(DataCopyParam param) {
		DataCopyDebugger.registerLine(param, "field_mapping", ResManager.loadKDString("执行字段映射",
				"DataCopyMapping_17", "isc-iscb-platform-core", new Object[0]));
		if (param.getMappingScript() != null) {
			DataCopyDebugger.registerLine(param, "script_mapping",
					ResManager.loadKDString("执行转换脚本", "DataCopyMapping_18", "isc-iscb-platform-core", new Object[0]),
					new InlineScriptDebuggerAction(param.getMappingScript().getProgram()));
		}
	}

	private void evalMappingScript(Map<String, Object> src, Map<String, Object> target) {
		Script script = param.getMappingScript();
		if (script == null)
			return;

		DataCopyDebugger.trap(param, "script_mapping", src, target);
		Map<String, Object> ctx = new LinkedHashMap<String, Object>(rules.size() + 12);
		ctx.put("src", src);
		ctx.put("tar", target);

		ctx.put("$src", param.getSourceConnection());
		ctx.put("$tar", param.getTargetConnection());
		ctx.put("$tar_service", new ServiceInvoker(param.getTargetConnection(), null));
		ctx.put("$src_service", new ServiceInvoker(param.getSourceConnection(), null));
		ctx.put("$this", new SelfConnection());

		ctx.put("encode", new EncodeFunction());
		ctx.put("decode", new DecodeFunction());
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		ctx.put("params", param.getFilterParams());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());

		DynamicObject schema = param.getSchema();
		if (schema != null) {
			ctx.put("$schema_number", schema.getString("number"));
			ctx.put("$schema", new DynamicObjectContext(schema));
		}
		// Stores this instance under a random key so script-called code can fetch it with
		// get(ScriptContext) without clashing with script variable names.
		ctx.put(MAPPING_KEY, this);
		// Rules are added after the built-in entries, so a rule whose name equals a built-in key
		// replaces that entry.
		for (ValueConversionRule rule : rules) {
			ctx.put(rule.name(), rule);
		}

		// The start time is taken before eval, and the finally block records the elapsed time even
		// when the script throws.
		long start = System.currentTimeMillis();
		try {
			script.eval(ctx);
		} finally {
			String title = ConsumeUtil.innerGetTitle(param.getSchema(), "mapping_script",
					ResManager.loadKDString("【转换脚本】：", "DataCopyMapping_0", "isc-iscb-platform-core", new Object[0]));
			IscConsumeInfo.recordOnce(start, param.getSchema(), title);
		}
	}

	/**
	 * Maps only master-table candidate-key fields from the source, plus the target-side
	 * expressions flagged as super keys, so key values can be computed without running the whole
	 * mapping or the script.
	 */
	public Map<String, Object> translateJudgeFieldsOnly(Map<String, Object> src) {
		List<IscBizException> errors = new ArrayList<IscBizException>(16);
		Map<String, Object> target = evalOnSourceForJudgeFields(src, errors);
		evalOnTargetsForJudgeFields(target, errors);
		handleErrors(errors);
		return target;
	}

	/**
	 * Same as translateJudgeFieldsOnly, but the caller names the master-table fields to map
	 * instead of using the configured candidate keys.
	 */
	public Map<String, Object> translateByAppointedField(Map<String, Object> src, List<String> fields) {
		List<IscBizException> errors = new ArrayList<IscBizException>(16);
		Map<String, Object> target = evalOnSourceForAppointedField(src, fields, errors);
		evalOnTargetsForJudgeFields(target, errors);
		handleErrors(errors);
		return target;
	}

	/**
	 * With no errors it returns. A single error is rethrown unchanged. Several errors are merged
	 * into one exception whose cause and stack trace come from the first error's cause.
	 */
	public static void handleErrors(List<IscBizException> errors) {
		switch (errors.size()) {
		case 0:
			return;
		case 1:
			throw errors.get(0);
		default:
			String message = generateMessage(errors);
			Throwable cause = errors.get(0).getCause();
			IscBizException e = new IscBizException(message, cause);
			e.setStackTrace(cause.getStackTrace());
			throw e;
		}
	}

	/**
	 * Numbers each distinct message and skips a message already contained in the text. For errors
	 * A, B, A the result is "1．A", a blank line, then "2．B". Once the text passes 256000
	 * characters it appends "..." and stops.
	 */
	private static String generateMessage(List<IscBizException> errors) {
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (Exception e : errors) {
			String message = StringUtil.getMessage(e);
			if (sb.indexOf(message) < 0) {
				if (sb.length() > 0) {
					sb.append("\r\n\r\n");
				}
				sb.append(++index).append('．').append(message);
			}
			if (sb.length() > 256000) {
				sb.append("...");
				break;
			}
		}
		return sb.toString();
	}

	private Map<String, Object> evalOnSourceForAppointedField(Map<String, Object> src, List<String> fields,
			List<IscBizException> errors) {
		// 查询主表的字段，结果集存入结果集
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		for (Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto> p : getMappingBeforeAssembling()) {
			if (isMasterJudgeField(p.getA(), fields)) {
				execMapping(src, tar, p, errors);
			}
		}
		return tar;
	}

	/**
	 * Skipped when no candidate keys are configured. The key string is hashed twice: the 64-bit
	 * hash selects the buffer slot and the 32-bit hash confirms the match.
	 */
	private void checkDuplication(Map<String, Object> target) {
		List<String> judgeFields = param.getJudgeFields();

		if (judgeFields.size() == 0)
			return;

		String keys = TableUtil.calcKeys(target, judgeFields);
		byte[] bytes = keys.getBytes(D.UTF_8);
		Long h1 = Hash.mur64(bytes);
		Integer h2 = Hash.mur32(bytes);
		checkDuplication(judgeFields, keys, h1, h2);
	}

	/**
	 * Synchronized because every thread that shares this mapping instance also shares the buffer.
	 */
	synchronized private void checkDuplication(List<String> judgeFields, String keys, Long h1, Integer h2) {
		// An absent slot, or one holding a different 32-bit hash, means the key is new; its hash
		// is stored, and this replaces any earlier entry in that slot.
		if (!h2.equals(buffer.get(h1))) { // 还没出现过
			buffer.put(h1, h2);
			return;
		}
		throw new IscBizException(
				String.format(
						ResManager.loadKDString(
								"源系统中存在多条候选键【%1$s】值重复的数据，请调整候选键或对源系统中重复数据进行修复，重复值：%2$s",
								"DataCopyMapping_12", "isc-iscb-platform-core", new Object[0]),
						judgeFields, keys));
	}

	/**
	 * Source and target are the same map here, so these evaluators read values the source pass has
	 * already assembled.
	 */
	private void evalOnTargets(Map<String, Object> target, List<IscBizException> errors) {
		for (Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto> p : getMappingAfterAssembling()) {
			execMapping(target, target, p, errors);
		}
	}

	private void evalOnTargetsForJudgeFields(Map<String, Object> target, List<IscBizException> errors) {
		for (Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto> p : getMappingAfterAssembling()) {
			Evaluator e = p.getB();
			// Only expression evaluators marked as super keys run; all other target-side mappings
			// are skipped for key-only translation.
			boolean needExecAllDatas = (e instanceof ExprEvaluator && ((ExprEvaluator) e).isSuperKey());
			if (needExecAllDatas) {
				execMapping(target, target, p, errors);
			}
		}
	}

	private Map<String, Object> evalOnSource(Map<String, Object> src, Map<String, Object> tar,
			List<IscBizException> errors) {
		for (Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto> p : getMappingBeforeAssembling()) {
			execMapping(src, tar, p, errors);
		}
		return tar;
	}

	/**
	 * Evaluates one field and writes it into tar. Without an aggregation the value is only
	 * converted, which does nothing when there is no rule. With an aggregation and no rule the
	 * value is only aggregated. With both, a BEFORE_VALUE_CONVERT aggregation runs before the
	 * rule, and any other runAt runs after it.
	 */
	private void execMapping(Map<String, Object> src, Map<String, Object> tar,
			Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto> p,
			List<IscBizException> errors) {
		PropertyAssembler a = p.getA();
		Evaluator e = p.getB();
		try {
			ValueConversionRule rule = p.getC();
			Aggregation ag = p.getD(); // 聚合

			Object value = e.eval(param, src, a);
			PrivacyQueryDto privacyQueryDto = p.getE();
			if (ag == null) {
				value = convert(a, value, rule, errors, e);
			} else if (rule == null) {
				value = ag.calc(value, src);
			} else if (ag.runAt() == Aggregation.RunAt.BEFORE_VALUE_CONVERT) {
				value = ag.calc(value, src);
				value = convert(a, value, rule, errors, e);
			} else {
				value = convert(a, value, rule, errors, e);
				value = ag.calc(value, src);
			}

			// Privacy handling comes after conversion and aggregation, and only when the entry has
			// a privacy query and the job has privacy domains.
			if (privacyQueryDto != null && param.getPrivacyDomains() != null) {
				// 调用隐私字段处理接口
				value = PrivacyUtil.convertWithPrivacy(value, privacyQueryDto, param.getPrivacyDomains());
			}

			a.set(tar, value);
		} catch (Exception err) {
			String message = String.format(ResManager.loadKDString("字段映射失败，字段：%1$s -> %2$s。原因：%3$s",
					"DataCopyMapping_19", "isc-iscb-platform-core", new Object[0]), e, a,
					StringUtil.getCascadeMessage(err));
			errors.add(new IscBizException(message, err));
		}
	}

	private Map<String, Object> evalOnSourceForJudgeFields(Map<String, Object> src, List<IscBizException> errors) {
		// 查询主表的字段，结果集存入结果集
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		List<String> judgeFields = param.getJudgeFields();
		for (Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto> p : getMappingBeforeAssembling()) {
			if (isMasterJudgeField(p.getA(), judgeFields)) {
				execMapping(src, tar, p, errors);
			}
		}
		return tar;
	}

	/**
	 * 判读是否主表候选键
	 */
	private boolean isMasterJudgeField(PropertyAssembler a, List<String> judgeFields) {
		// A path length of 1 marks a master-table field; fields inside an entry never count as
		// master candidate keys.
		return a.getPathLength() == 1 && judgeFields.contains(a.getField());
	}

	/**
	 * Arrays are converted element by element; any other value goes through the cached
	 * single-value path.
	 */
	@SuppressWarnings("unchecked")
	private Object convert(PropertyAssembler p, Object value, ValueConversionRule rule, List<IscBizException> errors,
			Evaluator e) {
		if (rule == null)
			return value;

		if (value instanceof Object[]) {
			return convertArray(p, (Object[]) value, rule, errors, e);
		}

		return convertValue(p, value, rule, errors, e);
	}

	/**
	 * Public single-value entry with no assembler or evaluator for context; any conversion error
	 * is thrown at once.
	 */
	public Object convert(Object value, ValueConversionRule rule) {
		List<IscBizException> errors = new ArrayList<IscBizException>(1);
		Object tar = convert(null, value, rule, errors, null);
		handleErrors(errors);
		return tar;
	}

	/**
	 * The value is turned into a string first, so values with the same string form share one cache
	 * entry per rule. A null result cannot be told apart from a cache miss, so it is computed
	 * again on each call. A cached failure is added to errors only if that same exception is not
	 * already listed, and an empty-string result becomes null.
	 */
	private Object convertValue(PropertyAssembler p, Object value, ValueConversionRule rule,
			List<IscBizException> errors, Evaluator e) {
		String src = D.s(value);
		@SuppressWarnings("unchecked")
		Pair<String, ValueConversionRule> key = new Pair<String, ValueConversionRule>(src, rule);
		Object tar = getFromCache(key);
		if (tar == null) {
			tar = innerRunRule(p, rule, src, e);
			putToCache(key, tar);
		}

		if (tar instanceof IscBizException) {
			if (!errors.contains(tar))
				errors.add((IscBizException) tar);
			return null;
		}

		return "".equals(tar) ? null : tar;
	}

	private Object innerRunRule(PropertyAssembler p, ValueConversionRule rule, String src, Evaluator e) {
		try {
			return ValueConversionRuleFactory.run(p, rule, src);
		} catch (Exception err) {
			return wrapException(p, e, src, err);
		}
	}

	/**
	 * Returns the exception instead of throwing it, so convertValue can cache the failure as the
	 * result for that input.
	 */
	public static Object wrapException(Object p, Object e, Object src, Exception err) {
		StringBuilder sb = new StringBuilder();
		String format = String.format(ResManager.loadKDString("源字段\"%1$s\"的值为\"%2$s\"，到目标单字段\"%3$s\"转换失败。",
				"DataCopyMapping_20", "isc-iscb-platform-core", new Object[0]), e, src, p);
		sb.append(format).append("\n").append(StringUtil.getCascadeMessage(err));
		return new IscBizException(sb.toString(), err);
	}

	/**
	 * Synchronized because the conversion cache is shared by every thread using this instance.
	 */
	synchronized private void putToCache(Pair<String, ValueConversionRule> key, Object tar) {
		value_conver_cache.put(key, tar);
	}

	@SuppressWarnings("unchecked")
	synchronized private Object getFromCache(Pair<String, ValueConversionRule> key) {
		Object t = value_conver_cache.get(key);
		return t;
	}

	private Object convertArray(PropertyAssembler p, Object[] values, ValueConversionRule rule,
			List<IscBizException> errors, Evaluator e) {
		// Writes the converted values back into the given array and returns that same array;
		// nested arrays are handled through convert.
		for (int i = 0; i < values.length; i++) {
			values[i] = convert(p, values[i], rule, errors, e);
		}
		return values;
	}

	/**
	 * Each getter calls createMapping, which returns at once after a successful build, so the
	 * lists are built on first use.
	 */
	synchronized private List<Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>> getMappingBeforeAssembling() {
		createMapping();
		return mapping_before_assembling;
	}

	synchronized private List<Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>> getMappingAfterAssembling() {
		createMapping();
		return mapping_after_assembling;
	}

	synchronized public List<Pair<PropertyAssembler, Evaluator>> getJudgeFieldsEvaluators() {
		createMapping();
		return judgeFieldsEvaluators;
	}

	/**
	 * Pairs of assembler and evaluator for mappings marked as candidate keys whose target column
	 * has no dot, that is, master-table fields.
	 */
	private List<Pair<PropertyAssembler, Evaluator>> judgeFieldsEvaluators;

	/**
	 * Built on first use, and built again on the next use if the build failed; all callers reach this through synchronized getters, so two threads
	 * cannot build it together.
	 */
	private void createMapping() {
		if (mapping_before_assembling != null)
			return;
		mapping_before_assembling = new ArrayList<Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>>();
		mapping_after_assembling = new ArrayList<Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>>(
				1);
		judgeFieldsEvaluators = new ArrayList<Pair<PropertyAssembler, Evaluator>>(2);

		Map<String, Integer> counter = new HashMap<String, Integer>();
		Map<String, String> entry_source = new HashMap<String, String>();
		List<IscBizException> errors = new ArrayList<IscBizException>(16);
		createMapping(counter, entry_source, errors);
		// Any error throws away every partly built list and the collected rules, so the next
		// getter call rebuilds from scratch and does not leave a rule list that has grown twice.
		if (!errors.isEmpty()) {
			mapping_before_assembling = null;
			mapping_after_assembling = null;
			judgeFieldsEvaluators = null;
			rules.clear();
		}
		handleErrors(errors);
	}

	/**
	 * Created once when the class loads, so it differs from one run to the next.
	 */
	private static final String MAPPING_KEY = UUID.randomUUID().toString();

	/**
	 * First builds one mapping per configured entry and gathers errors per entry. Then, for each
	 * target entry that has a known source entry, it adds the row-identity mappings.
	 */
	private void createMapping(Map<String, Integer> counter, Map<String, String> entry_source,
			List<IscBizException> errors) {
		for (DynamicObject obj : (DynamicObjectCollection) param.getSchema().get("mapping_entries")) {
			try {
				createMappingEntry(obj, counter, entry_source);
			} catch (Exception e) {
				String tar = D.s(obj.get("mapping_tar_column"));
				String src = D.s(obj.get("mapping_src_column"));
				String message = String.format(ResManager.loadKDString("字段映射配置错误，字段：%1$s -> %2$s。原因：%3$s",
						"DataCopyMapping_21", "isc-iscb-platform-core", new Object[0]), src, tar,
						StringUtil.getCascadeMessage(e));
				errors.add(new IscBizException(message, e));
			}
		}

		for (Map.Entry<String, String> e : entry_source.entrySet()) {
			try {
				createOtherMappingEntry(e);
			} catch (IscBizException err) {
				String tar = e.getKey();
				String src = e.getValue();
				String message = String.format(ResManager.loadKDString("字段映射配置错误，字段：%1$s -> %2$s。原因：%3$s",
						"DataCopyMapping_21", "isc-iscb-platform-core", new Object[0]), src, tar,
						StringUtil.getCascadeMessage(err));
				errors.add(new IscBizException(message, err));
			}
		}
	}

	/**
	 * Acts only when the target entry has an update key. It maps the source entry's $id to the
	 * target entry's $id, and sets the target entry's $pk to the key name as a fixed value.
	 */
	private void createOtherMappingEntry(Map.Entry<String, String> e) {
		String tar_entry = e.getKey();
		String src_entry = e.getValue();
		if (src_entry.length() > 0) {
			String targetPK = param.findTargetEntryPK(tar_entry.split("\\."));
			if (targetPK != null) { // 有更新键
				PropertyAssembler a = new PropertyAssembler(param, tar_entry + "." + "$id", 0);
				Evaluator ev = EvaluatorFactory.get(src_entry + "." + "$id", null, null);
				mapping_before_assembling.add(new Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>(
						a, ev, null, null, null));

				a = new PropertyAssembler(param, tar_entry + "." + "$pk", 0);
				ev = EvaluatorFactory.get(null, targetPK, null);
				mapping_before_assembling.add(new Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>(
						a, ev, null, null, null));
			}
		}
	}

	/**
	 * Skips entries with no target column, or with neither a source column nor a fixed value. The
	 * counter gives each further mapping to the same target column the next index, so several
	 * mappings can feed one column. The evaluator's runOnSource decides which pass runs the
	 * mapping.
	 */
	private void createMappingEntry(DynamicObject obj, Map<String, Integer> counter, Map<String, String> entry_source) {

		String tar = D.s(obj.get("mapping_tar_column"));
		String fixed_value = D.s(obj.get("fixed_value"));
		String src = D.s(obj.get("mapping_src_column"));
		ValueConversionRule rule = getValueConversionRule(obj);

		if (tar == null || (src == null && fixed_value == null))
			return;

		int index = D.i(counter.get(tar));
		PropertyAssembler a = new PropertyAssembler(param, tar, index);
		index++;
		counter.put(tar, index);

		String aggr = D.s(obj.get("aggr_fn"));

		Evaluator e = EvaluatorFactory.get(src, fixed_value, a);
		Aggregation ag = AggregationFactory.get(src, aggr);

		// Checked before the entry is added, so an invalid pair never reaches execMapping.
		checkAggrCompatibility(rule, ag);
		PrivacyQueryDto privacyQueryDto = getPrivacyQueryDto(obj, tar);
		if (e.runOnSource()) {
			mapping_before_assembling.add(
					new Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>(a, e,
							rule, ag, privacyQueryDto));
		} else {
			mapping_after_assembling.add(new Quin<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation, PrivacyQueryDto>(
					a, e, rule, ag, privacyQueryDto));
		}

		collectEntryMapping(entry_source, tar, src, fixed_value, aggr);

		if (D.x(obj.get("candidate_key")) && !obj.getString("mapping_tar_column").contains(".")) {
			judgeFieldsEvaluators.add(new Pair<PropertyAssembler, Evaluator>(a, e));
		}
	}

	/**
	 * A privacy query exists only when the entry has a privacy number; it carries the schema's
	 * primary key, the target column and that number.
	 */
	private PrivacyQueryDto getPrivacyQueryDto(DynamicObject item, String tar) {
		String privacyNum = D.s(item.get("privacy_num"));
		PrivacyQueryDto privacyQueryDto = null;
		if (privacyNum != null) {
			privacyQueryDto = new PrivacyQueryDto(D.l(param.getSchema().getPkValue()), tar, privacyNum);
		}
		return privacyQueryDto;
	}

	private void checkAggrCompatibility(ValueConversionRule rule, Aggregation ag) {
		if (rule == null || ag == null)
			return;
		// A WITHOUT_VALUE_CONVER aggregation cannot be paired with a rule, so the runAt branches
		// in execMapping never meet that case.
		if (ag.runAt() == Aggregation.RunAt.WITHOUT_VALUE_CONVER) {
			throw new IscBizException(String.format(ResManager.loadKDString("聚合运算（%s）不能与值转换规则一起使用。",
					"DataCopyMapping_16", "isc-iscb-platform-core", new Object[0]), ag));
		}

	}

	/**
	 * For each target entry, records the longest source entry path that feeds it. Target fields
	 * outside an entry, aggregated mappings, fixed values and source fields outside an entry are
	 * ignored, and an empty recorded source is never changed. For example, mappings from
	 * "lines.qty" and then "lines.sub.qty" into the same target entry leave "lines.sub" as its
	 * source.
	 */
	private void collectEntryMapping(Map<String, String> entry_source, String tar, String src, String fixed_value,
			String aggr) {
		String tar_entry = getLongestEntryPath(tar,
				param.getTargetEntryTables().keySet(), param.getTargetProperties());
		if (tar_entry == null)
			return;
		if (aggr != null)
			return;

		String prior = entry_source.get(tar_entry);
		if ("".equals(prior))
			return;

		if (fixed_value != null)
			return;

		String src_entry = getLongestEntryPath(src,
				param.getSourceEntryTables().keySet(), param.getSourceProperties());
		if (src_entry == null)
			return;

		if (prior == null || src_entry.length() > prior.length()) {
			entry_source.put(tar_entry, src_entry);
		}
	}

	/**
	 * A path without a dot is a master field and yields null. Otherwise the property lookup is
	 * tried first; if it finds nothing, the path minus its last segment is returned when it is a
	 * known entry alias. For example, "items.price" gives "items" when "items" is an alias.
	 */
	private String getLongestEntryPath(String propPath, Set<String> entryTableAlias, Map<String, DataType> properties) {
		int i = propPath.lastIndexOf('.');
		if (i < 0)
			return null;

		// 最长的
		String entryPath = Util.getLongestEntryProperty(properties, propPath);
		if (entryPath == null) {
			if (entryTableAlias.contains(propPath.substring(0, i))) {
				entryPath = propPath.substring(0, i);
			}
		}
		return entryPath;
	}

	/**
	 * Loads the full rule configuration by the referenced id, builds the rule for the source and
	 * target connections, and keeps it in rules so the mapping script can reach it by name.
	 */
	private ValueConversionRule getValueConversionRule(DynamicObject obj) {
		DynamicObject rule_cfg = (DynamicObject) obj.get("value_conver_rule");
		ValueConversionRule rule = null;
		if (rule_cfg != null) {
			rule_cfg = ValueConversionRuleConfig.getById(D.l(rule_cfg.getPkValue()));
			rule = ValueConversionRuleFactory.getRule(rule_cfg, param.getSourceConnection(),
					param.getTargetConnection());
			rules.add(rule);
		}
		return rule;
	}

	/**
	 * Returns the DataCopyMapping that evalMappingScript stored in the script context, or whatever
	 * the context holds under that key.
	 */
	public static DataCopyMapping get(ScriptContext ctx) {
		return (DataCopyMapping) kd.isc.iscb.util.script.Util.get(ctx, MAPPING_KEY);
	}

}
