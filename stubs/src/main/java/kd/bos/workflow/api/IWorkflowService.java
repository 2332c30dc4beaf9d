// Stand-in for the host platform's workflow service contract.
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

public interface IWorkflowService {
	Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys);

	Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey);

	void tryTriggerProcess(String businessKey, String operation, String entity, Map<String, Object> extendInfo);
}
