package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 单据拆分节点：见 UnsupportedNodeParser。
 */
public class BillSplittingParser extends UnsupportedNodeParser {
}
