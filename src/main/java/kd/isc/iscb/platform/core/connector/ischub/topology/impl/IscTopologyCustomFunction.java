/*
 * Binds UsedResourceTopology to isc_custom_function, so references to it in flows and script APIs
 * form its upstream.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

/**
 * 自定义函数节点：上游为使用它的服务流程和脚本API。
 */
public class IscTopologyCustomFunction extends UsedResourceTopology {

	public IscTopologyCustomFunction(long id) {
		super(id, "isc_custom_function");
	}
}
