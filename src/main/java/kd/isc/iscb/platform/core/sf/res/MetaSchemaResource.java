/*
 * Represents an integration-object resource that scripts can name but never use: eval always
 * throws UnsupportedOperationException with a localized message, so no value or function is
 * produced.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * 集成对象资源，不允许在脚本中访问
 *
 */
public class MetaSchemaResource extends Resource {

	public MetaSchemaResource(ResourceCategory type, long id, String name, String title) {
		super(type, id, name, title);
	}

	@Override
	public Object eval(final ScriptContext ctx) {
		throw new UnsupportedOperationException(ResManager.loadKDString("不允许在脚本中访问集成对象。", "MetaSchemaResource_0", "isc-iscb-platform-core"));
	}

}
