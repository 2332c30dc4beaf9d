// Stand-in for the host platform's form plug-in base.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin implements IFormPlugin {
}
