// Stand-in for the host's multi-language enum text holder: (text, key, project).
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

	private final String text;
	private final String key;
	private final String project;

	public MultiLangEnumBridge(String text, String key, String project) {
		this.text = text;
		this.key = key;
		this.project = project;
	}

	public String loadKDString() {
		return ResManager.loadKDString(text, key, project);
	}
}
