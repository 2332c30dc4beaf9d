/*
 * Four log levels as plain constants: DEFAULT, IGNORE, INFO, WARN.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

public enum LoggerLevelEnum {

    DEFAULT,
    IGNORE,
    INFO,
    WARN

}
