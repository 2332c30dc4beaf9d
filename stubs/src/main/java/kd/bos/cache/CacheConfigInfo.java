// Stand-in for the host platform's cache settings.
package kd.bos.cache;

public class CacheConfigInfo {
	int timeout;
	int maxItemSize;
	int maxMemSize;

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}
}
