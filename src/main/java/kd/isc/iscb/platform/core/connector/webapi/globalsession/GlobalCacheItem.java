/*
 * Holds one connection's cached login result together with the id of the refresh task that owns it
 * and an absolute expiry time, and converts it to and from the JSON map stored in the distributed
 * cache. The keys written by toMap are the keys the map constructor reads, so a round trip keeps
 * all four values.
 */
package kd.isc.iscb.platform.core.connector.webapi.globalsession;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class GlobalCacheItem {
    private String connectionId;
    private Object loginInfo;
    private String taskId;
    private long expireAt;

    public GlobalCacheItem(Map<String,Object> cacheItem){
        this.connectionId = D.s(cacheItem.get("connectionId"));
        this.loginInfo = cacheItem.get("loginInfo");
        this.taskId = D.s(cacheItem.get("taskId"));
        this.expireAt = D.l(cacheItem.get("expireAt"));
    }

    public GlobalCacheItem(String connectionId, Object loginInfo, String taskId) {
        this.connectionId = connectionId;
        this.loginInfo = loginInfo;
        this.taskId = taskId;
        // With expireAt at -1, isExpired is true from the start, so an item built this way is
        // never returned by a lookup that checks expiry.
        this.expireAt = -1;
    }

    public GlobalCacheItem(String connectionId, Object loginInfo, String taskId, long expireAt) {
        this.connectionId = connectionId;
        this.loginInfo = loginInfo;
        this.taskId = taskId;
        this.expireAt = expireAt;
    }

    public static GlobalCacheItem fromJsonString(String jsonStr) {
        Map<String, Object> o = (Map<String, Object>) Json.toObject(jsonStr);
        // When the JSON parses to null, the method returns null rather than an item.
        if (null != o) {
            return new GlobalCacheItem(o);
        }
        return null;
    }

    public static String toJsonString(GlobalCacheItem globalCacheItem) {
        return Json.toString(globalCacheItem.toMap(), true);
    }

    public Map<String,Object> toMap(){
        Map<String,Object> item = new HashMap<>(3);
        item.put("connectionId",connectionId);
        item.put("loginInfo",loginInfo);
        item.put("taskId",taskId);
        item.put("expireAt",expireAt);
        return item;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Object getLoginInfo() {
        return loginInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isExpired(){
        // expireAt is in milliseconds since the epoch, and the item counts as expired only once
        // the current time is strictly past it.
        return System.currentTimeMillis() > this.expireAt;
    }

}
