/*
 * Holds one program object, set once at construction and handed back unchanged by getProgram.
 */
package kd.isc.iscb.util.debugger;

/**
 * 调试某一步时可进入的内嵌脚本：持有该脚本编译后的程序。
 */
public class InlineScriptDebuggerAction {

	private final Object program;

	public InlineScriptDebuggerAction(Object program) {
		this.program = program;
	}

	public Object getProgram() {
		return program;
	}
}
