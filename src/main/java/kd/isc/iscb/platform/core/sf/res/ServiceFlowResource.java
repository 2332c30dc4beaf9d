/*
 * Lets scripts start a service flow through a function call. Each call looks up the flow record,
 * requires it to be manually started and to have a released version, compares the argument count
 * with that released version's input variables, then creates and starts an instance of the
 * released flow with the arguments passed positionally. A failed check throws before any flow
 * instance is created.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 服务流程及流程事件
 *
 */
public class ServiceFlowResource extends Resource {
	private static final String NUMBER = "number";

	public ServiceFlowResource(ResourceCategory type, long id, String name, String title) {
        super(type, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        return new ServiceFlowResourceFunction();
    }
	public class ServiceFlowResourceFunction implements NativeFunction {
        @Override
        public String name() {
            return ServiceFlowResource.this.name();
        }
        
		@Override
        public Object call(ScriptContext ctx, Object[] args) {
    
			// getReleasedId throws on a non-manual flow or one with no released version before the
			// argument count is checked.
			long release_id = getReleasedId();
        	// 检查变量数量是否一致
        	int inputVarSize = ServiceFlowParser.getFlow(release_id).getInputVariables().size();
        	
    		checkArgs( args, inputVarSize);
            
            // 创建并启动流程
            return ServiceFlowEngine.createAndStart(release_id, args); 
        }
		
		/**
		 * The released id is looked up first but returned only after checkMode and checkReleasedId
		 * pass; a result of 0 from findReleasedFlowId means no version is released.
		 */
		public long getReleasedId() {
			
			DynamicObject flow = ServiceFlow.get(ServiceFlowResource.this.getId());
			long id = D.l(flow.getLong("id"));
			long released_id = ServiceFlowParser.findReleasedFlowId(id);
			
			// 流程是否为人工启动
			checkMode(flow.getString("init_mode"));
			
			// 是否有发布的版本
			checkReleasedId(flow, released_id);
			
			return released_id;
		}
		
		private void checkReleasedId(DynamicObject flow, long releasedId) {
			if(releasedId == 0) {
				throw new IscBizException(String.format(ResManager.loadKDString("编码为：%s 的流程未发布。", "ServiceFlowResource_7", "isc-iscb-platform-core"), flow.getString(NUMBER)));
			}
		}

		private void checkArgs(Object[] args, int size) {
			if(size != args.length) {
				
				// The flow record is fetched again here only to name the flow in the error
				// message.
				DynamicObject flow = ServiceFlow.get(ServiceFlowResource.this.getId());
				
	            // 参数个数与要求的不一致
				throw new UnsupportedOperationException(
						String.format(ResManager.loadKDString("服务流程 “%1$s（%2$s）”要求%3$s个输入变量，实际提供的是%4$s个。", "ServiceFlowResource_8", "isc-iscb-platform-core"), 
								flow.get("name"), flow.get(NUMBER), size, args.length));
	        }
		}
		
		private void checkMode(String mode) {
			// Exact, case-sensitive match on MANUAL; a null or any other init mode is refused.
			if(!"MANUAL".equals(mode)) {
				// 仅支持人工启动的流程
				throw new UnsupportedOperationException(ResManager.loadKDString("仅允许执行“人工启动”类型服务流程，不支持其他类型服务流程。", "ServiceFlowResource_6", "isc-iscb-platform-core"));
			}
			
		}
	}
}
