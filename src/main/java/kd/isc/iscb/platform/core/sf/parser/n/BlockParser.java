package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 块节点：见 UnsupportedNodeParser。
 */
public class BlockParser extends UnsupportedNodeParser {
}
