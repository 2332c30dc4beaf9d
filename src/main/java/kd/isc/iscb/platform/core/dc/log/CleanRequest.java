/*
 * Holds a clean mode label and an ordered list of per-table settings, filled through the add
 * methods and read back as a copy.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.util.ArrayList;
import java.util.List;

public class CleanRequest {

    private final String cleanMode;

    private final List<Config> cleanConfig = new ArrayList<Config>();

    public CleanRequest(String cleanMode) {
        this.cleanMode = cleanMode;
    }

    public String getCleanMode() {
        return cleanMode;
    }

    public void addCleanConfig(String tableName, int keepDays, CleanStatus cleanStatus) {
        cleanConfig.add(new Config(tableName, keepDays, cleanStatus));
    }

    /**
     * Without a status argument, the table is cleaned with CleanStatus.ALL.
     */
    public void addCleanConfig(String tableName, int keepDays) {
        cleanConfig.add(new Config(tableName, keepDays, CleanStatus.ALL));
    }

    /**
     * Returns a copy, so callers can iterate or size it without changing the request.
     */
    public List<Config> getCleanConfig() {
        return new ArrayList<Config>(cleanConfig);
    }
}
