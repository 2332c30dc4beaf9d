/*
 * Starts an EPM collection task from a flow node and records the process instance it creates.
 * invoke resolves inputs with ApiFunctionApplication.getInputMap, then calls the runningEtlTask2
 * business service with the job id, those inputs and an empty remark. Any failure there is wrapped
 * with the job number and inputs. parseResult then requires a Map whose "data" converts to a
 * nonzero long, and stores it in epmProcInstIdVar when that name is set.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class EpmJobApplication implements Application {

	private final Map<String, Object> params;
	private final long epmJobId;
	private final String epmJobNumber;
	private final String epmProcInstIdVar;

	public EpmJobApplication(Map<String, Object> params, Map<String, Object> epmJobConfig, String epmProcInstIdVar) {
		this.epmJobId = D.l(epmJobConfig.get("epm_job_id"));
		this.epmJobNumber = D.s(epmJobConfig.get("epm_job_number"));
		this.epmProcInstIdVar = epmProcInstIdVar;
		this.params = params;
	}

	@Override
	public void compile(VariableScope scope) {
		// nothing to do
	}

	@Override
	public void invoke(Execution e) {
		Map<String, Object> tempParams = ApiFunctionApplication.getInputMap(e, params);

		Object result;
		try {
			String remark="";
			result = DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "runningEtlTask2", new Object[] { epmJobId, tempParams, remark });
		} catch (Throwable throwable) {
			String err = String.format(
					ResManager.loadKDString("调用%1$s采集任务时发生异常,参数是%2$s", "EpmJobApplication_0", "isc-iscb-platform-core",
							new Object[0]),
					epmJobNumber, tempParams);
			throw new IscBizException(err, throwable);
		}

		// Any error from parseResult, including its zero-id error, is rewrapped with the raw
		// result trimmed to 300 characters.
		try {
			parseResult(result, tempParams, e);
		} catch (Throwable t) {
			// parseResult 执行过程中可能会出现异常，结果变量赋值不会执行
			String err = String.format(
					ResManager.loadKDString("采集任务调用节点给响应结果赋值时发生异常，原始结果是：%s", "EpmJobApplication_1",
							"isc-iscb-platform-core", new Object[0]),
					StringUtil.trim(D.s(result), 300));
			throw new IscBizException(err, t);
		}

	}

	/**
	 * A non-Map result, or a missing or zero "data", leaves the id at 0, which raises an error
	 * showing the result as JSON.
	 */
	private void parseResult(Object result, Map<String, Object> tempParams, Execution e) {
		long epmProcInstId = 0;
		if (result instanceof Map) {
			Map<String, Object> resultMap = (Map<String, Object>) result;
			epmProcInstId = D.l(resultMap.get("data"));
		}
		if (epmProcInstId == 0) {
			String err = String.format(
					ResManager.loadKDString("调用%1$s采集任务时发生异常,参数是%2$s,返回结果%3$s", "EpmJobApplication_2",
							"isc-iscb-platform-core", new Object[0]),
					epmJobNumber, tempParams, Json.toString(result));
			throw new IscBizException(err);
		}
		if (epmProcInstIdVar != null)
			e.set(epmProcInstIdVar, epmProcInstId);
	}
}
