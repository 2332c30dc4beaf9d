// Stand-in for the host's business-flow tracking record (BFRow); the product only passes it on.
package kd.bos.entity.botp.runtime;

public class BFRow {
}
