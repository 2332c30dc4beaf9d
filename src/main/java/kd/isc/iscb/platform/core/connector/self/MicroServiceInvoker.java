/*
 * Script function invokeMicroService, which calls a platform microservice. Per the error message,
 * the first four arguments are cloud id, app id, service name and method, and any further
 * arguments become the call's parameters. The dispatch runs inside TraceStack as an EXE_RPC trace
 * labelled with the service URL.
 */
package kd.isc.iscb.platform.core.connector.self;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.params.MicroService;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

public class MicroServiceInvoker implements NativeFunction {
  @Override
  public Object call(ScriptContext ctx , final Object[] args){
    final MicroService service = parseService(args);
    return TraceStack.run(TraceType.EXE_RPC, service.getServiceURL(), 0, new TraceTask() {
      @Override
      public Object invoke() {
        // A cloud id of bos, in any letter case, goes to invokeBOSService without the cloud id;
        // otherwise isIsv selects invokeService or invokeBizService, and both of those receive the
        // cloud id.
        if("bos".equalsIgnoreCase(service.getCloudId())) {
          return DispatchServiceHelper.invokeBOSService(service.getAppId(),service.getServiceName(),service.getMethodName(),service.getParams());
        }
        if(service.isIsv()){
          return DispatchServiceHelper.invokeService(service.getCloudId(),service.getAppId(),service.getServiceName(),service.getMethodName(),service.getParams());
        }else{
          return DispatchServiceHelper.invokeBizService(service.getCloudId(),service.getAppId(),service.getServiceName(),service.getMethodName(),service.getParams());
        }
      }
    });
  }

  private MicroService parseService(Object[] args) {
    if(args == null || args.length < 4){
      throw new IllegalArgumentException(ResManager.loadKDString("参数不合法，应包含cloudId, appId, serviceName, method，params等参数。","MicroServiceInvoker_0","isc-iscb-platform-core"));
    }
    // With exactly four arguments the params are null, not an empty array. With more, each extra
    // argument is copied in order; for example, six arguments give a two-element params array
    // holding elements 4 and 5.
    if(args.length == 4){
      return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), null);
    }
    Object[] params = new Object[args.length-4];
    System.arraycopy(args,4,params,0,args.length-4);
    return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), params);
  }

  @Override
  public String name() {
    return "invokeMicroService";
  }
}
