// Stand-in for the host platform's URL service: the base URL comes from system property iscb.url.base.
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		return System.getProperty("iscb.url.base", "http://localhost:8080/ierp");
	}
}
