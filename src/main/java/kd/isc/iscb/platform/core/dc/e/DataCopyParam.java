/*
 * Built either from a scheme or from a trigger, in which case the trigger's scheme is loaded;
 * either way the source and target metadata are wrapped in Repository objects. One instance serves
 * as provider, transformer and consumer, so the reader, mapping and writer of a run, and all its
 * threads, read the same settings and share its counter. Connections, relation tables, property
 * maps, requires and compiled scripts are built on first use inside synchronized getters and
 * cached. Those caches serve the instance for its whole life. dispose closes the two connections
 * once the run ends.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.e.d.EntryCollectionType;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataRepository;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.Script;

/**
 * 一次数据集成的全部设置：来自集成方案（或启动方案及其集成方案）、执行记录和传入的参数。
 */
public class DataCopyParam implements DataCopyProvider, DataCopyTransformer, DataCopyConsumer {

	/**
	 * An argument of this entity type is read as a trigger; anything else is taken as the scheme
	 * itself.
	 */
	private static final String TRIGGER_ENTITY = "isc_data_copy_trigger";
	private static final String MAPPING_ENTRIES = "mapping_entries";
	private static final String RELATION_MAPPING = "relation_mapping";

	private final DynamicObject trigger;
	private final DynamicObject schema;
	private final DynamicObject execution;
	/**
	 * Never null: the constructor puts an empty map in place of null.
	 */
	private final Map<String, Object> filterParams;
	/**
	 * May be null; prepareFilter then uses only the scheme and trigger filters.
	 */
	private final List<Map<String, Object>> filterItems;
	private final Object pushedData;
	/**
	 * One counter for all threads of the run; the runner adds row results and timings to it.
	 */
	private final Counter counter = new Counter();
	/**
	 * Atomic, so concurrent callers of incMessageCount each get a different number.
	 */
	private final AtomicInteger messageCount = new AtomicInteger();
	private final Repository source;
	private final Repository target;
	/**
	 * When set, getSourceDataDecorators adds the event decorator.
	 */
	private String manualEvent;
	/**
	 * When set, every judge-field getter returns an empty list.
	 */
	private boolean noJudgeFields;
	/**
	 * Zero or less means no limit (see getMaxCount).
	 */
	private int maxCount;

	/**
	 * Opened on first request and cleared by dispose; getters and dispose share the instance lock.
	 */
	private ConnectionWrapper sourceConnection;
	private ConnectionWrapper targetConnection;
	/**
	 * Lazy caches filled by their synchronized getters and never rebuilt afterwards.
	 */
	private Map<String, Pair<Table, String>> targetEntryTables;
	private Map<String, Pair<Schema, String>> sourceRefTables;
	private Map<String, Triple<Schema, String, String>> sourceEntryTables;
	private Map<String, Object> sourceRequires;
	private Map<String, DataType> targetProperties;
	private Map<String, DataType> sourceProperties;
	/**
	 * Also holds null for missing scripts, so a name is read from the scheme at most once.
	 */
	private final Map<String, Script> scripts = new HashMap<String, Script>(4);

	public DataCopyParam(DynamicObject schemaOrTrigger) {
		// The cast picks the Map overload; a bare null would fit the List constructor too.
		this(schemaOrTrigger, (Map<String, Object>) null);
	}

	/**
	 * Parameters holding "$is_filter" = true carry extra filter items in "$filter_items".
	 */
	@SuppressWarnings("unchecked")
	public DataCopyParam(DynamicObject schemaOrTrigger, Map<String, Object> filterParams) {
		// Filter items are taken from the parameters only when "$is_filter" passes D.x; otherwise
		// none are passed.
		this(schemaOrTrigger, null, filterParams,
				filterParams != null && D.x(filterParams.get("$is_filter"))
						? (List<Map<String, Object>>) filterParams.get("$filter_items")
						: null,
				null);
	}

	public DataCopyParam(DynamicObject schemaOrTrigger, List<Map<String, Object>> filterItems) {
		this(schemaOrTrigger, null, null, filterItems, null);
	}

	/**
	 * The run of an execution (or, without one, of the scheme), over pushed rows when given.
	 */
	public DataCopyParam(DynamicObject schemaOrTrigger, DynamicObject execution, Map<String, Object> filterParams,
			List<Map<String, Object>> filterItems, Object pushedData) {
		if (TRIGGER_ENTITY.equals(schemaOrTrigger.getDataEntityType().getName())) {
			this.trigger = schemaOrTrigger;
			// The scheme comes from the cache by the trigger's data_copy_id.
			this.schema = DataCopySchema.get(D.l(schemaOrTrigger.get("data_copy_id")));
		} else {
			this.trigger = null;
			this.schema = schemaOrTrigger;
		}
		this.execution = execution;
		this.filterParams = filterParams == null ? new HashMap<String, Object>() : filterParams;
		this.filterItems = filterItems;
		this.pushedData = pushedData;
		// The flag tells Repository which of this object's connections to use.
		this.source = new Repository(MetaDataSchema.get(D.l(schema.get("source_schema_id"))), true);
		this.target = new Repository(MetaDataSchema.get(D.l(schema.get("target_schema_id"))), false);
	}

	/**
	 * The settings of one execution: its trigger, its stored parameters and pushed data.
	 */
	@SuppressWarnings("unchecked")
	static DataCopyParam of(DynamicObject execution) {
		// A linked trigger is reloaded from the trigger cache by its key; without one the scheme
		// is loaded by data_copy_id.
		DynamicObject trigger = execution.getDynamicObject("data_copy_trigger");
		DynamicObject obj = trigger != null
				? kd.isc.iscb.platform.core.cache.data.DataCopyTrigger.get(D.l(trigger.getPkValue()))
				: DataCopySchema.get(D.l(execution.get("data_copy_id")));
		// Insertion order keeps the parameters in entry order; each value is parsed from its JSON
		// text.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (DynamicObject p : execution.getDynamicObjectCollection("params_entryentity")) {
			params.put(p.getString("params_name"), Json.toObject(D.s(p.get("params_value"))));
		}
		List<Map<String, Object>> items = D.x(params.get("$is_filter"))
				? (List<Map<String, Object>>) params.get("$filter_items")
				: null;
		// Without a pushed_data_tag the run reads from its source instead of pushed rows.
		String pushed = D.s(execution.get("pushed_data_tag"));
		return new DataCopyParam(obj, execution, params, items, pushed == null ? null : Json.toObject(pushed));
	}

	/**
	 * Example: filter1 [a, b] and filter2 [c] give a "(a", b ")" linked by AND, then c "(c)" with
	 * no link, i.e. (a b) AND (c). An empty group adds nothing, so no AND is placed.
	 */
	public static List<Map<String, Object>> merge(List<Map<String, Object>> filter1, List<Map<String, Object>> filter2) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(filter1.size() + filter2.size());
		wrap(result, filter1, "AND");
		wrap(result, filter2, null);
		return result;
	}

	/**
	 * Copies the items in brackets so that the two groups join by AND.
	 */
	private static void wrap(List<Map<String, Object>> result, List<Map<String, Object>> items, String link) {
		for (int i = 0; i < items.size(); i++) {
			// Each item is copied, so the caller's maps keep their brackets and links.
			Map<String, Object> item = new HashMap<String, Object>(items.get(i));
			if (i == 0) {
				// Existing brackets are kept; an item that already had "(" gets "((".
				item.put("filter_left_bracket", "(" + trim(item.get("filter_left_bracket")));
			}
			if (i == items.size() - 1) {
				item.put("filter_right_bracket", trim(item.get("filter_right_bracket")) + ")");
				// The last item's own link is replaced: AND between the groups, null at the end of
				// the whole filter.
				item.put("filter_link", link);
			}
			result.add(item);
		}
	}

	private static String trim(Object value) {
		// A null from D.s becomes "", so the bracket concatenation above never yields the text
		// "null".
		String s = D.s(value);
		return s == null ? "" : s;
	}

	public static String getPushedDataLock(Object pushedData) {
		// Equal JSON text of the pushed data gives the same lock path: the murmur hash of its
		// UTF-8 bytes.
		return "/isc/iscb/dc/pushed_data/" + Hash.mur64(Json.toString(pushedData).getBytes(StandardCharsets.UTF_8));
	}

	public void setNoJudgeFields() {
		this.noJudgeFields = true;
	}

	public void setManualEventForSrcData(String event) {
		this.manualEvent = event;
	}

	public String getManualEventForSrcData() {
		return manualEvent;
	}

	@Override
	public DynamicObject getTrigger() {
		return trigger;
	}

	@Override
	public DynamicObject getExecution() {
		return execution;
	}

	@Override
	public DynamicObject getSchema() {
		return schema;
	}

	@Override
	public String getExecutionId() {
		// Null when the run has no execution, which also disables the runner's signal
		// registration.
		return execution == null ? null : D.s(execution.getPkValue());
	}

	public int incMessageCount() {
		// Counts from 1 on the first call.
		return messageCount.incrementAndGet();
	}

	@Override
	public Counter getCounter() {
		return counter;
	}

	@Override
	public Pair<String, String> getTaskNumber() {
		// The first pair value tells whether the number is an execution's or, without one, the
		// scheme's.
		if (execution != null) {
			return new Pair<String, String>("execution", execution.getString("number"));
		}
		return new Pair<String, String>("schema", schema.getString("number"));
	}

	@Override
	public Pair<String, String> getTaskInfo() {
		return getTaskNumber();
	}

	@Override
	public Map<String, Object> getFilterParams() {
		return filterParams;
	}

	@Override
	public Object getPushedData() {
		return pushedData;
	}

	// ---------------------------------------------------------------- source side

	@Override
	public DynamicObject getSourceSchema() {
		return source.getMeta();
	}

	@Override
	public boolean sourceIsTable() {
		return source.isTable();
	}

	@Override
	public Table getSourceTable() {
		return source.getTable();
	}

	@Override
	public String getSourceTableName() {
		return source.getTableName();
	}

	@Override
	public boolean sourceIsView() {
		return source.isView();
	}

	@Override
	public boolean sourceIsEntity() {
		return source.isEntity();
	}

	@Override
	public boolean sourceIsQuery() {
		return source.isQuery();
	}

	@Override
	public boolean sourceIsStruct() {
		return source.isStruct();
	}

	@Override
	public String getSourcePrimaryKey() {
		return source.getPrimaryKey();
	}

	@Override
	public synchronized ConnectionWrapper getSourceConnection() {
		// The first caller opens it and all threads share it; the data source comes from
		// getRealSourceDataSource.
		if (sourceConnection == null) {
			sourceConnection = ConnectionManager.getConnection(DataSource.get(getRealSourceDataSource()).getDbLink());
		}
		return sourceConnection;
	}

	/**
	 * The execution's real source system wins, then the trigger's new source system, then the
	 * scheme's data source.
	 */
	private long getRealSourceDataSource() {
		// A real_source_system_id of 0 counts as unset and falls through to the trigger or scheme.
		if (execution != null && D.l(execution.get("real_source_system_id")) != 0) {
			return D.l(execution.get("real_source_system_id"));
		}
		return trigger != null ? DataCopyTask.getRealSourceSystem(trigger) : D.l(schema.get("data_source_id"));
	}

	/**
	 * The target's data source, in the same order of preference as getRealSourceDataSource.
	 */
	private long getRealTargetDataSource() {
		if (execution != null && D.l(execution.get("real_target_system_id")) != 0) {
			return D.l(execution.get("real_target_system_id"));
		}
		return trigger != null ? DataCopyTask.getRealTargetSystem(trigger) : D.l(schema.get("data_target_id"));
	}

	@Override
	public synchronized Map<String, Object> getSourceRequires() {
		if (sourceRequires == null) {
			// Computed from the scheme once and reused by later calls.
			sourceRequires = SQLUtil.prepareRequires(schema);
		}
		return sourceRequires;
	}

	@Override
	public SourceDataDecorator getSourceDataDecorator() {
		// Null when no decorator applies, so callers can skip decoration; otherwise every
		// decorator runs in list order on each call.
		final List<SourceDataDecorator> list = getSourceDataDecorators();
		if (list.isEmpty()) {
			return null;
		}
		return new SourceDataDecorator() {
			@Override
			public void decorate(Map<String, Object> data, DataCopyProvider param) {
				for (SourceDataDecorator d : list) {
					d.decorate(data, param);
				}
			}

			@Override
			public void registerLine(DataCopyParam param) {
				for (SourceDataDecorator d : list) {
					d.registerLine(param);
				}
			}
		};
	}

	/**
	 * List order is the run order, so the script decorator always runs last on a row already
	 * passed through the others.
	 */
	private List<SourceDataDecorator> getSourceDataDecorators() {
		List<SourceDataDecorator> list = new ArrayList<SourceDataDecorator>(5);
		if (manualEvent != null) {
			list.add(SourceDataDecorator.EVENT_DATA_DECORATOR);
		}
		// Looking up relation tables opens the source connection when the scheme has such
		// relations.
		if (!getSourceRefTables().isEmpty()) {
			list.add(SourceDataDecorator.REF_TABLE);
		}
		if (!getSourceEntryTables().isEmpty()) {
			list.add(SourceDataDecorator.ENTRY_TABLE);
		}
		if (hasConfigSourceTsField()) {
			list.add(SourceDataDecorator.TIMESTAMP);
		}
		if (getReaderScript() != null) {
			list.add(SourceDataDecorator.SCRIPT);
		}
		return list;
	}

	@Override
	public Script getReaderScript() {
		return getScript("reader_script");
	}

	@Override
	public Script getSrcDataRetrieveScript() {
		return getScript("src_retrieve_script");
	}

	@Override
	public Script getMappingScript() {
		return getScript("mapping_script");
	}

	@Override
	public Script getTargetDataScript() {
		return getScript("target_script");
	}

	/**
	 * The long text (name_tag) wins over the short one; an empty script is none.
	 */
	private synchronized Script getScript(String name) {
		// The cache is checked by key, not by value, because null is stored for absent scripts.
		if (!scripts.containsKey(name)) {
			// The "_tag" field is preferred; the plain field is read only when it gives null.
			String text = D.s(schema.get(name + "_tag"));
			if (text == null) {
				text = D.s(schema.get(name));
			}
			// Blank text is cached as null, not compiled. If compile throws, nothing is stored and
			// the next call tries again.
			scripts.put(name, text == null || text.trim().isEmpty() ? null : Script.compile(text));
		}
		return scripts.get(name);
	}

	/**
	 * A new list on each call: the scheme's and the trigger's filters joined by AND, then the
	 * filter items given to this run. Expression values are evaluated with the run's parameters.
	 */
	@Override
	public List<Map<String, Object>> prepareFilter() {
		// With a trigger, DataCopyTaskUtil joins the trigger's and the scheme's filters; without
		// one only the scheme's filter entries are parsed.
		List<Map<String, Object>> filter = trigger != null ? DataCopyTaskUtil.prepareFilter(trigger, schema)
				: DataCopyTaskUtil.parseFilters(DynamicObjectUtil.objectCollection2List(
						schema.getDynamicObjectCollection(DataCopyTaskUtil.FILTER_ENTRIES)));
		if (filterItems != null && !filterItems.isEmpty()) {
			// The items given to this run are merged only when there are any.
			filter = DataCopyTaskUtil.getMergeFilter(filter, filterItems);
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(filter.size());
		for (Map<String, Object> item : filter) {
			// Items are copied before their value is replaced, so maps from the scheme or the
			// caller keep their expressions. Values are evaluated again on every call, with this
			// object as context.
			Map<String, Object> copy = new HashMap<String, Object>(item);
			copy.put("filter_value", ExprEvaluator.calc(copy.get("filter_value"), this, null, null));
			result.add(copy);
		}
		return result;
	}

	@Override
	public boolean supportsFileCopy() {
		return D.x(schema.get("supports_file_copy"));
	}

	@Override
	public String getSourceTsField() {
		return D.s(schema.get("ts_field"));
	}

	@Override
	public boolean hasConfigSourceTsField() {
		// A configured ts_field also adds the timestamp decorator.
		return getSourceTsField() != null;
	}

	/**
	 * order_by is "field [ASC|DESC], ..."; ASC when no mode is given.
	 */
	@Override
	public List<Pair<String, String>> getOrderBy() {
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>(2);
		String orderBy = D.s(schema.get("order_by"));
		if (orderBy != null) {
			// Example: "fid desc, fnumber" gives (fid, DESC) and (fnumber, ASC). Empty pieces, as
			// from a trailing comma, are skipped, and words after the second are ignored.
			for (String item : orderBy.split(",")) {
				String[] parts = item.trim().split("\\s+");
				if (parts[0].length() > 0) {
					list.add(new Pair<String, String>(parts[0], parts.length > 1 ? parts[1].toUpperCase() : "ASC"));
				}
			}
		}
		return list;
	}

	@Override
	public synchronized Map<String, Pair<Schema, String>> getSourceRefTables() {
		if (sourceRefTables == null) {
			sourceRefTables = new LinkedHashMap<String, Pair<Schema, String>>();
			// Alias to (related table, master_ref_field); the linked map keeps the scheme's
			// relation order.
			for (DynamicObject r : getRelations(true, "ref_table")) {
				sourceRefTables.put(r.getString("relation_alias"),
						new Pair<Schema, String>(getRelationTable(r, getSourceConnection()), r.getString("master_ref_field")));
			}
		}
		return sourceRefTables;
	}

	/**
	 * Entry tables of the source: alias → (entry table, its column holding the master key, the
	 * master's key field).
	 */
	@Override
	public synchronized Map<String, Triple<Schema, String, String>> getSourceEntryTables() {
		if (sourceEntryTables == null) {
			sourceEntryTables = new LinkedHashMap<String, Triple<Schema, String, String>>();
			// The third value is the source's own primary key, the master's key field named in the
			// comment above.
			for (DynamicObject r : getRelations(true, "entry_table")) {
				sourceEntryTables.put(r.getString("relation_alias"), new Triple<Schema, String, String>(
						getRelationTable(r, getSourceConnection()), r.getString("master_ref_field"), getSourcePrimaryKey()));
			}
		}
		return sourceEntryTables;
	}

	/**
	 * Entry tables of the target: alias → (entry table, its column holding the master key).
	 */
	@Override
	public synchronized Map<String, Pair<Table, String>> getTargetEntryTables() {
		if (targetEntryTables == null) {
			targetEntryTables = new LinkedHashMap<String, Pair<Table, String>>();
			// Tables are looked up through the target connection, which is opened on the first
			// relation.
			for (DynamicObject r : getRelations(false, "entry_table")) {
				targetEntryTables.put(r.getString("relation_alias"),
						new Pair<Table, String>(getRelationTable(r, getTargetConnection()), r.getString("master_ref_field")));
			}
		}
		return targetEntryTables;
	}

	private List<DynamicObject> getRelations(boolean ofSource, String type) {
		// Only relations whose master table is this side's metadata are kept, so source and target
		// relations of one type are told apart.
		long master = D.l(schema.get(ofSource ? "source_schema_id" : "target_schema_id"));
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		for (DynamicObject r : schema.getDynamicObjectCollection(RELATION_MAPPING)) {
			if (type.equals(r.getString("relation_type")) && D.l(r.get("master_table_id")) == master) {
				list.add(r);
			}
		}
		return list;
	}

	private static Table getRelationTable(DynamicObject relation, ConnectionWrapper cn) {
		// The table is looked up on the given connection by the related metadata's table_name.
		DynamicObject meta = MetaDataSchema.get(D.l(relation.get("data_table_id")));
		return ConnectionManager.getTable(cn, meta.getString("table_name"));
	}

	/**
	 * Rows read at most: the limit this run was given, else unlimited.
	 */
	@Override
	public int getMaxCount() {
		// Example: 0 or a negative limit gives Integer.MAX_VALUE.
		return maxCount > 0 ? maxCount : Integer.MAX_VALUE;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	// ---------------------------------------------------------------- mapping side

	@Override
	public Map<String, Object> getMappingScriptContext() {
		Map<String, Object> ctx = new HashMap<String, Object>(4);
		// The live filterParams map, not a copy, so a mapping script that changes it changes
		// getFilterParams as well.
		ctx.put("params", filterParams);
		ctx.put("$schema_number", schema.getString("number"));
		return ctx;
	}

	@Override
	public synchronized ConnectionWrapper getTargetConnection() {
		// Opened once from getRealTargetDataSource and shared by all threads until dispose.
		if (targetConnection == null) {
			targetConnection = ConnectionManager.getConnection(DataSource.get(getRealTargetDataSource()).getDbLink());
		}
		return targetConnection;
	}

	/**
	 * Target columns marked as candidate keys on the main object.
	 */
	@Override
	public List<String> getJudgeFields() {
		if (noJudgeFields) {
			// An immutable empty list.
			return Collections.emptyList();
		}
		List<String> list = new ArrayList<String>(2);
		for (DynamicObject m : schema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
			String tar = D.s(m.get("mapping_tar_column"));
			// Only main-object columns count: names with a dot belong to entries. Repeated target
			// columns are dropped.
			if (tar != null && D.x(m.get("candidate_key")) && tar.indexOf('.') < 0 && !list.contains(tar)) {
				list.add(tar);
			}
		}
		return list;
	}

	/**
	 * Source columns mapped to the candidate keys, in the same order.
	 */
	public List<String> getSourceJudgeFields() {
		List<String> list = new ArrayList<String>(2);
		for (DynamicObject m : schema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
			String tar = D.s(m.get("mapping_tar_column"));
			// Same filter as getJudgeFields, except that repeated target columns are not dropped
			// here: one element per matching mapping row.
			if (tar != null && D.x(m.get("candidate_key")) && tar.indexOf('.') < 0) {
				list.add(D.s(m.get("mapping_src_column")));
			}
		}
		return list;
	}

	@Override
	public List<String> getEntryJudgeFields(String entryName) {
		List<String> list = new ArrayList<String>(2);
		// A new mutable list, unlike the one getJudgeFields returns in the same case.
		if (noJudgeFields) {
			return list;
		}
		// Example: entry "items" takes "items.qty" as "qty", skips "items.sub.x" (another dot
		// follows) and skips "itemsX.qty" (the prefix includes the dot).
		String prefix = entryName + ".";
		for (DynamicObject m : schema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
			String tar = D.s(m.get("mapping_tar_column"));
			if (tar != null && D.x(m.get("candidate_key")) && tar.startsWith(prefix)
					&& tar.indexOf('.', prefix.length()) < 0) {
				list.add(tar.substring(prefix.length()));
			}
		}
		return list;
	}

	/**
	 * "$" names the main object's candidate keys; each entry table alias names its own.
	 */
	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		// "$" holds the main object's keys; every target entry alias gets its own entry, empty if
		// it has no candidate keys.
		map.put("$", getJudgeFields());
		for (String entry : getTargetEntryTables().keySet()) {
			map.put(entry, getEntryJudgeFields(entry));
		}
		return map;
	}

	public String getTargetPrimaryKey() {
		return target.getPrimaryKey();
	}

	@Override
	public String findTargetEntryPK(String[] fieldPath) {
		// Example: ["items", "sub"] is looked up as the entry alias "items.sub"; no such entry
		// gives null.
		Table t = findTargetEntryTable(String.join(".", fieldPath));
		return t == null ? null : t.getPrimaryKeyName();
	}

	@Override
	public Table findTargetEntryTable(String entryName) {
		Pair<Table, String> p = getTargetEntryTables().get(entryName);
		return p == null ? null : p.getA();
	}

	@Override
	public synchronized Map<String, DataType> getTargetProperties() {
		if (targetProperties == null) {
			// Built once from the target metadata and shared by all threads.
			targetProperties = Util.getProperties(target.getMeta());
		}
		return targetProperties;
	}

	@Override
	public synchronized Map<String, DataType> getSourceProperties() {
		if (sourceProperties == null) {
			sourceProperties = Util.getProperties(source.getMeta());
		}
		return sourceProperties;
	}

	@Override
	public DataType getTargetPropertyDataType(String[] fieldPath) {
		// Example: ["items", "qty"] takes the type of "items"; being an entry collection, its
		// properties are searched for "qty". A middle name that is not an entry collection makes
		// the next step return null; an empty path gives null.
		Map<String, DataType> props = getTargetProperties();
		DataType type = null;
		for (String name : fieldPath) {
			if (props == null) {
				return null;
			}
			type = props.get(name);
			props = type instanceof EntryCollectionType ? ((EntryCollectionType) type).getProperties() : null;
		}
		return type;
	}

	@Override
	public Table getTargetTable() {
		return target.getTable();
	}

	@Override
	public boolean targetIsTable() {
		return target.isTable();
	}

	@Override
	public boolean targetIsEntity() {
		return target.isEntity();
	}

	@Override
	public boolean targetIsService() {
		return target.isService();
	}

	@Override
	public DynamicObject getTargetSchema() {
		return target.getMeta();
	}

	@Override
	public Object getSsid() {
		// The execution's key when there is one, else the scheme's.
		return execution != null ? execution.getPkValue() : schema.getPkValue();
	}

	@Override
	public int getVcCacheSize() {
		int size = D.i(schema.get("vc_cache_size"));
		// Example: 0 or a negative vc_cache_size gives 10000.
		return size > 0 ? size : 10000;
	}

	@Override
	public String getPrivacyDomains() {
		return D.s(schema.get("privacy_domains"));
	}

	// ---------------------------------------------------------------- target side

	/**
	 * Logs a row the target refused and counts it failed.
	 */
	@Override
	public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {
		// Counted before it is logged; no source row is passed to the log.
		counter.incFailedCount(1);
		DataCopyTask.saveErrorLog(this, error, null, tar);
	}

	@Override
	public boolean targetToMQ() {
		// True with at least one queue; targetIsMQS needs more than one.
		return getPublisherQueue() != null;
	}

	@Override
	public boolean targetIsMQS() {
		return getPublisherQueueList().size() > 1;
	}

	@Override
	public String getDataProducerDesc() {
		return String.format(ResManager.loadKDString("集成方案：%s", "DataCopyParam_0", "isc-iscb-platform-core",
				new Object[0]), schema.getString("number"));
	}

	@Override
	public String getTargetDataHandler() {
		return D.s(schema.get("target_data_handler"));
	}

	@Override
	public boolean isBatchMode() {
		return D.x(schema.get("batch_mode"));
	}

	@Override
	public int getBatchSize() {
		// Returned as stored, with no default for zero.
		return D.i(schema.get("batch_size"));
	}

	/**
	 * Threads of a run: the trigger's upper bound, one without a trigger.
	 */
	public int getThreadCount() {
		// Example: thread_ubound 4 gives 4, while 0 or a negative value gives 1.
		return trigger == null ? 1 : Math.max(1, D.i(trigger.get("thread_ubound")));
	}

	@Override
	public boolean isRollbackOnError() {
		return "RollbackOnError".equals(schema.getString("mode"));
	}

	@Override
	public boolean isBreakOnError() {
		return "BreakOnError".equals(schema.getString("mode"));
	}

	@Override
	public boolean supportsBizBatchAction() {
		// Short-circuit: outside batch mode the target connection is not opened here.
		return isBatchMode() && getTargetConnection().getFactory().supportsBizBatchAction(getTargetConnection());
	}

	/**
	 * The queue (isc_mq_queue) the scheme publishes to, or null.
	 */
	@Override
	public DynamicObject getPublisherQueue() {
		List<DynamicObject> list = getPublisherQueueList();
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<DynamicObject> getPublisherQueueList() {
		// Rebuilt on each call; entries without a queue are skipped, so the first queue may come
		// from a later entry.
		List<DynamicObject> list = new ArrayList<DynamicObject>(1);
		DynamicObjectCollection queues = schema.getDynamicObjectCollection("publish_entries");
		for (DynamicObject q : queues) {
			DynamicObject queue = q.getDynamicObject("queue");
			if (queue != null) {
				list.add(queue);
			}
		}
		return list;
	}

	@Override
	public Collection<String> getTargetFields(String tableName) {
		// Read from the scheme on each call; values that are maps stand for entry tables, other
		// values for main-table fields.
		Map<String, Object> fields = SQLUtil.prepareTargetFields(schema);
		// Null or the main table's name gives the main fields; an entry table's name gives its
		// field names; any other name gives an empty list.
		if (tableName == null || tableName.equals(target.getTableName())) {
			List<String> list = new ArrayList<String>();
			for (Map.Entry<String, Object> e : fields.entrySet()) {
				if (!(e.getValue() instanceof Map)) {
					list.add(e.getKey());
				}
			}
			return list;
		}
		Object entry = fields.get(tableName);
		if (entry instanceof Map) {
			@SuppressWarnings("unchecked")
			Collection<String> names = ((Map<String, Object>) entry).keySet();
			return names;
		}
		return Collections.emptyList();
	}

	/**
	 * The scheme's proxy user; a row may name its own in "$proxy_user".
	 */
	@Override
	public String getProxyUser(Map<String, Object> data) {
		// A row's "$proxy_user" overrides the scheme's proxy_user.
		String user = data == null ? null : D.s(data.get("$proxy_user"));
		return user != null ? user : D.s(schema.get("proxy_user"));
	}

	/**
	 * Actions run on the target, comma separated in the scheme; "save" when none is set.
	 */
	@Override
	public List<String> getTargetActions() {
		String actions = D.s(schema.get("target_actions"));
		List<String> list = new ArrayList<String>(2);
		// Example: without target_actions the list is ["save"]; "save, submit," gives [save,
		// submit].
		for (String a : (actions == null ? "save" : actions).split(",")) {
			if (a.trim().length() > 0) {
				list.add(a.trim());
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getTargetActionParams() {
		String json = D.s(schema.get("target_action_params_tag"));
		// Parsed again on each call; without the field a new empty map is returned.
		return json == null ? new HashMap<String, Object>() : (Map<String, Object>) Json.toObject(json);
	}

	public synchronized void dispose() {
		// Each reference is cleared after closing, so a later call to either getter opens a new
		// connection.
		if (sourceConnection != null) {
			sourceConnection.close();
			sourceConnection = null;
		}
		if (targetConnection != null) {
			targetConnection.close();
			targetConnection = null;
		}
	}

	/**
	 * Source or target metadata, read through the shared repository helpers.
	 */
	private final class Repository extends AbstractDataRepository {

		/**
		 * Picks which outer connection getter the repository uses.
		 */
		private final boolean isSource;

		Repository(DynamicObject meta, boolean isSource) {
			super(meta);
			this.isSource = isSource;
		}

		@Override
		protected ConnectionWrapper getConnection() {
			// Goes through the outer lazy getters, so metadata reads share the run's connections
			// instead of opening their own.
			return isSource ? getSourceConnection() : getTargetConnection();
		}
	}

	@Override
	public String toString() {
		// Only the number is shown, whether it is the execution's or the scheme's.
		return String.valueOf(getTaskNumber().getValue());
	}
}
