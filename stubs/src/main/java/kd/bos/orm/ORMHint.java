// Stand-in for the host's ORM hint: whether multi-language texts are loaded.
package kd.bos.orm;

public class ORMHint {

	private boolean loadMultiLang = true;

	public void setLoadMultiLang(boolean loadMultiLang) {
		this.loadMultiLang = loadMultiLang;
	}
}
