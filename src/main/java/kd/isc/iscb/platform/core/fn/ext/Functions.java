/*
 * Binds the platform's implementations to the script runtime's global hooks in a static
 * initializer: debug coordinator, script logger, distributed lock factory, JSON serializers,
 * property accessors, native script functions, error serializer, cancel signal, memory control,
 * engine parameters and HTML parser. Calling the empty init() is how other code forces this setup
 * to run; it happens once per class loader and later calls do nothing. Any failure is logged and
 * rethrown, so class initialization fails and later uses of Functions raise errors instead of
 * running with half-registered hooks.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.beans.PropertyChangeSupport;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ftp.FtpStreamSerializer;
import kd.isc.iscb.platform.core.connector.ftp.script.FtpToolKit;
import kd.isc.iscb.platform.core.connector.self.FileByteStreamSerializer;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.BusinessEventInvoke;
import kd.isc.iscb.platform.core.dc.IscScriptLogger;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ThisURL;
import kd.isc.iscb.platform.core.dc.f.script.DataFileToolKit;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.script.attachment.field.AttachFieldServiceToolkit;
import kd.isc.iscb.platform.core.dc.f.script.attachment.panel.AttachPanelServiceToolkit;
import kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator;
import kd.isc.iscb.platform.core.env.EnvironmentVariable;
import kd.isc.iscb.platform.core.fn.ext.apachehttp.ApacheHttpPatch;
import kd.isc.iscb.platform.core.fn.ext.http.HttpToolKit;
import kd.isc.iscb.platform.core.fn.json.ApiResultSerializer;
import kd.isc.iscb.platform.core.fn.json.DynamicObjectSerializer;
import kd.isc.iscb.platform.core.fn.json.OperationResultSerializer;
import kd.isc.iscb.platform.core.fn.wf.GetWorkflowState;
import kd.isc.iscb.platform.core.fn.wf.InitiateWorkflow;
import kd.isc.iscb.platform.core.fn.wf.QueryWorkflowState;
import kd.isc.iscb.platform.core.permit.PermitServiceUpgrade;
import kd.isc.iscb.platform.core.sf.runtime.ServiceFlowProcess;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.JsoupHtmlParser;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.ErrorSerializer;
import kd.isc.iscb.util.misc.HtmlParser;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.LockFactory;
import kd.isc.iscb.util.misc.mem.ClassFilter;
import kd.isc.iscb.util.misc.mem.ObjectSizeCalculator;
import kd.isc.iscb.util.script.CancelSignal;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.ScriptEngineParams;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class Functions {

	static {
		try {

			DebugCoordinator.REF.set(new ScriptDebugCoordinator());
			initScriptLogger();
			initScriptLockFactory();
			registerJsonSerializers();
			registerPropertyAccessors();
			registerFunctions();
			ErrorSerializer.REF.set(newErrorSerializer());
			CancelSignal.REF.set(newCancelSignal());
			initMemoryControl();
			// The parameter is fetched from the app-parameter cache on each call rather than
			// captured here, so the current setting of disable_str_equals_others is used every
			// time.
			ScriptEngineParams.REF.set(new ScriptEngineParams() {

				@Override
				public boolean disableStringEqualsOthers() {
					return D.x(AppParameterServiceHelper.getParameterFromCache("disable_str_equals_others"));
				}
			});
			HtmlParser.INSTANCE.set(new JsoupHtmlParser());
		} catch (Throwable e) {
			Log logger = LogFactory.getLog(Functions.class);
			logger.error("Functions_init_failed.", e);
			throw e;
		}

	}

	/**
	 * Has no body; the first call only triggers the static initializer above.
	 */
	public static void init() {
	}

	/**
	 * 初始化内存控制
	 */
	private static void initMemoryControl() {
		// Creating the instance also loads DefaultMemoryControl, whose static initializer starts
		// its property-scan and memory-refresh daemon tasks.
		DefaultMemoryControl.REF.set(new DefaultMemoryControl());
		// isAssignableFrom makes the filter match subclasses too, so object size calculation skips
		// any instance of these metadata and listener-holder types and their descendants.
		ObjectSizeCalculator.registerFilter(new ClassFilter() {

			@Override
			public boolean isIgnored(Class<?> clazz) {
				return DynamicObjectType.class.isAssignableFrom(clazz)
						|| PropertyChangeSupport.class.isAssignableFrom(clazz)
						|| DataEntityPropertyCollection.class.isAssignableFrom(clazz);
			}
		});
	}

	private static CancelSignal newCancelSignal() {
		// Script cancellation checks delegate to SignalManager, so a cancelled task surfaces in
		// scripts as a TaskCancelException thrown from check().
		return new CancelSignal() {

			@Override
			public void check() throws TaskCancelException {
				SignalManager.checkCancelSignal();
			}
		};
	}

	private static ErrorSerializer newErrorSerializer() {
		return new ErrorSerializer() {

			@Override
			public String toString(Throwable e) {
				// Scripts receive error text as formatted by ShowStackTraceUtil.getErrorMsg.
				return ShowStackTraceUtil.getErrorMsg(e);
			}
		};
	}

	private static void registerJsonSerializers() {
		Json.register(new ApiResultSerializer());
		Json.register(new DynamicObjectSerializer());
		Json.register(new OperationResultSerializer());
		Json.register(new FtpStreamSerializer());
		Json.register(new FileByteStreamSerializer());
	}

	private static void registerPropertyAccessors() {
		LifeScriptEngine.register(new DynamicObjectPropertyAccessor());
		LifeScriptEngine.register(new WebApiContextPropertyAccessor());
		LifeScriptEngine.register(new OpenApiRequestPropertyAccessor());
	}

	private static void initScriptLogger() {
		// Both overloads ignore the source and return a fresh IscScriptLogger on each call.
		LoggerFactory.REF.set(new LoggerFactory() {

			@Override
			public Logger getLogger(String source) {
				return new IscScriptLogger();
			}
			
			@Override
			public Logger getLogger(Class<?> source) {
				return new IscScriptLogger();
			}
		});
	}
	
	private static void initScriptLockFactory() {		
		LockFactory.INSTANCE.set(new LockFactory() {
			
			@Override
			public LockFactory.Lock getLock(String resource) {
				// Each resource string maps to a distributed lock path, for example "order"
				// becomes /isc/script/sync/order, so scripts anywhere that use the same resource
				// contend for one lock.
				DLock lock = DLock.create("/isc/script/sync/" + resource).fastMode();
				// tryLock, unLock and close forward directly to that single DLock, so closing the
				// returned Lock closes the DLock.
				return new LockFactory.Lock() {
					
					@Override
					public boolean tryLock(int seconds) {
						return lock.tryLock(seconds);
					}
					
					@Override
					public void unLock() {
						lock.unlock();
					}

					@Override
					public void close() {
						lock.close();
					}
				};
			}
		});
	}

	/**
	 * Each function is registered with the full script engine; GetContext and the service-flow
	 * process are also registered with the simple engine, GetContext through a second instance and
	 * the service flow through its shared constant.
	 */
	private static void registerFunctions() {
		Script.register(new NewIntegerId());
		Script.register(new CheckCancelSignal());
		Script.register(new NewUUID());
		Script.register(new NewBOID());
		Script.register(new ThisURL());
		Script.register(new GetContext());
		Script.registerSimpleEngine(new GetContext());
		Script.register(new WithContext());
		Script.register(ServiceFlowProcess.SERVICE_FLOW_PROCESS);
		Script.registerSimpleEngine(ServiceFlowProcess.SERVICE_FLOW_PROCESS);
		Script.register(new FtpToolKit());
		Script.register(new InitiateWorkflow());
		Script.register(new QueryWorkflowState());
		Script.register(new GetWorkflowState());
		Script.register(new FastJsonFormat());
		Script.register(new FastJsonParse());
		Script.register(new DataFileToolKit());
		Script.register(new AttachPanelServiceToolkit());
		Script.register(new AttachFieldServiceToolkit());
		Script.register(new FlatObjectToMapOrList());
		Script.register(new ReadXLSXFnc());
		Script.register(new WriteXLSXFnc());
		Script.register(new ReadCSVFnc());
		Script.register(new WriteCSVFnc());
		Script.register(new RSA_Decrypt());
		Script.register(new RSA_Encrypt());
		Script.register(new SM4Decrypt());
		Script.register(new SM4Encrypt());
		// Registered under the explicit name ISC_ENV instead of a name the object provides itself.
		Script.register("ISC_ENV", new EnvironmentVariable());
		Script.register(new GetCreateTimeByCosmicId());
		Script.register(new GetCosmicIDRangeByDate());
		Script.register(new ParseJsoup());
		Script.register(new PermitServiceUpgrade());
		Script.register(new ParseCron());
		Script.register(new MapToURLEncodeString());
		Script.register(new ConvertToUrlEncodeString());
		Script.register(new BusinessEventInvoke());
		Script.register(new ApacheHttpPatch());
		Script.register(new HttpToolKit());
		Script.register(new PrintCircuitBreakerInfo());
	}

}
