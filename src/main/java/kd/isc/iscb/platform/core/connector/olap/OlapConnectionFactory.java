/*
 * Connector factory for OLAP cubes: it creates OlapConnectionWrapper instances and routes each
 * connector operation to them. Each operation calls ensureFluidControl on the wrapper, casts it to
 * OlapConnectionWrapper, and passes on the wrapper's config with the arguments it needs. On
 * failure, ConnectionWrapper.rewrite handles the exception before it is rethrown. Batch actions
 * are reported as supported, and the shorter batch overload forwards an empty action-parameter
 * map.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.io.ObjectReader;

public class OlapConnectionFactory implements ConnectionFactory {

    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        return new OlapConnectionWrapper(this, cfg);
    }

    @Override
    public void test(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        try {
            ((OlapConnectionWrapper) cn).test(cn.getConfig());
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            // Because e is effectively final and the method declares no checked exceptions, Java's
            // precise rethrow lets only unchecked exceptions through here.
            throw e;
        }
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        try {
            return ((OlapConnectionWrapper) cn).getMetaList(cn.getConfig());
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String cubeName) {
        cn.ensureFluidControl();
        try {
            return ((OlapConnectionWrapper) cn).getEntityInfo(cn.getConfig(), cubeName);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String cubeName, Map<String, Object> requires,
                                                   List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        cn.ensureFluidControl();
        try {
            // Only requires, filter and cubeName reach the wrapper; orderBy is not passed on.
            return ((OlapConnectionWrapper) cn).query(cn.getConfig(), requires, filter, cubeName);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String cubeName, Map<String, Object> data,
                                Map<String, List<String>> judgeFields, List<String> actions,
                                Map<String, Object> targetActionParams, String proxy) {
        cn.ensureFluidControl();
        try {
            // Only the action list, data and cube name are forwarded; judgeFields,
            // targetActionParams and proxy are not used.
            return ((OlapConnectionWrapper) cn).doBizAction(cn.getConfig(), actions, data, cubeName);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String cubeName, List<Map<String, Object>> batch,
                                           String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
        // Supplies an empty action-parameter map and delegates to the full overload.
        return doBatchBizAction(cn, cubeName, batch, pk, judgeFields, action, Collections.emptyMap(), proxy_user);
    }

    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String cubeName, List<Map<String, Object>> batch,
                                           String pk, Map<String, List<String>> judgeFields, String action,
                                           Map<String, Object> actionParams, String proxy) {
        cn.ensureFluidControl();
        try {
            // Only batch, action and cube name are forwarded; pk, judgeFields, actionParams and
            // proxy are not.
            return ((OlapConnectionWrapper) cn).doBatchBizAction(cn.getConfig(), batch, action, cubeName);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public boolean supportsBizBatchAction(ConnectionWrapper wrapper) {
        // Always true, so callers may use doBatchBizAction for any OLAP wrapper.
        return true;
    }

}
