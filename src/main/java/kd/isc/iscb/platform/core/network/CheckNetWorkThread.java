/*
 * Runs one network check, chosen by operateKey, as a Runnable and writes a readable summary into
 * the page cache under "check_result". run picks ping, telnet, curl or a speed test and builds its
 * input from the values given to the constructor. Some branches pass the returned message through
 * trimMsg, which shortens long text and points the reader to the request trace id. Nothing is
 * returned, so a caller has to read "check_result" from the same cache after the task ends. An
 * operateKey that matches none of the four branches leaves the cache untouched.
 */
package kd.isc.iscb.platform.core.network;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.network.CheckBean;
import kd.isc.iscb.util.network.CheckNetWorkUtil;
import kd.isc.iscb.util.network.CheckResult;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CheckNetWorkThread implements Runnable{
    private String ip;
    private String url;
    private int port;
    private IPageCache pageCache;
    private String operateKey;//检测类型

    /**
     * Read only by the "speed_test" branch; the other checks ignore it.
     */
    private long dblinkId = 0;
    private static Log logger = LogFactory.getLog(CheckNetWorkThread.class);


    public CheckNetWorkThread(String ip, int port, String url, IPageCache pageCache, String operateKey, long dblinkId) {
        this.ip = ip;
        this.url = url;
        this.port = port;
        this.pageCache = pageCache;
        this.operateKey = operateKey;
        this.dblinkId = dblinkId;
    }

    public void run() {
        CheckResult checkResult;

        if("check_ping".equals(operateKey)) {
            checkResult = CheckNetWorkUtil.ping(new CheckBean(ip,5000));
            // The ping summary is written whether or not the check succeeded, and its message is
            // appended without going through trimMsg.
            pageCache.put("check_result", String.format(ResManager.loadKDString("ping耗时:%sms ","CheckNetWorkThread_5","isc-iscb-platform-core",new Object[0]), checkResult.getTimespan()) + "\r\n"  + checkResult.getMsg());
        }else if("check_telnet".equals(operateKey)) {
            checkResult = CheckNetWorkUtil.telnet(new CheckBean(ip, port,5000));
            if(checkResult.isSuccess()){
                pageCache.put("check_result", String.format(ResManager.loadKDString("telnet成功，耗时:%sms ","CheckNetWorkThread_7","isc-iscb-platform-core",new Object[0]), checkResult.getTimespan()) + "\r\n"  );
            }else{
                // Only the failure text gets a reason line, and that reason is passed through
                // trimMsg first.
                pageCache.put("check_result", String.format(ResManager.loadKDString("telnet失败，耗时:%sms ","CheckNetWorkThread_8","isc-iscb-platform-core",new Object[0]), checkResult.getTimespan()) + "\r\n" + String.format(ResManager.loadKDString("失败原因:%s","CheckNetWorkThread_9","isc-iscb-platform-core",new Object[0]), trimMsg(checkResult.getMsg())));
            }
        }else if("check_curl".equals(operateKey)) {
            checkResult = CheckNetWorkUtil.curl(new CheckBean(url));
            if(checkResult.isSuccess()){
                // The positional specifiers put the elapsed time in %1$s and the trimmed message
                // in %2$s, on separate lines.
                pageCache.put("check_result", String.format(ResManager.loadKDString("curl成功，耗时:%1$sms \r\n%2$s","CheckNetWorkThread_11","isc-iscb-platform-core",new Object[0]), checkResult.getTimespan(), trimMsg(checkResult.getMsg())));
            }else{
                pageCache.put("check_result", String.format(ResManager.loadKDString("curl失败，耗时:%1$sms \r\n%2$s","CheckNetWorkThread_12","isc-iscb-platform-core",new Object[0]), checkResult.getTimespan(), trimMsg(checkResult.getMsg())));
            }
        }else if("speed_test".equals(operateKey)){
            checkResult = NetSpeedTestUtil.speedTest(dblinkId);
            // The speed-test message is stored as returned, with no elapsed-time prefix.
            pageCache.put("check_result", checkResult.getMsg());
        }
    }

    /**
     * Null and any message of 100 characters or fewer come back unchanged. A 250-character message
     * is logged in full at info level, cut down by StringUtil.trim with a limit of 100, and then
     * wrapped with the tip text.
     */
    private String trimMsg(String originalMsg) {
        if (originalMsg == null || originalMsg.length() <= 100) {
            return originalMsg;
        }
        logger.info(originalMsg);
        String trim = StringUtil.trim(originalMsg, 100);
        String tips = ResManager.loadKDString("%1$s\r\n为避免泄露敏感信息，更多详情请在monitor中使用traceId:%2$s查询。", "CheckNetWorkThread_13", "isc-iscb-platform-core", new Object[0]);
        // The trace id from the current request context links the shortened text shown to the user
        // with the full message written to the log.
        return String.format(tips, trim, RequestContext.get().getTraceId());
    }
}
