/*
 * Helpers that fill in Kafka client configuration from JSON custom parameters and from the server
 * record's credentials.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class KafkaUtil {

	/**
	 * Adds the custom parameters (a JSON object) to the client configuration.
	 */
	@SuppressWarnings("unchecked")
	public static void setCustomParam(Map<String, Object> conf, String customJson) {
		// Null or blank text leaves the configuration unchanged.
		if (customJson == null || customJson.trim().isEmpty()) {
			return;
		}
		Map<String, Object> custom = (Map<String, Object>) Json.toObject(customJson);
		if (custom != null) {
			for (Map.Entry<String, Object> e : custom.entrySet()) {
				// Null values are skipped, so an entry cannot clear a setting. Any other value
				// replaces the existing key.
				if (e.getValue() != null) {
					conf.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/**
	 * A SASL protocol without its own JAAS setting logs in with the server's user and password.
	 */
	public static void checkSaslJaas(Map<String, Object> conf, DynamicObject cfg) {
		String protocol = D.s(conf.get("security.protocol"));
		// This applies only to protocols starting with SASL, and an explicit sasl.jaas.config is
		// kept as it is.
		if (protocol == null || !protocol.startsWith("SASL") || conf.containsKey("sasl.jaas.config")) {
			return;
		}
		String user = D.s(cfg.get("user"));
		String password = D.s(cfg.get("password"));
		// Without a user nothing is added. The mechanism defaults to PLAIN only when none is set,
		// and a missing password becomes an empty string.
		if (user != null) {
			conf.putIfAbsent("sasl.mechanism", "PLAIN");
			conf.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
					+ user + "\" password=\"" + (password == null ? "" : password) + "\";");
		}
	}
}
