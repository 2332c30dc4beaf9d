// Stand-in for the host platform's form plug-in contract.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
