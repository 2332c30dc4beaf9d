/*
 * Uploads one or more byte streams held in a flow variable to an FTP data source, as the work of a
 * flow node, and writes the uploaded paths to a result variable. invoke looks up the FTP
 * connection through the data source's link id and makes sure the target directory exists. It then
 * turns the upload variable into a list, rejects streams that keep breakpoints, and puts each
 * stream in turn. A put that reports failure is skipped rather than raising, so the result lists
 * only successful uploads.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.sf.file.AbstractByteStream;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class UpFileToFtpApplication implements Application {

    private final long dataSourceId;
    private String uploadVarName;
    private String pathVarName;
    private String resultVarName;
    private String title;
    /**
     * Passed as the last argument of every put call.
     */
    private boolean isUpdate;

    public UpFileToFtpApplication(long dataSourceId, String uploadVarName, String pathVarName, String resultVarName,
                                  String title, boolean isUpdate) {
        this.dataSourceId = dataSourceId;
        this.uploadVarName = uploadVarName;
        this.pathVarName = pathVarName;
        this.resultVarName = resultVarName;
        this.title = title;
        this.isUpdate = isUpdate;
    }

    /**
     * Nothing is checked when the node is compiled; all validation happens in invoke.
     */
    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        FtpConnectionWrapper cn = getFtpConnectionWrapper();
        // The directory is made before the streams are read or checked, so a bad upload variable
        // can still leave a new directory behind.
        String dir = createDirectory(e, cn);
        List<String> paths = new ArrayList<String>();
        List<AbstractByteStream> streams = getStream(e);
        checkStreams(streams);

        uploadByStream(cn, dir, streams, paths);
        // The result is an empty list if every put returned false.
        e.set(resultVarName, paths);
    }

    private void uploadByStream(FtpConnectionWrapper cn, String dir, List<AbstractByteStream> streams,
                                List<String> paths) {
        for (AbstractByteStream stream : streams) {
            String fileName = stream.getFileName();
            boolean ok = cn.put(dir, fileName, stream, isUpdate);
            if (ok) {
                // Directory and file name are joined directly, with no separator added here.
                paths.add(dir + fileName);
            }
        }
    }

    private String createDirectory(Execution e, FtpConnectionWrapper cn) {
        String dir = D.s(e.get(pathVarName));
        dir = PathInfo.getDirPath(dir);
        // The root directory is neither checked nor created.
        if (!dir.equals("/")) {
            if (!cn.exists(dir)) {
                cn.mkdir(dir);
            }
        }

        return dir;
    }

    /**
     * 类型检测，仅支持AbstractByteStream及其列表
     *
     * @param e 执行对象，内部的var支持取多值
     * @return 待上传的流列表
     */
    @SuppressWarnings("unchecked")
    private List<AbstractByteStream> getStream(Execution e) {
        Object o = e.get(uploadVarName);
        // A List is returned as is; its elements are not type-checked, so a non-stream element
        // fails only when the upload loop reaches it.
        if (o instanceof List) {
            return (List<AbstractByteStream>) o;
        }

        if (o instanceof AbstractByteStream) {
            // A single stream is wrapped in a one-element immutable list.
            return Collections.singletonList((AbstractByteStream) o);
        }

        // Any other value, null included, stops the node with a message naming the node and the
        // variable.
        String tips = String.format(ResManager.loadKDString(
            "节点【%1$s】运行时，上传文件变量【%2$s】的值不合法。",
            "UpFileToFtpApplication_1", "isc-iscb-platform-core"), title, uploadVarName);
        throw new IscBizException(tips);
    }

    private void checkStreams(List<AbstractByteStream> streams) {
        // All streams are checked before any upload starts, so one refused stream means no file is
        // sent.
        for (AbstractByteStream s : streams) {
            if (s.supportKeepBreakpoint()) {
                String tips = String.format(ResManager.loadKDString(
                    "节点【%1$s】运行时，因为上传文件变量【%2$s】的流对象支持保留断点，所以暂不支持这类型的流用于上传。避免中途因为网络连接失败，重试时读取的文件数据片段不完整。",
                    "UpFileToFtpApplication_2", "isc-iscb-platform-core"), title, uploadVarName);
                throw new IscBizException(tips);
            }
        }
    }

    private FtpConnectionWrapper getFtpConnectionWrapper() {
        // The connection is cast to the FTP wrapper, so the data source's link must be an FTP
        // connection.
        long dbLinkId = DataSource.get(dataSourceId).getDbLinkId();
        ConnectionWrapper cn = ConnectionManager.getConnection(dbLinkId);
        return (FtpConnectionWrapper) cn;
    }

}
