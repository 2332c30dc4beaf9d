/*
 * Reads an FTP file in chunks for the byte-stream framework, holding only the connection id,
 * directory and file name so the stream can be turned into a map and rebuilt from one. Reads go
 * through the live connection wrapper when the stream is built from one. When it is rebuilt from a
 * map, the first read looks the connection up by id.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.sf.file.AbstractByteStream;
import kd.isc.iscb.util.dt.D;

public final class FtpByteStream extends AbstractByteStream {


    private final long dbLinkId;
    private final String dirPath;
    private final String fileName;
    /**
     * Transient, so it is null after rebuilding from a map; readNextChunck fills it on first use
     * and later chunks reuse it.
     */
    private transient FtpConnectionWrapper cn;
    private long transferredSize;

    public FtpByteStream(FtpConnectionWrapper cn, String dirPath, String fileName, int bufferSize, boolean keepBreakpoint) {
        super(keepBreakpoint, bufferSize);
        // The config's id is kept so a rebuilt stream can find the connection again through
        // ConnectionManager.
        this.dbLinkId = cn.getConfig().getLong("id");
        this.cn = cn;
        // Normalized once here; the map constructor takes the stored value as it is, since
        // collectMap saves this normalized form.
        this.dirPath = PathInfo.getDirPath(dirPath);
        this.fileName = fileName;
    }

    @Override
    public Map<String, Object> collectMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("dbLinkId", dbLinkId);
        map.put("dirPath", dirPath);
        map.put("fileName", fileName);
        map.put("transferredSize", transferredSize);
        return map;
    }

    public FtpByteStream(Map<String, Object> map) {
        super(map);
        this.dbLinkId = D.l(map.get("dbLinkId"));
        this.dirPath = (String) map.get("dirPath");
        this.fileName = (String) map.get("fileName");
        this.transferredSize = D.l(map.get("offset"));
    }

    @Override
    protected byte[] readNextChunck(long offset, int limit) {
        // A local copy keeps the null check and the call on the same reference, and the looked-up
        // connection is cached in the field.
        FtpConnectionWrapper cn = this.cn;
        if (cn == null) {
            this.cn = cn = (FtpConnectionWrapper) ConnectionManager.getConnection(dbLinkId);
        }
        return cn.getChunk(dirPath, fileName, offset, limit);
    }

    @Override
    public String getFileName() {
        return fileName;
    }


}
