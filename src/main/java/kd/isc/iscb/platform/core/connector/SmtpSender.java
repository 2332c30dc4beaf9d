/*
 * Contract for sending mail to given recipients with a subject, content and bill; the map-based
 * overload is deprecated.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public interface SmtpSender {

    // 发送邮件并指定收件人
    boolean send(String to, String cc, String subject, String content, BillInfo bill) throws IscBizException;

    @Deprecated
    boolean send(Map<String, Object> sender, Map<String, String> bill) throws IscBizException;

}
