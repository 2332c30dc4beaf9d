// Stand-in for the host platform's AI settings: the platform's DeepSeek key is system property iscb.ai.deepseek.key.
package kd.bos.isc.ai;

public class AiUtil {
	public static String getDeepseekApiKey() {
		return System.getProperty("iscb.ai.deepseek.key");
	}
}
