/*
 * Exposes BusinessDataServiceHelper, SaveServiceHelper, QueryServiceHelper and DeleteServiceHelper
 * to scripts as five named functions, each reading its arguments by position.
 */
package kd.isc.iscb.platform.core.fn.orm;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NamedFunction;

/**
 * 脚本节点中的 ORM：ORM.newObject(实体)、ORM.load(实体, id)、ORM.save(对象)、ORM.query(实体, 字段, 过滤字段, 比较符, 值)、
 * ORM.delete(实体, id)。
 */
public class ORMToolKit extends AbstractToolKit {

	public ORMToolKit() {
		register(new NamedFunction("newObject") {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return BusinessDataServiceHelper.newDynamicObject(D.s(args[0]));
			}
		});
		register(new NamedFunction("load") {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// loadSingle takes the id first and the entity second, the reverse of the script's
				// argument order.
				return BusinessDataServiceHelper.loadSingle(args[1], D.s(args[0]));
			}
		});
		register(new NamedFunction("save") {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Saves exactly one object and returns obj.getPkValue() after the save, so the
				// script gets the key of the saved object.
				DynamicObject obj = (DynamicObject) args[0];
				SaveServiceHelper.save(new DynamicObject[] { obj });
				return obj.getPkValue();
			}
		});
		register(new NamedFunction("query") {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// The filter is built only when five arguments are present; with fewer, null is
				// passed and args[2] and args[3] are ignored. For example ("e", "id,name",
				// "number", "=", "A1") queries id,name where number = A1.
				QFilter[] filters = args.length > 4 ? new QFilter[] { new QFilter(D.s(args[2]), D.s(args[3]), args[4]) }
						: null;
				return QueryServiceHelper.query(D.s(args[0]), D.s(args[1]), filters);
			}
		});
		register(new NamedFunction("delete") {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return DeleteServiceHelper.delete(D.s(args[0]), new QFilter[] { new QFilter("id", "=", args[1]) });
			}
		});
	}

	/**
	 * 对象（DynamicObject）也可以 对象.save() 的形式调用
	 */
	@Override
	public boolean isFor(Object target) {
		return target instanceof DynamicObject;
	}
}
