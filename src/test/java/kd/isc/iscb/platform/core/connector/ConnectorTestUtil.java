package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Saves records the way the host's form save does (operation plug-ins included).
 */
public class ConnectorTestUtil {

	public static long save(String entity, Map<String, Object> values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		return save(obj, values);
	}

	public static long save(DynamicObject obj, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			obj.set(e.getKey(), e.getValue());
		}
		OperationResult result = OperationServiceHelper.executeOperate("save", obj.getDataEntityType().getName(),
				new DynamicObject[] { obj }, OperateOption.create());
		if (!result.isSuccess()) {
			throw new IllegalStateException(String.valueOf(result.getAllErrorOrValidateInfo()));
		}
		return D.l(result.getSuccessPkIds().get(0));
	}
}
