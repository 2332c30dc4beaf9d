/*
 * Exposes a data-copy trigger scheme to scripts as a callable function that runs a copy
 * synchronously on the calling thread. A call fetches the scheme record, maps the positional
 * arguments onto the scheme's declared parameters in entry order, creates an execution record and
 * hands it to doCopy. doCopy marks the execution as running, registers a state tracker with the
 * schedule manager, runs the copy and records success or failure. The script gets back a map of
 * the execution's id, number and final state, with state "N" when the execution could not be
 * started.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskState;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 数据整合方案调用资源
 */
public class DataCopyTriggerResource extends Resource {

    /**
     * Field names read from the execution record; STATE and NUMBER are also reused as keys of the
     * map returned to the script.
     */
    private static final String STATE = "state";
    private static final String ID = "id";
	private static final String NUMBER = "number";

	public DataCopyTriggerResource(ResourceCategory type, long id, String name, String title) {
        super(type, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
    	
        // Each eval returns a new function, and the scheme is fetched through getDynamicObject on
        // every call rather than when eval runs.
        return new NativeFunction() {
        	
            @Override
            public String name() {
            	
                return DataCopyTriggerResource.this.name();
            }

            @Override
            public Object call(ScriptContext ctx, Object[] args) {
            	
            	// 加载方案           	
            	DynamicObject trigger = DataCopyTriggerResource.this.getDynamicObject();
            	
            	// 检查并设置参数
            	Map<String, Object> filter_params = prepareFilterParams(args, trigger);
            	
            	// 初始化任务
            	DynamicObject execution = DataCopyTask.create(trigger, filter_params, DataCopyTask.InitType.SF_SYNC);
            	
            	// 执行数据整合
            	String state = doCopy(execution);
            	
            	// 组合可提供的返回值
            	return compositeReturns(execution, state);
            }

            private Map<String, Object> compositeReturns(DynamicObject execution, String state) {
            	
            	// Insertion order keeps the returned keys as id, number, state.
            	Map<String, Object> returns = new LinkedHashMap<>();
            	
            	returns.put(ID, execution.get("id"));
            	returns.put(NUMBER, execution.get(NUMBER));
            	returns.put(STATE, state);
            	
				return returns;
			}
        };
    }

    /**
     * Returns "N" without running anything when setRunning refuses the start, otherwise whatever
     * setSuccess returns. On failure the error log is saved and the execution marked failed before
     * the original throwable is rethrown, so the state is recorded even though the caller sees the
     * error.
     */
    public static String doCopy(DynamicObject execution) {
    	
    	long id = D.l(execution.getPkValue());
    	String state = D.s(execution.get(STATE));
    	
    	// 确定开始执行
    	if(!setRunning(id, state)) {
    		return "N";
    	}
    	
    	// 执行
    	DataCopyRunner runner = new DataCopyRunner(execution);
    	// The tracker is submitted before run starts; run executes on the current thread, so
    	// doCopy blocks until the copy finishes.
    	ScheduleManager.submit(new DataCopyTaskState(runner), 5);
    	try {
    		// 开始执行
			runner.run();
	    	
	    	// 执行成功后，更新状态为成功
	    	return DataCopyTask.setSuccess(runner.getParam(), null);
		} catch (Throwable error) {
			
			// 保存错误日志
			DataCopyTask.saveErrorLog(runner.getParam(),error, null, null);
			
			// 如果执行异常，状态更新失败
			DataCopyTask.setFailed(runner.getParam(), error, null , true);
			
			throw error;
		}
    }

	/**
	 * An execution already in state "R" counts as started and runs without a state change; any
	 * other state goes to setStarting, whose result decides whether the run goes ahead.
	 */
	private static boolean setRunning(long id, String state) {
	
    	// 已经开始执行
    	if("R".equals(state)) {
    		return true;
    	}
    	// 设置状态
		return DataCopyTaskState.setStarting(id, state, true);
	}

	private Map<String, Object> prepareFilterParams(Object[] args, DynamicObject obj) {
    	
    	DynamicObjectCollection entries = obj.getDynamicObjectCollection("params_entryentity");
    	
    	// 检查参数的合法性
    	checkArgs(args, obj, entries);
    	
    	// 按方案定义的参数顺序对应传入的参数值
    	Map<String, Object> params = new HashMap<>(entries.size());
    	// Starts at -1 and is incremented before use, so the first entry takes args[0]: entries a,
    	// b with arguments (1, 2) give {a=1, b=2}. checkArgs has already made args exactly as long
    	// as entries, so args[index] stays in range; a repeated parameter name keeps the later
    	// value.
    	int index = -1;
    	for(DynamicObject item : entries) {
    		String name = D.s(item.get("params_name"));
    		index++;
    		
    		Object value = args[index];
    		
    		params.put(name, value);
    	}
    	
    	return params;
    }
    
    private void checkArgs(Object[] args, DynamicObject obj, DynamicObjectCollection entries) {
    	
    	// Zero arguments are refused even for a scheme with no parameters, since this check runs
    	// before the count comparison.
    	if(args.length == 0) {
    		String message = ResManager.loadKDString("没有提供用于调用启动方案（%s）的参数。", "DataCopyTriggerResource_6", "isc-iscb-platform-core");
    		throw new UnsupportedOperationException(String.format(message, obj.get(NUMBER)));
    	}
    	
    	if(entries.size() != args.length) {
    		String message = ResManager.loadKDString("启动方案（%1$s）要求%2$s个参数值，实际提供了%3$s个。", "DataCopyTriggerResource_7", "isc-iscb-platform-core");
    		throw new UnsupportedOperationException(String.format(message, obj.get(NUMBER), entries.size(), args.length));
    	}
    }
}
