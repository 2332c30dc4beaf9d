// Stand-in for the host's resource texts: the text itself, String.format-ted with the args when there are any.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
