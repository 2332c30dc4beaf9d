// Stand-in for the host's operation service: "save" upserts and "delete" removes objects; every operation runs the operation
// plug-ins the product registers in iscb/operation_plugins.properties (entity=class[,class]; * = every entity) around it.
package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.impl.EntityStore;

public class OperationServiceHelper {

	private static Properties plugins;

	/**
	 * The option argument is ignored. Of the plug-ins' events, only endOperationTransaction and
	 * afterExecuteOperationTransaction are raised; the host also runs validators and the earlier
	 * events such as beforeExecuteOperationTransaction.
	 */
	public static OperationResult executeOperate(String operation, String entity, Object[] objects, OperateOption option) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		OperationResult result = new OperationResult();
		DynamicObject[] data = objects instanceof DynamicObject[] ? (DynamicObject[]) objects
				: EntityStore.load(type, Arrays.asList(objects));
		List<AbstractOperationServicePlugIn> list = plugins(entity);
		try {
			try (TXHandle tx = TX.required()) {
				try {
					if ("save".equals(operation)) {
						result.getSuccessPkIds().addAll(Arrays.asList(EntityStore.save(data)));
					} else if ("delete".equals(operation)) {
						List<Object> ids = new ArrayList<>();
						for (DynamicObject o : data) {
							ids.add(o.getPkValue());
						}
						result.getSuccessPkIds().addAll(EntityStore.delete(type, ids));
					} else if (("enable".equals(operation) || "disable".equals(operation))
							&& type.getProperties().containsKey("enable")) {
						// the host's enable/disable operations set the object's enable field ("1"/"0") and save it
						for (DynamicObject o : data) {
							o.set("enable", "enable".equals(operation) ? "1" : "0");
						}
						result.getSuccessPkIds().addAll(Arrays.asList(EntityStore.save(data)));
					} else {
						for (DynamicObject o : data) {
							result.getSuccessPkIds().add(o.getPkValue());
						}
					}
					for (AbstractOperationServicePlugIn p : list) {
						p.endOperationTransaction(new EndOperationTransactionArgs(operation, data));
					}
				} catch (RuntimeException e) {
					tx.markRollback();
					throw e;
				}
			}
			for (AbstractOperationServicePlugIn p : list) {
				p.afterExecuteOperationTransaction(new AfterOperationArgs(operation, data));
			}
		} catch (RuntimeException e) {
			result.getSuccessPkIds().clear();
			result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(data.length == 1 ? data[0].getPkValue() : null,
					String.valueOf(e.getMessage())));
		}
		return result;
	}

	private static synchronized List<AbstractOperationServicePlugIn> plugins(String entity) {
		if (plugins == null) {
			plugins = new Properties();
			try (InputStream in = OperationServiceHelper.class.getClassLoader()
					.getResourceAsStream("iscb/operation_plugins.properties")) {
				if (in != null) {
					plugins.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException("cannot read iscb/operation_plugins.properties", e);
			}
		}
		List<AbstractOperationServicePlugIn> list = new ArrayList<>();
		// "*" names the listeners the product registers for the operations of every entity
		for (String name : (plugins.getProperty(entity, "") + "," + plugins.getProperty("*", "")).split(",")) {
			if (!name.trim().isEmpty()) {
				try {
					list.add((AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create operation plug-in " + name, e);
				}
			}
		}
		return list;
	}
}
