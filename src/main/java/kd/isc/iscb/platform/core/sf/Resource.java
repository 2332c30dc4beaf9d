/*
 * Base for a resource imported by a flow, carrying its category, id, alias and title. Evaluation
 * comes from Evaluator, and getDynamicObject loads the referenced record from the entity type of
 * the category.
 */
package kd.isc.iscb.platform.core.sf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * 流程引入的资源（数据源、集成方案、服务流程……）：在脚本中按别名引用，引用时由 eval 求值。
 */
public abstract class Resource extends Evaluator {
	private final ResourceCategory category;
	private final long id;
	private final String name;
	private final String title;

	protected Resource(ResourceCategory category, long id, String name, String title) {
		this.category = category;
		this.id = id;
		this.name = name;
		this.title = title;
	}

	/**
	 * 资源在流程中的别名
	 */
	public String name() {
		return name;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public ResourceCategory getCategory() {
		return category;
	}

	/**
	 * 按资源类别的实体加载被引用的对象
	 */
	public DynamicObject getDynamicObject() {
		// Loads the record anew on every call, so callers see the current data, and repeated calls
		// each hit the data service.
		return BusinessDataServiceHelper.loadSingle(id, category.getEntityType());
	}
}
