// Stand-in for the host platform's log factory: one java.util.logging logger per class.
package kd.bos.logging;

public class LogFactory {
	static {
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s - %5$s%6$s%n");
		}
	}

	public static Log getLog(Class<?> cls) {
		return new Log(cls.getName());
	}
}
