/*
 * Builds the ServiceEvent for an accounting-event full name, choosing AccountEvent or
 * OldAccountEvent by whether the event uses the new data model.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ServiceEventFactory {

    private static final Log logger = LogFactory.getLog(ServiceEventFactory.class);

    public static ServiceEvent create(String fullName) {
        String evtNumber = fullName.substring(fullName.lastIndexOf('/') + 1);
        if (fullName.startsWith("account_event://")) {
            return getServiceEvent(evtNumber);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("全名参数不正确，不支持同步全名为%s的加载服务。", "ServiceEventFactory_2", "isc-iscb-platform-core", new Object[0]), fullName));
        }
    }

    private static ServiceEvent getServiceEvent(String evtNumber) {
        boolean isNewDataModel = false;
        try {
            // The fi.ai ExtDataModelService decides the model first. If that call throws anything,
            // the cached application parameter sync_aievent_model decides instead, and only
            // "new_aievent" selects AccountEvent.
            Object result = DispatchServiceHelper.invokeBizService("fi", "ai", "ExtDataModelService", "isNewDataModel",
                    new Object[]{evtNumber});
            isNewDataModel = D.x(result);
        } catch (Throwable t) {
            logger.warn("调用微服务判断是否是新模型出现异常，现在查询集成云应用参数（isc_app_params）判断会计事件外部模型版本。fi.ai.ExtDataModelService.isNewDataModel，异常的原因是：", t);
            Object syncAieventModel = AppParameterServiceHelper.getParameterFromCache("sync_aievent_model");
            if ("new_aievent".equals(syncAieventModel)) {
                return new AccountEvent(evtNumber);
            } else {
                return new OldAccountEvent(evtNumber);
            }
        }
        if (isNewDataModel) {
            return new AccountEvent(evtNumber);
        } else {
            return new OldAccountEvent(evtNumber);
        }
    }
}
