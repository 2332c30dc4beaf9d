/*
 * Caches the measure names of each OLAP cube in a local in-memory cache, so saving rows does not
 * query the cube's measures every time. On a miss, the getCubeMeasures function runs on the
 * connection and its measures value is parsed into a list of maps. The name of each map then
 * becomes a member of the set.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class OlapCubeMeasuresCache implements OlapConstant {

    private static final LocalMemoryCache cube_measures_cache;

    static {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(21600);
        info.setMaxItemSize(300);
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cube_measures_cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_CUBE_MEASURES", "bd", info);
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getCachedCubeMeasuresSet(OlapConnection cn) {
        String olapCnStr = cn.getConnectionString();
        // Keyed by connection string plus the current account ID, for example "cnstr@acct1", so
        // the same cube under different accounts is cached separately.
        String cacheKey = olapCnStr + "@" + RequestContext.get().getAccountId();
        Set<String> cachedMeasures = (Set<String>) cube_measures_cache.get(cacheKey);
        if (cachedMeasures != null) {
            return cachedMeasures;
        }
        // On a miss the set is loaded and stored; two threads that miss together both load it, and
        // the later put wins.
        Set<String> cubeMeasuresSet = getCubeMeasuresSet(cn);
        cube_measures_cache.put(cacheKey, cubeMeasuresSet);
        return cubeMeasuresSet;
    }

    private static Set<String> getCubeMeasuresSet(OlapConnection cn) {
        List<Map<String, Object>> measuresList = getMeasuresList(cn);
        Set<String> measuresSet = new HashSet<>(measuresList.size());
        for (Map<String, Object> map : measuresList) {
            // Each measure map adds its name value, converted to a string.
            measuresSet.add(D.s(map.get(NAME)));
        }
        return measuresSet;
    }

    private static List<Map<String, Object>> getMeasuresList(OlapConnection cn) {
        PropertyBag propertyBag = new PropertyBag();
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo(GET_CUBE_MEASURES, propertyBag);
        OlapCommand cmd = new OlapCommand(cn, functionCommandInfo);
        PropertyBag execFuncBag = cmd.executeFunction();
        // The MEASURES entry of the function result is parsed with Script.parseJson and cast to a
        // list of maps.
        List<Map<String, Object>> measuresList = (List<Map<String, Object>>) Script.parseJson(execFuncBag.get(MEASURES));
        return measuresList;
    }

    /**
     * Drops every cached measure set, for all connections and accounts, so the next lookup reloads
     * from the cube.
     */
    public static void clearCubeMeasuresCache() {
        cube_measures_cache.clear();
    }

}
