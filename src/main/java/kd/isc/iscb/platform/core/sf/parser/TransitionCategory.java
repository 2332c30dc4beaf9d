/*
 * The link categories of the flow diagram, each with the form used to edit such a link.
 */
package kd.isc.iscb.platform.core.sf.parser;

/**
 * 流程图中连线的类别及其配置界面。
 */
public enum TransitionCategory {
	/**
	 * 普通连线：可带条件脚本（script），条件为空时总是通过
	 */
	Transition {
		@Override
		public String getEditorForm() {
			return "isc_sf_transition";
		}
	},
	/**
	 * 补偿连线：前一节点执行失败时转到的路径，不带条件
	 */
	CompensationTransition {
		@Override
		public String getEditorForm() {
			return "isc_sf_compensation_trans";
		}
	};

	/**
	 * Each constant returns its own form id.
	 */
	public abstract String getEditorForm();
}
