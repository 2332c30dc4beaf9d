/*
 * Script toolkit whose upload function stores a file and links it to a bill's attachment panel.
 * Its static upload routine is also used by the field toolkit, and the toPanel flag picks the
 * binding. Uploading comes first, then a new id is generated, and the binding uses both the
 * returned url and that id.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.panel;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.dc.f.script.FileUtil;
import kd.isc.iscb.platform.core.dc.f.script.Params;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * AttachPanelService.upload(content, filename, entity, panelKey, pk[, uid]): stores the file and
 * adds it to the bill's attachment panel.
 */
public class AttachPanelServiceToolkit extends AbstractToolKit {

	public AttachPanelServiceToolkit() {
		register(new NativeFunction() {
			@Override
			public String name() {
				return "upload";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return upload("AttachPanelService.upload", args, true);
			}
		});
	}

	/**
	 * Stores the file and binds it to the bill's panel or field; the result holds url, id and uid.
	 */
	public static Map<String, Object> upload(String funcName, Object[] args, boolean toPanel) {
		// Params wraps the raw script arguments, and the same object is passed to both the upload
		// and the binding, so they read identical values.
		Params params = new Params(args);
		String url = FileUtil.uploadFileToServer(funcName, params);
		// A fresh id is generated for each call, so uploading the same file twice produces two
		// separate attachment records.
		long id = IDService.get().genLongId();
		if (toPanel) {
			FileUtil.bindPanel(params, url, id);
		} else {
			FileUtil.bindField(params, url, id);
		}
		// The map returns the url, the generated id and params.getUid(), so the caller can refer
		// to the stored file later.
		Map<String, Object> result = new HashMap<String, Object>(4);
		result.put("url", url);
		result.put("id", id);
		result.put("uid", params.getUid());
		return result;
	}

	@Override
	public boolean isFor(Object target) {
		return false;
	}
}
