/*
 * Holds static lookup tables between Windows-style LCID strings and platform Lang enum names,
 * built once in a static initializer. The other classes call parseLanguageMap to turn an external
 * multilingual map into one keyed only by Lang names. The getters throw an IscBizException when no
 * mapping exists.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MultiLangStringUtil {

	/**
	 * The LinkedHashMap keeps insertion order, so the reverse map built below with putIfAbsent
	 * gives a language to the first LCID listed for it. Some LCIDs map to two names: "1041" maps
	 * to both JA and ja_JP.
	 */
	private static final Map<String, List<String>> lcid_to_lang = new LinkedHashMap<>();
	private static final Map<String, String> lang_to_lcid = new LinkedHashMap<>();
	/**
	 * Holds the name of every Lang constant, so keys that are already platform language names can
	 * be accepted unchanged.
	 */
	private static final Set<String> ierp_lang = new HashSet<>();

	static {
		lcid_to_lang.put("2052", toList(Lang.zh_CN.name()));
		lcid_to_lang.put("1033", toList(Lang.en_US.name()));
		lcid_to_lang.put("3076", toList(Lang.zh_TW.name()));
		lcid_to_lang.put("1041", Arrays.asList(Lang.JA.name(), Lang.ja_JP.name()));
		lcid_to_lang.put("1054", Arrays.asList(Lang.TH.name(), Lang.th_TH.name()));
		lcid_to_lang.put("1066", Arrays.asList(Lang.VI.name(), Lang.vi_VN.name()));
		for (Map.Entry<String, List<String>> entry : lcid_to_lang.entrySet()) {
			for (String v : entry.getValue()) {
				lang_to_lcid.putIfAbsent(v, entry.getKey());
			}
		}
		for (Lang value : Lang.values()) {
			ierp_lang.add(value.name());
		}
	}

	private static List<String> toList(String s) {
		return Collections.singletonList(s);
	}

	public static List<String> getLang(String lcid) {
		List<String> temp = lcid_to_lang.get(lcid);
		if (temp != null) {
			return temp;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("根据lcid【%1$s】未找到对应的语种,请联系集成服务云。", "MultiLangStringUtil_0", "isc-iscb-platform-core"), lcid));
	}

	/**
	 * A result of 0 from D.i counts as not found and raises an error.
	 */
	public static int getLcid(String lang) {
		int lcid = D.i(lang_to_lcid.get(lang));
		if(lcid != 0) {
			return lcid;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("根据lang【%1$s】未找到对应的lcid,请联系集成服务云。", "MultiLangStringUtil_1", "isc-iscb-platform-core"), lang));
	}
	
	/**
	 * Does the same lookup as getLcid but returns D.i's result for an unmapped language instead of
	 * throwing.
	 */
	public static int getLcid2(String lang) {
		return D.i(lang_to_lcid.get(lang));
	}

	public static boolean isInvalidKey(String lang) {
		return ierp_lang.contains(lang);
	}


	/**
	 * Checks each key first as an LCID, then as a Lang name. Any other key throws, and the message
	 * includes the whole source map. For example, {"1041":"x","en_US":"y"} becomes {JA:"x",
	 * ja_JP:"x", en_US:"y"}. Keys that resolve to the same language overwrite each other, and the
	 * last one iterated wins.
	 */
	public static Map<String, Object> parseLanguageMap(Map<String, Object> srcMap) {
		Map<String, Object> tarMap = new HashMap<>(srcMap.size());
		for (Map.Entry<String, Object> src : srcMap.entrySet()) {
			String key = src.getKey();
			List<String> temp = lcid_to_lang.get(key);
			if(temp != null) {
				for (String lang : temp) {
					tarMap.put(lang, src.getValue());
				}
			}
			else if(isInvalidKey(key)) {
				tarMap.put(key, src.getValue());
			}
			else {
				throw new IscBizException(String.format(ResManager.loadKDString("非法的多语言字段赋值：%s", "MultiLangStringType_1", "isc-iscb-platform-core"), srcMap));
			}
		}
		return tarMap;
	}
}
