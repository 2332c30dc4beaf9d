/*
 * Registers SolutionResourceCompareJob under the type name SolutionResourceCompareJob and restores
 * it through its (title, param) constructor.
 */
package kd.isc.iscb.platform.core.solution;

/**
 * 方案资源对比作业的工厂。
 */
public class SolutionResourceCompareJobFactory extends SimpleJobFactory {

	public SolutionResourceCompareJobFactory() {
		super("SolutionResourceCompareJob", SolutionResourceCompareJob::new);
	}
}
