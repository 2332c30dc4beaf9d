/*
 * Static helpers over the JDK's sun.net.ftp FtpClient for listing, reading, deleting and creating
 * remote files and directories. Listings combine listFiles entries with raw nameList lines decoded
 * in a given charset, and list and getFiles pair the two by position, so both rely on the server
 * returning them in the same order. Directory checks and creation walk the path from the root one
 * segment at a time and treat a failed changeDirectory as "missing", which leaves the client's
 * working directory changed. Reads set a restart offset before opening the stream and call
 * completePending afterwards.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.misc.StringUtil;

import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpDirEntry;
import sun.net.ftp.FtpProtocolException;

public class SunFtpUtil {
    private static final Log LOG = LogFactory.getLog(SunFtpUtil.class);
    /**
     * 文件分割符。
     */
    public static final char SLASH = '/';
    public static final String SLASH_STR = "/";


    /**
     * Builds entries from listFiles, then fills any empty name from the nameList line at the same
     * index, but only when both lists have the same size; otherwise empty names stay empty.
     */
    public static List<FtpFile> list(FtpClient ftpClient, String dirPath, Charset charset) {
        Iterator<FtpDirEntry> ftpFiles;
        try {
            ftpFiles = ftpClient.listFiles(dirPath);
        } catch (Throwable e) {
            throw D.e(e);
        }
        List<FtpFile> files = new ArrayList<>(16);
        if (ftpFiles != null) {
            while (ftpFiles.hasNext()) {
                FtpDirEntry entry = ftpFiles.next();
                files.add(new FtpFile(entry.getName(), entry.getSize(), null, null, entry.getLastModified(), getEntryType(entry.getType())));
            }
        }
        List<String> nameList = getNames(ftpClient, dirPath, charset);
        if (!CollectionUtils.isEmpty(nameList) && files.size() == nameList.size()) {
            for (int i = 0; i < files.size(); i++) {
                FtpFile file = files.get(i);
                if (StringUtil.isEmpty(file.getFileName())) {
                    file.setFileName(FtpUtil.getName(nameList.get(i)));
                }
            }
        }
        return files;
    }

    /**
     * Maps DIR and FILE directly; every other listing type becomes OTHER.
     */
    private static FtpFile.EntryType getEntryType(FtpDirEntry.Type type) {
        switch (type) {
            case DIR:
                return FtpFile.EntryType.DIR;
            case FILE:
                return FtpFile.EntryType.FILE;
            default:
                return FtpFile.EntryType.OTHER;
        }
    }


    /**
     * Parses raw LIST lines in a fixed-column layout (date, time, then "<DIR>" or a size) and
     * takes names from nameList by index; a line count that differs from the name count, or any
     * parse error, ends in IscFtpException.
     */
    public static List<FtpFile> getFiles(FtpClient ftpClient, String dirPath, Charset charset) {
        List<String> nameList = getNames(ftpClient, dirPath, charset);
        if (CollectionUtils.isEmpty(nameList)) {
            return Collections.emptyList();
        }
        List<FtpFile> entryList = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(ftpClient.list(dirPath), charset))) {
            List<String> lines = br.lines().collect(Collectors.toList());
            if (lines.size() != nameList.size()) {
                throw new IscFtpException(ResManager.loadKDString("获取列表失败，请稍后再试。", "FtpUtil_5", "isc-iscb-platform-core"));
            }
            // Locale.US makes the AM/PM suffix parse, and UTC is used as the zone for the listed
            // times.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < lines.size(); i++) {
                String str = lines.get(i);
                // Splitting on a single space keeps an empty string for each extra space, so
                // indexes depend on exact padding: "01-15-24  03:45PM       <DIR>          logs"
                // gives arr[0]="01-15-24", arr[2]="03:45PM" and "<DIR>" at arr[9], and the date
                // parsed is "01-15-24 03:45PM".
                String[] arr = str.split(" ");
                if (!"<DIR>".equals(arr[9])) {
                    // the size is the first non-empty column from index 3 on
                    String sizeStr = null;
                    for (int j = 3; j < arr.length; j++) {
                        sizeStr = arr[j];
                        if (!"".equals(sizeStr)) {
                            break;
                        }
                    }
                    entryList.add(getFtpFile(nameList.get(i), D.l(sizeStr), FtpDirEntry.Type.FILE, dateFormat.parse(arr[0] + " " + arr[2])));
                } else {
                    // Directories get size -1.
                    entryList.add(getFtpFile(nameList.get(i), -1, FtpDirEntry.Type.DIR, dateFormat.parse(arr[0] + " " + arr[2])));
                }

            }
            return entryList;
        } catch (Exception e) {
            throw new IscFtpException(e);
        }
    }

    /**
     * Reads the NLST output line by line in the given charset and collapses "//" into "/", so
     * "/in//a.txt" becomes "/in/a.txt".
     */
    public static List<String> getNames(FtpClient ftpClient, String dirPath, Charset charset) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(ftpClient.nameList(dirPath), charset))) {
            return br.lines().map(line -> line.replace("//", "/")).collect(Collectors.toList());
        } catch (Throwable e) {
            throw new IscFtpException(e);
        }
    }


    private static FtpFile getFtpFile(String name, long size, FtpDirEntry.Type type, Date lastModified) {
        return new FtpFile(name, size, null, null, lastModified, getEntryType(type));
    }

    /**
     * The restart offset is set before the stream is opened so the transfer starts at that byte.
     * BIN paths return bytes, all other types return text decoded with the path's charset. The
     * remote path is the directory path joined to the name with no separator added, so the
     * directory path must end with "/".
     */
    public static Object readFileContent(FtpClient ftpClient, PathInfo pathInfo, String fileName, long restartOffset) throws Exception {
        ftpClient.setRestartOffset(restartOffset);
        try (InputStream ins = ftpClient.getFileStream(pathInfo.getDirPath() + fileName)) {
            try {
                if (pathInfo.getFileType() == FileType.BIN) {
                    return FtpUtil.readBytes(ins);
                } else {
                    return FtpUtil.readString(pathInfo.getCharset(), ins);
                }
            } finally {
                // Runs in finally so the server's completion reply is read even when reading
                // fails; its errors are only logged, so they never replace the read result or
                // exception.
                try {
                    ftpClient.completePending();
                } catch (Throwable t) {
                    LOG.warn("ftpClient.completePending 执行异常。", t);
                }
            }
        }
    }

    /**
     * Reads at most length bytes starting at offset.
     */
    public static byte[] readFileContent(FtpClient ftpClient, String dirPath, String fileName, long offset, int length) throws Exception {
        ftpClient.setRestartOffset(offset);
        try (InputStream ins = ftpClient.getFileStream(dirPath + fileName)) {
            try {
                return FileUtil.readBytes(ins, length);
            } finally {
                try {
                    // The stream is closed before completePending because only part of the file
                    // may have been read; the try-with-resources close afterwards repeats it.
                    ins.close();
                    ftpClient.completePending();
                } catch (Throwable t) {
                    LOG.warn("ftpClient.completePending 执行异常。", t);
                }
            }
        }
    }

    public static void delete(FtpClient ftpClient, String remoteFilePath) throws Exception {
        ftpClient.deleteFile(remoteFilePath);
    }

    /**
     * Deletes depth-first: files are deleted and subdirectories emptied recursively, skipping "."
     * and "..", and the directory itself is removed only after its contents.
     */
    public static void rmdir(FtpClient ftpClient, String dirPath, Charset charset) throws Exception {
        List<FtpFile> dirs = list(ftpClient, dirPath, charset);
        if (dirs == null) {
            return;
        }
        for (FtpFile ftpFile : dirs) {
            String name = ftpFile.getFileName();

            // Adds a slash only when dirPath lacks a trailing one, so "/a/" and "/a" with child
            // "b" both give "/a/b".
            String childPath = dirPath + (dirPath.endsWith(SLASH_STR) ? "" : SLASH) + name;
            if (ftpFile.getType() == FtpFile.EntryType.DIR) {
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                rmdir(ftpClient, childPath, charset);
            } else {
                delete(ftpClient, childPath);
            }
        }
        ftpClient.removeDirectory(dirPath);
    }

    /**
     * Every prefix is built from the root, so "a/b" is treated as "/a/b"; "/a" and then "/a/b" are
     * entered, and any prefix whose changeDirectory throws FtpProtocolException is created.
     */
    public static void mkdir(FtpClient ftpClient, String dirPath) throws Exception {
        if (dirPath.equals(SLASH_STR)) {
            return;
        }
        String[] dirs = dirPath.split(SLASH_STR);
        StringBuilder tempPath = new StringBuilder(SLASH_STR);
        for (String dir : dirs) {
            if (StringUtil.isEmpty(dir)) {
                continue;
            }
            tempPath.append(tempPath.toString().endsWith(SLASH_STR) ? "" : SLASH).append(dir);
            try {
                ftpClient.changeDirectory(tempPath.toString());
            } catch (FtpProtocolException e) {
                ftpClient.makeDirectory(tempPath.toString());
            }
        }
    }

    /**
     * A trailing slash means a directory check only. Otherwise the path splits at the last slash:
     * "/in/x.csv" gives parent "/in" and file "x.csv", while "x.csv" (index -1) and "/x.csv"
     * (index 0) both use parent "/".
     */
    public static boolean exists(FtpClient ftpClient, String dirPath) throws Exception {
        int lastIndex = dirPath.lastIndexOf(SLASH);
        if (lastIndex == dirPath.length() - 1) {
            return existDirectory(ftpClient, dirPath);
        }
        String path = lastIndex <= 0 ? SLASH_STR : dirPath.substring(0, lastIndex);
        String fileName = dirPath.substring(lastIndex + 1);
        // The file listing runs only if the parent directory exists.
        return existDirectory(ftpClient, path) && existFile(ftpClient, path, fileName);
    }

    /**
     * Root is always reported present; otherwise each prefix is entered in turn and the first
     * FtpProtocolException returns false.
     */
    public static boolean existDirectory(FtpClient ftpClient, String dirPath) throws Exception {
        if (dirPath.equals(SLASH_STR)) {
            return true;
        }
        String[] dirs = dirPath.split(SLASH_STR);
        StringBuilder tempPath = new StringBuilder(SLASH_STR);
        for (String dir : dirs) {
            if (StringUtil.isEmpty(dir)) {
                continue;
            }
            tempPath.append(tempPath.toString().endsWith(SLASH_STR) ? "" : SLASH).append(dir);
            try {
                ftpClient.changeDirectory(tempPath.toString());
            } catch (FtpProtocolException e) {
                return false;
            }
        }
        return true;
    }


    /**
     * Only plain file entries with exactly the given name match, so a directory with that name
     * returns false.
     */
    public static boolean existFile(FtpClient ftpClient, String dirPath, String fileName) throws Exception {
        for (Iterator<FtpDirEntry> iterator = ftpClient.listFiles(dirPath); iterator.hasNext(); ) {
            FtpDirEntry item = iterator.next();
            if (FtpDirEntry.Type.FILE.equals(item.getType()) && fileName.equals(item.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike mkdir, existence is decided by listing the parent's names, and a listed entry may
     * match either the full prefix path or the bare segment. For "/a/b", "/" is listed and checked
     * for "/a" or "a", then "/a" is listed and checked for "/a/b" or "b".
     */
    public static void createNotExistDir(FtpClient ftpClient, String dirPath, Charset charset) throws Exception {
        if (dirPath.equals(SLASH_STR)) {
            return;
        }
        String[] dirs = dirPath.split(SLASH_STR);
        StringBuilder tempPath = new StringBuilder(SLASH_STR);
        for (String dir : dirs) {
            if (StringUtil.isEmpty(dir)) {
                continue;
            }
            // Listed before the segment is appended, so this is the parent directory's listing.
            List<String> dirNameList = getNames(ftpClient, tempPath.toString(), charset);
            tempPath.append(tempPath.toString().endsWith(SLASH_STR) ? "" : SLASH).append(dir);
            if (!dirNameList.contains(tempPath.toString()) && !dirNameList.contains(dir)) {
                ftpClient.makeDirectory(tempPath.toString());
            }
        }
    }
}
