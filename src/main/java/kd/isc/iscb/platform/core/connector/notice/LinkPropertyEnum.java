/*
 * Lists connection settings by their exact property names, so name() of each constant is the
 * property key.
 */
package kd.isc.iscb.platform.core.connector.notice;

/**
 * 连接通知中可引用的连接配置属性，常量名即属性名。
 */
public enum LinkPropertyEnum {
	number, name, database_type, server_ip, server_port, state, license_info, creator, createtime, modifier, modifytime
}
