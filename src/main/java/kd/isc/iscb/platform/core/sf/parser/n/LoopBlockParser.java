package kd.isc.iscb.platform.core.sf.parser.n;

/**
 * 循环块节点：见 UnsupportedNodeParser。
 */
public class LoopBlockParser extends UnsupportedNodeParser {
}
