/*
 * Builds metadata describing a callable micro service for the connector. getX sends account-event
 * and open API names to their own builders and everything else to get. get parses the name into
 * cloud, app, service and method parts and loads the matching ServiceFactory class. It reads that
 * class's private serviceMap field by reflection to find the implementation class registered under
 * the service name, then describes the first declared method with the requested name. The result
 * is a map holding the full name, a hashed name, a type, a title and parameter and return lists.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.bos.service.lookup.ServiceLookup;
import kd.isc.iscb.platform.core.connector.self.openapi.OpenAPIUtil;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.ServiceEventFactory;
import kd.isc.iscb.platform.core.params.MicroService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class ServiceInfo{
	/**
	 * Always returns a list; ordinary services yield a one-element list wrapping the map from get.
	 */
	public static List<Map<String, Object>> getX(String full_name) {
		if(full_name.startsWith("account_event://"))
		{
			return ServiceEventFactory.create( full_name ).getServiceInfo();
		}
		else if(full_name.startsWith("openv2_invokeop://") || full_name.startsWith("openv2_invokeop_onlydata://"))
		{
			List<Map<String, Object>>  openApiServiceInfo = OpenAPIUtil.getOpenApiServiceInfo(full_name);
			return openApiServiceInfo;
		}
		else{
			return Collections.singletonList( get( full_name ) );
		}
	}
	public static Map<String, Object> get(String full_name) {
		//例如：bos/SequenceServiceHelper.SequenceService.flexSequence
		//cloudId/appId/serviceName/methodName
		MicroService ms = parseService(full_name);

		Field serviceMap = null;
		Class<?> factory = null;
		// Any failure loading the factory or finding its serviceMap field becomes one business
		// error asking for manual entry.
		try {
			factory   = loadServiceFactory(ms);
			serviceMap = getServiceMapField(factory);
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("暂时无法获取该服务,请手动填写。", "ServiceInfo_0", "isc-iscb-platform-core"), e);
		}

		try {
			//取ServiceFactory里面的Map<String, String> serviceMap这个属性的值
			@SuppressWarnings("unchecked")
			Map<String, String> serviceImpls = (Map<String, String>) serviceMap.get(factory);

			Map<String, Object> meta = initServiceMap(full_name);
			// Stops at the first entry whose key and method name both match; if none matches, the
			// error below reports the full service name.
			for (Map.Entry<String, String> entry : serviceImpls.entrySet()) {
				if(foundServiceMetaInfo(ms, meta, entry)){
					return meta;
				};
			}

		} catch (IllegalArgumentException | IllegalAccessException | ClassNotFoundException e) {
			throw D.e(e);
		}

		throw new IscBizException(String.format(ResManager.loadKDString("未能找到服务%1$s，请检查微服务名是否正确。", "ServiceInfo_7", "isc-iscb-platform-core"), full_name));
	}

	private static boolean foundServiceMetaInfo(MicroService ms, Map<String, Object> meta, Map.Entry<String, String> entry)
			throws ClassNotFoundException {
		if(!entry.getKey().equals(ms.getServiceName())){
			return false;
		}

		//entry.getValue()得到的是例如:kd.bos.service.conetnt.mq.ContentQueueService
		Class<?> clazz = Class.forName(entry.getValue());
		// getDeclaredMethods lists only methods declared on the class itself, in no fixed order,
		// so inherited methods are not found and among overloads the one described is whichever
		// comes first.
		for (Method m : clazz.getDeclaredMethods()) {

			if (m.getName().equals(ms.getMethodName())) {
				meta.put("params", getParameters(m));

				meta.put("returns", getReturns(m));

				return true;
			}
		}
		return false;
	}

	private static Field getServiceMapField(Class<?> factory) throws NoSuchFieldException {
		Field serviceMap = factory.getDeclaredField("serviceMap");
		serviceMap.setAccessible(true);
		return serviceMap;
	}

	private static Class<?> loadServiceFactory(MicroService ms) {
		String cloudId = ms.getCloudId();
		String factoryServiceName;
		// bos services use the platform factory; other clouds resolve the app id through
		// ServiceLookup and build the package from it, e.g. cloud isc and resolved app iscb give
		// kd.isc.iscb.servicehelper.ServiceFactory.
		if("bos".equals(cloudId)){
			factoryServiceName = "kd.bos.service.ServiceFactory";
		}else{
			String appId = ServiceLookup.getServiceAppId( ms.getAppId() );
			factoryServiceName = String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId);
		}


		//kd.isc.iscx.servicehelper.ServiceFactory
		//kd.isc.iscb.servicehelper.ServiceFactory

		Class<?> factory = TypesContainer.getOrRegister(factoryServiceName);

		return factory;
	}

	private static List<Map<String, Object>> getParameters(Method m){
		int count = m.getParameterCount();
		List<Map<String, Object>> list = new ArrayList<>(count);

		Parameter[] parameters = m.getParameters();
		for (int i = 0, j = parameters.length; i < j; ++i) {
			Parameter p = parameters[i];
			Map<String, Object> item = new TreeMap<>();
			item.put("index", i + 1);
			// Indexes are 1-based; the name is the source name only when the class was compiled
			// with parameter names, and otherwise arg0, arg1 and so on.
			item.put("name", p.getName());
			item.put("label",ResManager.loadKDString("参数", "ServiceInfo_3", "isc-iscb-platform-core"));

			item.put("data_type", p.getType().getSimpleName());
			list.add(item);
		}
		return list;
	}
	private static List<Map<String, Object>> getReturns(Method m){
		List<Map<String, Object>> list = new ArrayList<>(1);
		// void and Void methods get an empty list; anything else gets a single entry named result.
		if(m.getReturnType()!=void.class && m.getReturnType()!=Void.class){
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("index", 1);
			item.put("name", "result");
			item.put("label",ResManager.loadKDString("结果", "ServiceInfo_4", "isc-iscb-platform-core"));
			item.put("data_type", m.getReturnType().getSimpleName());
			list.add(item);
		}
		return list;
	}

	private static Map<String, Object> initServiceMap(String service_name)  {
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("full_name", service_name);
		// name is Hash.mur32 of the full name, so it depends on that string alone.
		meta.put("name", Hash.mur32(service_name));
		meta.put("type", "SERVICE");
		meta.put("title",ResManager.loadKDString("微服务", "ServiceInfo_5", "isc-iscb-platform-core"));

		return meta;
	}

	public static MicroService parseService(String service) {
		//agent://account/1/isv://cloudId/appId.serviceName.methodName
		//aliyun_api://accountId/productCode/微服务全名
		//service://cloudId/appId.serviceName.methodName
		String fullName = service.substring(service.lastIndexOf('/') + 1);

		//fullName = bos.SequenceServiceHelper.SequenceService.flexSequence 4个
		//fullName = cloudId.appId.serviceName.methodName
		//fullName = appId.serviceName.methodName
		String[] args = fullName.split("\\.");
		// The three-part minimum is checked on the whole name, any ISV prefix included.
		if (args.length < 3) {
			throw new IllegalArgumentException("微服务参数不正确，//后面应为appId.serviceName.methodName或cloudId.appId.serviceName.methodName的格式!");
		}
		int index = fullName.indexOf("@isv");
		// An @isv found at position 0 is not treated as an ISV marker.
		if (index > 0) {
			return parseIsvService(fullName, index);
		}
		return parseStandardService(args);
	}

	private static MicroService parseStandardService(String[] args) {
		// Three parts go to the four-argument MicroService constructor; with four or more only the
		// first four are passed and the rest are ignored.
		if (args.length == 3) {
			return new MicroService(args[0], args[1], args[2], null);
		}
		return new MicroService(args[0], args[1], args[2], args[3], null);
	}

	private static MicroService parseIsvService(String fullName, int index) {
		String isv = fullName.substring(0, index + 4);
		String substring = fullName.substring(index + 5);
		String[] parts = substring.split("\\.");
		Assert.isTrue(parts.length>=3,ResManager.loadKDString("自定义服务参数格式至少3个，包含appID, serviceName, method", "ServiceInfo_6", "isc-iscb-platform-core"));
		return new MicroService(isv, parts[0], parts[1], parts[2], null);
	}
}
