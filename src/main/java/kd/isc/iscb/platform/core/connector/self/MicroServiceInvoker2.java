/*
 * Script function invokeMicroService2, which calls a platform microservice with five or six
 * arguments: cloud id, app id, service name, method, one params value and an optional proxy user.
 * The call runs under a TraceStack EXE_RPC trace and uses the same bos, ISV and business dispatch
 * as invokeMicroService. When a proxy user is set, the request context is switched to that user
 * for the call and then put back.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.params.MicroService;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

public class MicroServiceInvoker2 implements NativeFunction {
  @Override
  public Object call(ScriptContext ctx , final Object[] args){
    final MicroService service = parseService(args);
    return TraceStack.run(TraceType.EXE_RPC, service.getServiceURL(), 0, new TraceTask() {
      @Override
      public Object invoke() {
        String proxyUser = service.getProxyUser();
        // With no proxy user, the call runs in the current request context unchanged.
        if(proxyUser == null){
          return invokeMicroService(service);
        }else{
          return invokeWithProxyUser(service,proxyUser);
        }
      }
    });
  }

  private Object invokeWithProxyUser(MicroService service,String proxy_user) {
    // The current context is captured before the switch so that the finally block can restore it
    // even when the service call throws. It is restored only if the switch returned a context.
    RequestContext current = RequestContext.get();
    RequestContext new_rc = null;
    try{
      new_rc = ContextUtil.restoreAndGetContext(current,proxy_user);
      return invokeMicroService(service);
    }finally{
      if(new_rc != null){
        RequestContextCreator.restoreForMQ(current);
      }
    }
  }

  private Object invokeMicroService(MicroService service){
    if("bos".equalsIgnoreCase(service.getCloudId())) {
      return DispatchServiceHelper.invokeBOSService(service.getAppId(),service.getServiceName(),service.getMethodName(),service.getParams());
    }
    if(service.isIsv()){
      return DispatchServiceHelper.invokeService(service.getCloudId(),service.getAppId(),service.getServiceName(),service.getMethodName(),service.getParams());
    }else{
      return DispatchServiceHelper.invokeBizService(service.getCloudId(),service.getAppId(),service.getServiceName(),service.getMethodName(),service.getParams());
    }
  }

  private MicroService parseService(Object[] args) {
    // Params is a single argument here, so only five or six arguments are accepted; for example,
    // four or seven arguments throw.
    if(args == null || args.length < 5 || args.length > 6){
      throw new IllegalArgumentException(ResManager.loadKDString("参数不合法，应为cloudId, appId, serviceName, method，params, proxy_user这6个参数。","MicroServiceInvoker2_0","isc-iscb-platform-core"));
    }
    if(args.length == 5){
      return innerParse(args);
    }
    return parseWithProxyUser(args);
  }

  private MicroService parseWithProxyUser(Object[] args) {
    // The proxy user is read as text from the sixth argument and set after the first five
    // arguments are parsed.
    String proxy_user = D.s(args[5]);
    MicroService service = innerParse(args);
    service.setProxyUser(proxy_user);
    return service;
  }

  private MicroService innerParse(Object[] args) {
    // The fifth argument becomes the params array. Null stays null, and a List is spread into its
    // elements, so [a, b] gives two params. Any other value, including an array, is wrapped as one
    // single param.
    if(args[4] == null){
      return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]),null);
    }
    if(args[4] instanceof List){
      return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]),((List)args[4]).toArray());
    }else{
      return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]),new Object[]{args[4]});
    }
  }

  @Override
  public String name() {
    return "invokeMicroService2";
  }
}
