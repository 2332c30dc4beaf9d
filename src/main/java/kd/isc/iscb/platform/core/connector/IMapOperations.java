package kd.isc.iscb.platform.core.connector;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives one record by id and searches record ids within a time range.
 */
public interface IMapOperations {
    Map<String, Object> receive(String id);

    /**
     * {@link #search(boolean, Date, Date)}
     */
    @Deprecated
    List<String> search(Object whatever, Object from, Object to);

    /**
     *
     * @param fromLast 是否从上次结尾处搜索，否则从给定的开始时间搜索
     * @param from 开始时间
     * @param to   结束时间
     */
    List<String> search(boolean fromLast, Date from, Date to);
}
