// Stand-in for the host platform's service registry. Services held here: the message service and message centre
// (record every message sent, in the order sent), the scheduler (records which jobs and schedules are enabled;
// this host runs no host schedule) and the workflow service (the host workflow is not available: a clear error).
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDException;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class ServiceFactory {
	/** Service name → implementation class name (read by name through reflection too). */
	private static Map<String, String> serviceMap = new HashMap<>();
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	static {
		serviceMap.put("IMessageService", MessageService.class.getName());
		serviceMap.put("IMessageCenterService", MessageService.class.getName());
		serviceMap.put("ScheduleManager", Scheduler.class.getName());
		serviceMap.put("IWorkflowService", WorkflowService.class.getName());
	}

	public static String getServiceClassName(String serviceName) {
		return serviceMap.get(serviceName);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		return (T) INSTANCES.computeIfAbsent(type, t -> {
			String impl = serviceMap.get(t.getSimpleName());
			if (impl == null) {
				throw new KDException("service not registered in this host: " + t.getName());
			}
			try {
				return Class.forName(impl).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(impl, e);
			}
		});
	}

	public static class MessageService implements IMessageService, IMessageCenterService {
		private static final List<Object> SENT = Collections.synchronizedList(new ArrayList<>());
		private static final AtomicLong IDS = new AtomicLong();

		/** What has been sent so far: MessageInfo and ShortMessageInfo objects. */
		public static List<Object> getSentMessages() {
			return new ArrayList<>(SENT);
		}

		@Override
		public long sendMessage(MessageInfo info) {
			SENT.add(info);
			return IDS.incrementAndGet();
		}

		@Override
		public void sendShortMessage(ShortMessageInfo info) {
			SENT.add(info);
		}
	}

	public static class Scheduler implements ScheduleManager {
		private static final Set<String> ENABLED = ConcurrentHashMap.newKeySet();

		public static boolean isEnabled(String id) {
			return ENABLED.contains(id);
		}

		@Override
		public void enableJob(String jobId) {
			ENABLED.add(jobId);
		}

		@Override
		public void disableJob(String jobId) {
			ENABLED.remove(jobId);
		}

		@Override
		public void enableSchedule(String scheduleId) {
			ENABLED.add(scheduleId);
		}

		@Override
		public void disableSchedule(String scheduleId) {
			ENABLED.remove(scheduleId);
		}
	}

	public static class WorkflowService implements IWorkflowService {
		private static KDException unavailable() {
			return new KDException("the host workflow service is not available on this machine");
		}

		@Override
		public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
			throw unavailable();
		}

		@Override
		public Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey) {
			throw unavailable();
		}

		@Override
		public void tryTriggerProcess(String businessKey, String operation, String entity, Map<String, Object> extendInfo) {
			throw unavailable();
		}
	}
}
