/*
 * Parses an MQ publish node. It requires a publish object (meta_data) and a publish topic, then
 * resolves the topic from the flow resources. The topic must be an MqPubTopicResource whose record
 * exists, is enabled, and carries the id the node stored. It then loads the integration object
 * schema of the published data and checks that the source variable exists. Finally it builds a
 * MessagePublisherApplication from the topic resource, variable name, schema, batch size and field
 * entries, attached through biz. Failures throw KDBizException, except an id mismatch, which
 * throws IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MqPubTopicResource;
import kd.isc.iscb.platform.core.sf.runtime.n.MessagePublisherApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class MessagePublisherParser implements NodeParser{

	private static final String PUB_TOPIC = "pub_topic";
	private static final String META_DATA = "meta_data";
	/**
	 * Key of the field-mapping rows, which are passed to the application as a list without checks.
	 */
	private static final String FIELDS_ENTRY = "entryentity_field";


	private static final String TITLE = "title";
	private static final String BATCH_SIZE = "batch_size";
	
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();

		String title = D.s(item.get(TITLE));

		// Both presence checks run before the casts below. When both values are missing, the
		// publish-object error is the one reported.
		if(item.get(META_DATA) == null){
			throw new KDBizException(String.format(ResManager.loadKDString("MQ发布节点［%s］的发布对象为必填项。",
					"MessagePublisherParser_14", "isc-iscb-platform-core", new Object[0]), title));
		}

		if(item.get(PUB_TOPIC) == null){
			throw new KDBizException(String.format(ResManager.loadKDString("MQ发布节点［%s］的发布主题为必填项。",
					"MessagePublisherParser_15", "isc-iscb-platform-core", new Object[0]), title));
		}
		Map<String, Object> metaData = (Map<String, Object>) item.get(META_DATA);
		Map<String,Object> pubTopic = (Map<String, Object>) item.get(PUB_TOPIC);
		Resource topicRes = ServiceFlowParser.getResource(flowBuilder, D.s(pubTopic.get("var")), node.getTitle());
		// instanceof is false for null as well, so a topic lookup that returns null also ends up
		// with this message.
		if(!(topicRes instanceof MqPubTopicResource)){
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］资源类别不正确，应为发布主题。",
					"MessagePublisherParser_16", "isc-iscb-platform-core", new Object[0]),title));
		}


		DynamicObject topic = topicRes.getDynamicObject();

		if(topic == null){
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］发布主题不存在。",
					"MessagePublisherParser_17", "isc-iscb-platform-core", new Object[0]), title));
		}

		// A disabled topic is rejected while the flow is being parsed, so such a node never gets
		// an application.
		boolean enable = topic.getBoolean("enable");

		if(!enable){
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］发布主题未启用。",
					"MessagePublisherParser_18", "isc-iscb-platform-core", new Object[0]), title));
		}

		// The comparison uses the ids of topic and pubTopic; the last four arguments only fill in
		// the error message.
		validateObject(title, pubTopic, topic, pubTopic.get("name"), pubTopic.get("id"), topic.get("name"), topic.get("id"));

		// The batch size is passed without any range check.
		int batchSize = D.i(item.get(BATCH_SIZE));

		List<Map<String, Object>> fields = (List<Map<String, Object>>) item.get(FIELDS_ENTRY);
		String var = D.s(metaData.get("var"));

		// The schema is found by the id stored in meta_data; when it is missing, parsing stops
		// before the variable check.
		DynamicObject metaschema = MetaDataSchema.get(D.l(metaData.get("id")));

		if(metaschema == null){
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］发布变量关联的集成对象不存在，请检查该集成对象是否存在",
					"MessagePublisherParser_19", "isc-iscb-platform-core", new Object[0]), title));
		}

		checkVariables(node, var, title);

		// The topic resource is resolved again by the same var, and this result is the one handed
		// to the application.
		Resource res = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(pubTopic.get("var")),
				node.getTitle());

		Application app = new MessagePublisherApplication(res, var, metaschema, batchSize,fields);
		node.biz(app);
	}

	/**
	 * Example: a topic record with id 7 against a node-stored id of 8 throws, and the message
	 * lists the node's name and id and then the resource's.
	 */
	private void validateObject(String title, Map<String, Object> pubTopic, DynamicObject topic, Object nodeName, Object nodeId, Object resName, Object resId) {
		long resTopicId = D.l(topic.get("id"));
		long nodeTopicId = D.l(pubTopic.get("id"));
		if(resTopicId != nodeTopicId){
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString(
							"请检查［%s］节点的设置，是否流程属性更改了资源但此节点未相应调整。",
							"MessagePublisherParser_20", "isc-iscb-platform-core", new Object[0]), title)
							+
							String.format(ResManager.loadKDString("节点当前引用的资源是[%1$s（%2$s）]，而流程引入的资源是[%3$s（%4$s）]",
									"MessagePublisherParser_21", "isc-iscb-platform-core", new Object[0]), nodeName,
									nodeId,resName,resId));
		}
	}

	/**
	 * Checks only that the publish-object variable exists in the node's scope; its type is not
	 * examined.
	 */
	private void checkVariables(NodeBuilder node, String varName, String title) {
		VariableBuilder srcVariable = node.getVariable(varName);
		if(srcVariable == null){
			throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,发布对象变量(%2$s)不存在",
					"MessagePublisherParser_23", "isc-iscb-platform-core", new Object[0]), title, varName));
		}

	}

}
