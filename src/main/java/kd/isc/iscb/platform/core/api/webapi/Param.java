/*
 * Describes one web API parameter and turns caller input into its final value. The constructor
 * turns the declared type into a DataType: the Param itself for a struct, a list type when it is
 * an array. It also compiles a configured value into a Script when it starts with "$" or is
 * wrapped in <% %>. eval reads the caller's value from the context, applies the fixed or computed
 * value and checks that a required value is present. It then narrows the value through the
 * DataType and, when privacy settings and a target domain exist, converts it. A struct's children,
 * added with addChildParam, are evaluated by narrow against the struct map, and getTestValue
 * builds sample values from the same tree.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.multipart.IerpFileType;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyQueryDto;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * Implements DataType so that a struct parameter can be its own data type, and Const for the key
 * names.
 */
public class Param implements DataType, Const {
	//ID
	private long id;
	//参数 名称
	private String name;
	//参数 说明
	private String desc;
	//参数 固定值
	private String paramValue;
	//参数类型
	private String type;
	//参数类型枚举
	private IscFieldType iscFieldType;
	/**
	 * Converter used when narrowing: this Param for a struct, IerpFileType for files, the
	 * DataTypes entry for other type names, wrapped in a list type when isArray.
	 */
	private DataType dataType;
	//参数是否是数组标识
	private boolean isArray;
	//必填字段
	private boolean isRequired;
	//类型是结构体标识
	private boolean isComplex;
	//参数值编译后的脚本
	private Script script;
	//示例值
	private String exampleValue;
	//结构体类型 动态的子参数
	private Map<String, Param> nameToChildParam;
	//脱敏
	private PrivacyQueryDto privacyQueryDto;

	/**
	 * Child parameters are not passed here; a struct must get them through addChildParam before
	 * eval or narrow runs.
	 */
	public Param(long id, String name, String desc, String type, boolean isArray, boolean isRequired,
			String exampleValue, String paramValue) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.initType(type, isArray);
		this.initValue(paramValue);
		this.isRequired = isRequired;
		this.exampleValue = exampleValue;
	}

	private void initValue(String paramValue) {
		this.paramValue = paramValue;
		if (paramValue != null) {
			// A value starting with "$" is compiled whole, e.g. "$token"; a <% %> value has only
			// its inner text compiled; any other value stays a literal that innerEval returns
			// unchanged.
			if (this.isVariable(paramValue)) {
				this.script = Script.compileSimpleScript(paramValue);
			} else if (this.isSimpleScript(paramValue)) {
				// <% %>包裹的简单脚本,取出其中内容后编译
				String scriptStr = this.getSimpleScriptStr(paramValue);
				this.script = Script.compileSimpleScript(scriptStr);
			}
		}
	}

	private void initType(String type, boolean isArray) {
		this.type = type;
		this.iscFieldType = IscFieldType.getIscTypeByTypeName(type);
		this.isComplex = IscFieldType.STRUCT == this.iscFieldType;
		if (isComplex) {
			// 是复杂类型就直接把自己赋值给dataType,
			this.dataType = this;
			// Insertion order is kept, so children are evaluated and sampled in the order they
			// were added.
			this.nameToChildParam = new LinkedHashMap<>();
		} else if (iscFieldType == IscFieldType.IERP_FILE) {
			this.dataType = IerpFileType.INSTANCE;
		} else {
			this.dataType = DataTypes.get(type);
		}
		this.isArray = isArray;
		// 数组类型对应的就是,基础类型的listType
		if (isArray) {
			// For example, type "int" with isArray becomes the list type of the int type; a struct
			// array becomes a list of this Param, so each element is narrowed by it.
			this.dataType = DataTypes.listType(this.dataType);
		}
	}

	/**
	 * 获取简单脚本<% xxxx %>中的内容
	 */
	private String getSimpleScriptStr(String paramValue) {
		int start = paramValue.indexOf("<%");
		int end = paramValue.lastIndexOf("%>");
		// Takes the text between the first "<%" and the last "%>", e.g. "<% a + 1 %>" yields " a +
		// 1 "; it is called only after isSimpleScript has found both markers at the ends.
		return paramValue.substring(start + 2, end);
	}

	private boolean isSimpleScript(String paramValue) {
		return paramValue.startsWith("<%") && paramValue.endsWith("%>");
	}

	private boolean isVariable(String paramValue) {
		return paramValue.startsWith("$");
	}

	/**
	 * 使用原始上下文规则化参数:1、脚本计算 2、检查必填 3、数据类型转换 4、脱敏转换
	 */
	public Object eval(Map<String, Object> originalCtx) {
		/*
		 * 配置了脱敏时,按上下文中的脱敏域编码转换值
		 */
		Object value = check(originalCtx);
		// check runs before the try, so a fixed-value conflict or a missing required value keeps
		// its own message instead of the type-conversion one.
		try {
			Object returnValue = narrowValueWithCtx(originalCtx, value);
			if(privacyQueryDto == null) {
				return returnValue;
			}
			// Conversion needs both a PrivacyQueryDto and $privacyDomainsNum in the context;
			// without either, the narrowed value is returned as is.
			String tarCountry = D.s(originalCtx.get(PRIVACY_DOMAINS_NUM));
			if(tarCountry == null) {
				return returnValue;
			}
			return PrivacyService.INSTANCE.get().convertValue(privacyQueryDto, returnValue, tarCountry);
		} catch (Exception e) {
			// Any failure in narrowing or conversion, including a required-child error from
			// narrow, is wrapped with this parameter's description and name.
			throw new IscBizException(String.format(ResManager.loadKDString(
					"参数 %1$s(%2$s) 类型转换失败，请检查参数类型定义或传入参数是否有误。", "Util_37", "isc-iscb-platform-core"),
					this.getDesc(), this.getName()), e);
		}
	}

	private Object check(Map<String, Object> originalCtx) {
		// The fixed value replaces a null caller value before the required check, so a required
		// parameter that has a configured value passes without input.
		Object value = originalCtx.get(this.name);
		value = checkFixValue(value, originalCtx);
		checkNotNull(value);
		return value;
	}

	private Object narrowValueWithCtx(Map<String, Object> originalCtx, Object value) {
		// A single struct map is merged with the outer context before narrowing; any other value,
		// including a non-map for a struct, goes straight to the DataType.
		if (this.isComplex() && this.isArray()) {
			return handleEntryType(originalCtx, value);
		} else if (this.isComplex() && value instanceof Map) {
			// 动态结构体类型,需要把当前上下文与动态类型的子参数上下文合并
			Map<String, Object> mergeCtx = this.mergeContext((Map) value, originalCtx);
			return this.getDataType().narrow(mergeCtx);
		} else {
			return this.getDataType().narrow(value);
		}
	}

	/**
	 * 处理结构体分录值,兼容值为单一map对象值
	 */
	private Object handleEntryType(Map<String, Object> originalCtx, Object value) {
		if (value instanceof List) {
			List<Map<String, Object>> listVal = (List) value;
			List<Map<String, Object>> newListCtx = new ArrayList<>(listVal.size());
			for (Map<String, Object> o : listVal) {
				Map<String, Object> mergeCtx = this.mergeContext(o, originalCtx);
				newListCtx.add(mergeCtx);
			}
			return this.getDataType().narrow(newListCtx);
		} else if (value instanceof Map) {
			// A lone map given to an array parameter is wrapped as a one-element list, e.g. {a=1}
			// becomes a list holding {a=1} plus the merged outer keys.
			List<Map<String, Object>> list = new ArrayList<>(1);
			Map<String, Object> mergeCtx = this.mergeContext((Map) value, originalCtx);
			list.add(mergeCtx);
			return getDataType().narrow(list);
		} else {
			return this.getDataType().narrow(value);
		}
	}

	/**
	 * Copies the element's entries, then adds outer keys the element lacks, except names of child
	 * parameters. With children {a} and outer context {a=1, b=2}, the element {c=3} becomes {c=3,
	 * b=2}, so a child never takes an outer value of the same name.
	 */
	private Map<String, Object> mergeContext(Map<String, Object> value, Map<String, Object> originalCtx) {
		Map<String, Object> mergeCtx = new HashMap<>(value);
		if (originalCtx != null) {
			for (Entry<String, Object> entry : originalCtx.entrySet()) {
				if (!mergeCtx.containsKey(entry.getKey())
						&& (nameToChildParam == null || !this.nameToChildParam.containsKey(entry.getKey()))) {
					mergeCtx.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return mergeCtx;
	}

	private void checkNotNull(Object value) {
		if (this.isRequired() && value == null) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("字段（%s）设置了必填，不允许为null。", "Util_27", "isc-iscb-platform-core"), name));
		}
	}

	/**
	 * A non-empty fixed or computed value together with a caller value is an error; an empty
	 * result, as Util.isEmpty judges it, leaves the caller value in place.
	 */
	private Object checkFixValue(Object value, Map<String, Object> ctx) {
		Object eval = this.innerEval(ctx);
		if (!Util.isEmpty(eval)) {
			// 如果用户在这里设置了固定值,请求中就不可以再传参
			if (value != null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("WebAPI的参数%s已经设置了固定赋值，不允许再传入动态参数。", "Util_29", "isc-iscb-platform-core"),
						this.name));
			}
			value = eval;
		}
		return value;
	}

	// 有脚本时按上下文计算脚本,否则返回固定值
	public Object innerEval(Map<String, Object> ctx) {
		// The script is evaluated against the context passed in, so it can read other context
		// entries.
		if (this.script != null) {
			return this.script.eval(ctx);
		}
		return this.paramValue;
	}

	public Object getTestValue() {
		// An array sample is a one-element list, e.g. an int array with no example gives [0].
		if (this.isArray) {
			List<Object> ret = new ArrayList<>();
			ret.add(this.innerGetTestValue());
			return ret;
		} else {
			return this.innerGetTestValue();
		}
	}

	private Object innerGetTestValue() {
		if (this.isComplex) {
			return this.handleStruct();
		}
		return this.handleBaseType();
	}

	private Object handleBaseType() {
		if (Util.isEmpty(this.exampleValue)) {
			return this.getDefaultValue(this.type);
		}
		return this.exampleValue;
	}

	private Object handleStruct() {
		Set<Entry<String, Param>> entries = this.nameToChildParam.entrySet();
		LinkedHashMap<String, Object> example = new LinkedHashMap<>(entries.size());
		for (Entry<String, Param> entry : entries) {
			Param param = entry.getValue();
			// Children with a configured value are left out of the sample, because a non-empty
			// fixed value makes eval reject caller input for them.
			if (param.getParamValue() == null) {
				example.put(entry.getKey(), param.getTestValue());
			}
		}
		return example;
	}

	private Object getDefaultValue(String type) {
		if (type == null) {
			return null;
		}
		// Type names are matched exactly and case-sensitively; datetime gives the epoch as text,
		// and an unknown name gives null.
		switch (type) {
		case "int":
		case "long":
			return 0;
		case "string":
		case "string2":
			return "";
		case "double":
			return 0d;
		case "decimal":
			return BigDecimal.ZERO;
		case "boolean":
			return Boolean.FALSE;
		case "datetime":
			return "1970-01-01 00:00:00";
		default:
			return null;
		}
	}

	public void addChildParam(Param param) {
		if (this.nameToChildParam == null) {
			this.nameToChildParam = new LinkedHashMap<>();
		}
		// A child with a name already present replaces the earlier child but keeps its original
		// position.
		this.nameToChildParam.put(param.getName(), param);
	}

	public String getParamValue() {
		return paramValue;
	}

	public String getType() {
		return type;
	}

	public Script getScript() {
		return script;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public IscFieldType getIscFieldType() {
		return iscFieldType;
	}

	public boolean isArray() {
		return isArray;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isComplex() {
		return isComplex;
	}

	public Map<String, Param> getNameToChildParam() {
		return nameToChildParam;
	}

	public String getExampleValue() {
		return exampleValue;
	}

	/**
	 * Acts as the DataType of struct parameters: null is allowed unless the parameter is required,
	 * a non-map is rejected with its class name, and a map is evaluated by Util.evalParam against
	 * the child parameters.
	 */
	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			if (this.isRequired) {
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("字段（%s）设置了必填，不允许为null。", "Param_3", "isc-iscb-platform-core"),
								this.name));
			}
			return null;
		}
		if (!(outerValue instanceof Map)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("字段（%1$s）传入的参数类型应该为map，但当前传入的字段类型为：%2$s。", "Param_4", "isc-iscb-platform-core"),
					this.name, outerValue.getClass()));
		}
		Map<String, Object> map = (Map<String, Object>) outerValue;
		return Util.evalParam(this.nameToChildParam, map, false);
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public Object forSave(Object innerValue) {
		// Struct values are not stored through this type, so every call throws.
		throw new UnsupportedOperationException();
	}

	public Object forJson(Object object) {
		return object;
	}

	/**
	 * Optional; when it is not set, eval skips privacy conversion.
	 */
	public void setPrivacyQueryDto(PrivacyQueryDto privacyQueryDto) {
		this.privacyQueryDto = privacyQueryDto;
	}
}
