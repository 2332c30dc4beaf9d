// Stand-in for the host platform's AI model handle: a provider name and its settings. No model server is reachable
// from this machine, so a call to the model gives a clear error.
package kd.bos.isc.ai;

import java.util.Map;

import kd.bos.exception.KDException;

public class AiModel {
	public static class Config {
		private String model;
		private String apiKey;
		private Map<String, String> headers;
		private String agentCode;
		private String url;

		public Config model(String model) {
			this.model = model;
			return this;
		}

		public Config apiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Config headers(Map<String, String> headers) {
			this.headers = headers;
			return this;
		}

		public Config agentCode(String agentCode) {
			this.agentCode = agentCode;
			return this;
		}

		public Config url(String url) {
			this.url = url;
			return this;
		}

		@Override
		public String toString() {
			return "model=" + model + ", key " + (apiKey == null ? "absent" : "given") + ", headers=" + headers
					+ ", agent=" + agentCode + ", url=" + url;
		}
	}

	private final String provider;
	private final Config config;

	private AiModel(String provider, Config config) {
		this.provider = provider;
		this.config = config;
	}

	public static AiModel of(String provider, Config config) {
		return new AiModel(provider, config);
	}

	public String chat(String prompt) {
		throw new KDException("AI model " + this + " is not available on this machine");
	}

	@Override
	public String toString() {
		return provider + " (" + config + ")";
	}
}
