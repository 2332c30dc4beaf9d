/*
 * Builds the JDBC type lists for one or two bound range parameters: TIMESTAMP for ordinary ranges
 * and DECIMAL for event-queue ranges. changeEveQue turns range values into longs to go with the
 * DECIMAL types.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.D;

public class ParamTypeUtil {
    public static List<Integer> normalTypes(boolean isSingle){
        if(isSingle){
            return Collections.singletonList(Types.TIMESTAMP);
        }else{
            return D.asList(Types.TIMESTAMP, Types.TIMESTAMP);
        }
    }

    public static List<Integer> evtTypes(boolean isSingle){
        if(isSingle){
            return Collections.singletonList(Types.DECIMAL);
        }else{
            return D.asList(Types.DECIMAL, Types.DECIMAL);
        }
    }

    /**
     * Returns a new list of the same size, with each element converted by D.l.
     */
    public static List<Object> changeEveQue(List<Object> range){
        List<Object> eveQue = new ArrayList<>(range.size());
        for(int i=0;i<range.size();i++){
            eveQue.add(D.l(range.get(i)));
        }
        return eveQue;
    }
}
