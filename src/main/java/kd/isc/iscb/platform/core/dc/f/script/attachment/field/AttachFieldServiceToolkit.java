/*
 * Script toolkit with a single upload function. It uses the panel toolkit's shared upload routine
 * but binds the file to an attachment field rather than a panel.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.field;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.script.attachment.panel.AttachPanelServiceToolkit;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * AttachFieldService.upload(content, filename, entity, field, pk[, uid]): stores the file and adds
 * it to the bill's attachment field.
 */
public class AttachFieldServiceToolkit extends AbstractToolKit {

	public AttachFieldServiceToolkit() {
		register(new NativeFunction() {
			@Override
			public String name() {
				return "upload";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// The false flag makes the shared routine call FileUtil.bindField instead of
				// bindPanel. The function name is passed along for the upload step.
				return AttachPanelServiceToolkit.upload("AttachFieldService.upload", args, false);
			}
		});
	}

	@Override
	public boolean isFor(Object target) {
		return false;
	}
}
