/*
 * Carries one event's place in a Hub call chain: the source object, the log's own id, the root and
 * prior log ids, the remaining hop count (ttl) and a license flag. IscEventLog writes these values
 * onto log rows and reads them back. toMap and the map constructor use the same IscEventLog keys,
 * so a map round-trips. A chain starts with the two-argument constructor, and each later hop is
 * built through the checked constructor, which refuses a ttl of zero or less.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

@SuppressWarnings("unused")
public class EventLogExtendInfo {

    /**
     * Hop budget given to a chain root; each descendant gets one less.
     */
    private static final int DEFAULT_TTL = 16;

    private String srcDataType;
    private long srcDataId;
    private long priorId;
    private long rootId;
    private long myId;
    private int ttl;
    private boolean hasLicense;

    /**
     * Starts a chain: the ids are 0, so when the log is written its own id becomes the root, and
     * the license flag reflects the check made now.
     */
    public EventLogExtendInfo(String srcDataType, long srcDataId) {
        this.srcDataType = srcDataType;
        this.srcDataId = srcDataId;
        this.priorId = 0;
        this.rootId = 0;
        this.myId = 0;
        this.ttl = DEFAULT_TTL;
        this.hasLicense = ConnectionManager.hasResLicense();
    }

    public EventLogExtendInfo(String srcDataType, long srcDataId, long myId, long rootId, long priorId, int ttl, boolean hasLicense) {
        // With a root at 16, the descendants carry 15 down to 1; the sixteenth descendant would
        // get 0 and is rejected here as a likely cycle. The message quotes DEFAULT_TTL, not the
        // value that was passed in.
        if (ttl <= 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("请检查Hub事件链是否存在环，已超出最大允许事件调用链长度:%s。", "EventLogExtendInfo_1", "isc-iscb-platform-core"), DEFAULT_TTL));
        }
        this.srcDataType = srcDataType;
        this.srcDataId = srcDataId;
        this.myId = myId;
        this.rootId = rootId;
        this.priorId = priorId;
        this.ttl = ttl;
        this.hasLicense = hasLicense;
    }

    public EventLogExtendInfo(String srcDataType, long srcDataId, long myId, long rootId, long priorId, int ttl) {
        this(srcDataType, srcDataId, myId, rootId, priorId, ttl, ConnectionManager.hasResLicense());
    }

    /**
     * Unlike the checked constructor, this one accepts whatever ttl the map holds, including zero.
     */
    public EventLogExtendInfo(Map<String, Object> map) {
        this.srcDataType = D.s(map.get(IscEventLog.SRC_DATA_TYPE));
        this.srcDataId = D.l(map.get(IscEventLog.SRC_DATA_ID));
        this.priorId = D.l(map.get(IscEventLog.PRIOR_ID));
        this.rootId = D.l(map.get(IscEventLog.ROOT_ID));
        this.myId = D.l(map.get(IscEventLog.ID));
        this.ttl = D.i(map.get(IscEventLog.TTL));
        this.hasLicense = D.x(map.get(IscEventLog.HAS_LICENSE));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put(IscEventLog.SRC_DATA_TYPE, srcDataType);
        map.put(IscEventLog.SRC_DATA_ID, srcDataId);
        map.put(IscEventLog.PRIOR_ID, priorId);
        map.put(IscEventLog.ROOT_ID, rootId);
        map.put(IscEventLog.ID, myId);
        map.put(IscEventLog.TTL, ttl);
        map.put(IscEventLog.HAS_LICENSE, hasLicense);
        return map;
    }

    public String getSrcDataType() {
        return srcDataType;
    }

    public long getSrcDataId() {
        return srcDataId;
    }

    public long getPriorId() {
        return priorId;
    }

    public long getRootId() {
        return rootId;
    }

    public int getTtl() {
        return ttl;
    }

    public long getMyId() {
        return myId;
    }

    public boolean hasLicense() {
        return hasLicense;
    }
}
