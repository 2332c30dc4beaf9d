/*
 * Resolves one or more FTP file paths from a flow variable, checks that each one exists on the
 * server behind a data source, and stores one FtpByteStream per path in the result variable.
 * invoke opens the connection through the data source's db link. getPathInfo gathers paths via
 * getPaths and splits each into a directory and a file name. Every path is validated before any
 * stream is built, so one bad or missing path fails the whole step. Paths are kept in a HashSet,
 * so duplicates collapse and output order need not follow input order.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpByteStream;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class GetFileFromFtpApplication implements Application {
    private final long dataSourceId;
    private final String filePathVar;
    private final String resultVar;
    private final String title;
    private final boolean keepBreakpoint;

    public GetFileFromFtpApplication(long dataSourceId, String filePathVar, String resultVar, String title, boolean keepBreakpoint) {
        this.dataSourceId = dataSourceId;
        this.filePathVar = filePathVar;
        this.resultVar = resultVar;
        this.title = title;
        this.keepBreakpoint = keepBreakpoint;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        FtpConnectionWrapper cn = getFtpConnectionWrapper();
        List<Pair<String, String>> pairs = getPathInfo(e, cn);
        List<FtpByteStream> result = new ArrayList<>(pairs.size());
        for (Pair<String, String> pair : pairs) {
            // All streams share the one connection cn; the fourth argument is 4 << 20, which
            // equals 4194304.
            FtpByteStream ftpByteStream = new FtpByteStream(cn, pair.getA(), pair.getB(), 4 << 20, keepBreakpoint);
            result.add(ftpByteStream);
        }

        e.set(resultVar, result);
    }

    private FtpConnectionWrapper getFtpConnectionWrapper() {
        long dbLinkId = DataSource.get(dataSourceId).getDbLinkId();
        ConnectionWrapper cn = ConnectionManager.getConnection(dbLinkId);
        // The cast expects an FTP link; any other connection type fails here with
        // ClassCastException.
        return (FtpConnectionWrapper)cn;
    }

    private List<Pair<String, String>> getPathInfo(Execution e, FtpConnectionWrapper cn) {
        Object value = e.get(filePathVar);
        Set<String> paths = getPaths(value, cn);

        List<Pair<String, String>> result = new ArrayList<>(paths.size());
        for (String path : paths) {
            // For "/in/a.txt", lastIndexOf returns 3, so the directory is "/in/" and the name is
            // "a.txt". A path without '/' gives index 0, an empty directory and the whole path as
            // the name.
            int sepIndex = path.lastIndexOf('/') + 1;
            result.add(new Pair<>(path.substring(0, sepIndex), path.substring(sepIndex)));
        }
        return result;
    }

    private Set<String> getPaths(Object value, FtpConnectionWrapper cn) {
        // A set, so the same path listed twice yields only one stream.
        Set<String> paths = new HashSet<>();
        if (value instanceof String) {
            String path = D.s(value);
            if (StringUtil.isEmpty(path)) {
                String tips = String.format(ResManager.loadKDString("节点【%1$s】运行时获取文件路径变量【%2$s】值为空，无法从FTP服务获取文件。", "GetFileFromFtpApplication_1", "isc-iscb-platform-core"), title, filePathVar);
                throw new IscBizException(tips);
            }
            checkFileExisted(cn, path);
            paths.add(path);
        } else if (value instanceof Collection) {
            for (Object v : ((Collection<?>)value)) {
                // Elements are checked in turn; the first null, non-string or empty element
                // throws, after earlier elements were already checked on the server.
                if (!(v instanceof String) || StringUtil.isEmpty(D.s(v))) {
                    String tips = String.format(ResManager.loadKDString("节点【%1$s】运行时获取文件路径变量【%2$s】值为List，其中有空值或值不是字符串类型，无法从FTP服务获取文件，请检查变量。", "GetFileFromFtpApplication_2", "isc-iscb-platform-core"), title, filePathVar);
                    throw new IscBizException(tips);
                }
                checkFileExisted(cn, D.s(v));
                paths.add(D.s(v));
            }
        } else {
            // Any other value, including null or a Map, is rejected.
            String tips = String.format(ResManager.loadKDString("节点【%1$s】运行时获取文件路径变量【%2$s】值不合法，请赋值为字符串或者多值字符串表示FTP文件路径，请检查变量。", "GetFileFromFtpApplication_4", "isc-iscb-platform-core"), title, filePathVar);
            throw new IscBizException(tips);
        }
        return paths;
    }

    private void checkFileExisted(FtpConnectionWrapper cn, String path) {
        // The existence check and error message use the form returned by PathInfo.getFilePath,
        // while the caller stores the path as given.
        path = PathInfo.getFilePath(path);
        if (!cn.exists(path)) {
            String tips = String.format(ResManager.loadKDString("节点【%1$s】运行时从FTP服务获取文件：【%2$s】，文件不存在。", "GetFileFromFtpApplication_3", "isc-iscb-platform-core"), title, path);
            throw new IscBizException(tips);
        }
    }
}
