/*
 * Wraps an ObjectReader so a data copy can checkpoint and resume. It counts rows read, keeps a
 * CRC32 over their primary keys in read order, tracks keys read but not yet committed, and counts
 * commits per save type. The getters return exactly the state the second constructor takes back.
 * Callers read rows and then commit each saved row once.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public final class StatefulObjectReader<T extends Map<String, Object>> implements ObjectReader<T> {
    private ObjectReader<T> reader;
    private final Map<String, Object> params;
    private final CRC32 hash = new CRC32();
    private final String primaryKey;
    private int index;
    /**
     * Keys handed out by read and not yet committed; a row whose key is already here is rejected
     * as a duplicate.
     */
    private final Set<String> uncommitted = new HashSet<>(1024);
    private final Map<SaveDataType, AtomicInteger> committed = new HashMap<>(16);
    private final LinkedList<T> buffer = new LinkedList<>();

    public StatefulObjectReader(ObjectReader<T> reader, Map<String, Object> params, String primaryKey) {
        this.reader = reader;
        this.params = params;
        this.primaryKey = primaryKey;
        this.index = 0;

        this.initCommitted();
    }

    private void initCommitted() {
        for (SaveDataType type : SaveDataType.values()) {
            this.committed.put(type, new AtomicInteger(0));
        }
    }

    /**
     * skipTo runs first because it alone moves index and the CRC; committed counts are restored
     * afterwards.
     */
    public StatefulObjectReader(ObjectReader<T> reader, Map<String, Object> params, String primaryKey, int targetIndex, String targetCRC, List<String> uncommitted, Map<String, Object> committed) {
        this.reader = reader;
        this.params = params;
        this.primaryKey = primaryKey;
        this.index = 0;
        this.skipTo(targetIndex, targetCRC, new HashSet<>(uncommitted));

        this.initCommitted();
        this.restoreCommitted(committed);
    }

    private void restoreCommitted(Map<String, Object> committed) {
        for (Map.Entry<String, Object> e : committed.entrySet()) {
            SaveDataType type = SaveDataType.valueOf(e.getKey());
            this.committed.get(type).set(D.i(e.getValue()));
        }
    }

    public ObjectReader<T> getReader() {
        return this.reader;
    }

    public String getCRC() {
        return String.valueOf(this.hash.getValue());
    }

    public int getIndex() {
        return this.index;
    }

    public Map<String, Object> getParams() {
        return this.params;
    }

    public String getPrimaryKey() {
        return this.primaryKey;
    }

    public Set<String> getUncommitted() {
        return Collections.unmodifiableSet(this.uncommitted);
    }

    /**
     * Keeps only counts above zero, keyed by the enum name that restoreCommitted turns back with
     * valueOf.
     */
    public Map<String, Object> getCommitted() {
        Map<String, Object> committed = new HashMap<>(16);
        for (Map.Entry<SaveDataType, AtomicInteger> e : this.committed.entrySet()) {
            int value = e.getValue().get();
            if (value > 0) {
                String key = e.getKey().name();
                committed.put(key, value);
            }
        }
        return committed;
    }

    @Override
    public int getTotalCount() {
        // Gives -1 once close has dropped the reader.
        ObjectReader<T> reader = this.reader;
        if(reader != null) {
            return reader.getTotalCount();
        }
        return -1;
    }

    @Override
    public T read() {
        // Buffered rows were added to uncommitted during skipTo, so they bypass the duplicate
        // check.
        if(!this.buffer.isEmpty()) {
            return this.buffer.removeFirst();
        }
        T row = this.innerRead();
        if(row != null) {
            String primaryKey = this.getPrimaryKey(row);
            // Only pending keys are checked, so a duplicate of an already committed row is not
            // caught.
            if(!this.uncommitted.add(primaryKey)) {
                String message = String.format(ResManager.loadKDString("主键字段值“%s”重复。", "StatefulObjectReader_0", "isc-iscb-platform-core", new Object[0]), primaryKey);
                throw new IscBizException(message);
            }
        }
        return row;
    }

    /**
     * If D.s yields null the key is the text "null", so two rows without a key clash.
     */
    private String getPrimaryKey(Map<String, Object> row) {
        return String.valueOf(D.s(row.get(primaryKey)));
    }

    /**
     * Committing a key that is not pending, including committing one row twice, throws.
     */
    public void commit(Map<String, Object> row, SaveDataType type) {
        String primaryKey = this.getPrimaryKey(row);
        boolean removed = this.uncommitted.remove(primaryKey);
        if(removed) {
            this.committed.get(type).incrementAndGet();
        } else {
            String message = String.format(ResManager.loadKDString("主键值“%s”对应的数据行不存在。", "StatefulObjectReader_1", "isc-iscb-platform-core", new Object[0]), primaryKey);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Each source row, whether skipped or returned, advances index and feeds its key's UTF-8 bytes
     * into the CRC, so both the keys and their order matter.
     */
    private T innerRead() {
        ObjectReader<T> reader = this.reader;
        if(reader != null) {
            T row = reader.read();
            if(row != null) {
                this.index++;
                this.hash.update(this.getPrimaryKey(row).getBytes(D.UTF_8));
            }
            return row;
        }

        return null;
    }

    /**
     * Checks the cancel signal on every row, and a source that ends early simply stops the loop.
     * Rows still pending at the checkpoint are queued to be read again, while the others are
     * dropped as committed. A different CRC means the source changed, so resuming is refused.
     */
    private void skipTo(int targetIndex, String targetCRC, Set<String> uncommitted) {
        while (this.index < targetIndex) {
            SignalManager.checkCancelSignal();

            T row = innerRead();
            if(row == null) {
                break;
            }
            String primaryKey = this.getPrimaryKey(row);
            if(uncommitted.remove(primaryKey)) {
                this.uncommitted.add(primaryKey);
                this.buffer.addLast(row);
            }
        }

        if(!String.valueOf(this.hash.getValue()).equals(targetCRC)) {
            String message = ResManager.loadKDString("由于来源数据在上次执行之后发生了变化，不能重试。", "StatefulObjectReader_2", "isc-iscb-platform-core", new Object[0]);
            throw new IscBizException(message);
        }
    }

    @Override
    public void close() {
        ObjectReader<T> reader = this.reader;
        if(reader != null) {
            reader.close();
            this.reader = null;
        }
    }
}
