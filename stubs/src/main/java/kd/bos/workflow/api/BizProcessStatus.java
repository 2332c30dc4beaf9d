// Stand-in for the host platform's workflow process status.
package kd.bos.workflow.api;

public class BizProcessStatus {
}
