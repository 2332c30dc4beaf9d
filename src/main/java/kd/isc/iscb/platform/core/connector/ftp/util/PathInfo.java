/*
 * Normalizes and checks remote FTP paths, and holds a directory together with how its files are to
 * be read. The static helpers used by the script functions reject empty input and any text
 * containing "..". They also make sure the result starts with a single leading slash. Instances
 * pair a normalized directory with either binary mode or a text charset.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.misc.StringUtil;

public class PathInfo {

    /**
     * A path starting with this has one slash removed.
     */
    public static final String DOUBLE_SLASH = "//";
    private final FileType fileType;
    /**
     * Null when fileType is BIN.
     */
    private final Charset charset;
    private final String dirPath;

    /**
     * The charset name "bin" in any letter case selects binary mode; any other name must be known
     * to Charset.forName, or that call throws.
     */
    public PathInfo(String charsetName, String dirPath) {
        if (StringUtil.isEmpty(charsetName)) {
            throw new IscFtpException(ResManager.loadKDString("文件编码不能为空。", "PathInfo_0", "isc-iscb-platform-core"));
        }
        boolean isBin = FileType.BIN.name().equalsIgnoreCase(charsetName);
        if (isBin) {
            fileType = FileType.BIN;
            charset = null;
        } else {
            fileType = FileType.TXT;
            charset = Charset.forName(charsetName);
        }
        // Stored already normalized, so getDirPath() always returns a value that starts and ends
        // with "/".
        this.dirPath = getDirPath(dirPath);
    }

    public FileType getFileType() {
        return fileType;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * 获取目录路径，如果目录路径不是以“/”开头，则补上“/”，如果以“//”开头，则删除前面的“/”。
     *
     * @param dirPath 原始目录路径
     * @return 目录路径
     */
    public static String getDirPath(String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "PathInfo_1", "isc-iscb-platform-core"));
        }
        rejectPathTraversal(dirPath);
        // Only one slash is stripped: "//a" becomes "/a/", but "///a" becomes "//a/".
        if (dirPath.startsWith("/")) {
            if (dirPath.startsWith(DOUBLE_SLASH)) {
                dirPath = dirPath.substring(1);
            }
        } else {
            // A relative path is made absolute: "a/b" becomes "/a/b" and then "/a/b/".
            dirPath = '/' + dirPath;
        }
        return dirPath.endsWith("/") ? dirPath : (dirPath + '/');
    }

    /**
     * 获取文件路径，如果文件路径不是以“/”开头，则补上“/”，如果以“//”开头，则删除前面的“/”。
     *
     * @param filePath 原始文件路径
     * @return 文件路径
     */
    public static String getFilePath(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            throw new IscFtpException(ResManager.loadKDString("文件路径不能为空。", "PathInfo_2", "isc-iscb-platform-core"));
        }
        rejectPathTraversal(filePath);
        if (filePath.startsWith("/")) {
            if (filePath.startsWith(DOUBLE_SLASH)) {
                filePath = filePath.substring(1);
            }
        } else {
            filePath = '/' + filePath;
        }
        // Unlike getDirPath, no trailing slash is added, so "x.txt" becomes "/x.txt".
        return filePath;
    }

    public static String getFileName(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            throw new IscFtpException(ResManager.loadKDString("文件名不能为空。", "PathInfo_3", "isc-iscb-platform-core"));
        }
        rejectPathTraversal(fileName);
        // Returned unchanged; a name such as "sub/a.txt" is accepted, since only ".." is checked.
        return fileName;
    }

    private static void rejectPathTraversal(String path) {
        // Any occurrence is rejected, including names like "file..txt" that are not parent
        // references.
        if (path.contains("..")) {
            throw new IscFtpException(ResManager.loadKDString("路径不允许包含\"..\"。", "PathInfo_4", "isc-iscb-platform-core"));
        }
    }

}
