package kd.isc.iscb.util.bean;

/**
 * 数据流事件触发信息：由外部的数据流实现（DataFlowEventStarter）给出，本模块只作类型传递。
 */
public class EachTriggerInfo {
}
