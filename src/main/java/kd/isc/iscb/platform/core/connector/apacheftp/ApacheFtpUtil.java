/*
 * Static helpers that run commands on an already connected FTPClient, which the caller owns and
 * must close. After commands, checkReplyCode turns non-positive reply codes into IscFtpException
 * with the path in the message. mkdir and existDirectory walk a path one segment at a time from
 * the root by changing the working directory, so they leave the client's working directory
 * changed. list converts commons-net entries into FtpFile, and rmdir recurses over list to empty a
 * directory before removing it.
 */
package kd.isc.iscb.platform.core.connector.apacheftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ApacheFtpUtil {

    /**
     * The existence check runs first and changes the working directory as a side effect; the
     * listing's reply is checked afterwards.
     */
    public static List<FtpFile> list(FTPClient client, String path) throws IOException {
        if (!existDirectory(client, path)) {
            throw new IscFtpException(path + " not found Directory.");
        }
        List<FtpFile> files = new ArrayList<>(16);
        FTPFile[] ftpFiles = client.listFiles(path);
        checkReplyCode(client, path);

        for (FTPFile file : ftpFiles) {
            Date date = new Date(file.getTimestamp().getTimeInMillis());
            FtpFile ftp = new FtpFile(file.getName(), file.getSize(), null, null, date, getType(file));
            files.add(ftp);
        }
        return files;
    }

    /**
     * The file test comes before the directory test; links and unknown entries fall into OTHER.
     */
    public static FtpFile.EntryType getType(FTPFile file) {
        if (file.isFile()) {
            return FtpFile.EntryType.FILE;
        } else if (file.isDirectory()) {
            return FtpFile.EntryType.DIR;
        } else {
            return FtpFile.EntryType.OTHER;
        }
    }

    /**
     * The stream is closed before completePendingCommand, which finishes the transfer and reads
     * the server's final reply. That reply is then checked.
     */
    public static Object readFileContent(FTPClient client, PathInfo pathInfo, String fileName, long restartOffset)
            throws IOException {
        client.setRestartOffset(restartOffset);
        Object content;
        try (InputStream inputStream = client.retrieveFileStream(pathInfo.getDirPath() + fileName)) {
            content = pathInfo.getFileType() == FileType.BIN ? FtpUtil.readBytes(inputStream)
                    : FtpUtil.readString(pathInfo.getCharset(), inputStream);
        }
        client.completePendingCommand();
        checkReplyCode(client, pathInfo.getDirPath() + fileName);
        return content;
    }

    /**
     * The offset becomes the restart point of the transfer, and limit bounds what the reader
     * returns.
     */
    public static byte[] readFileContent(FTPClient client, String dirPath, String fileName, long offset, int limit)
            throws IOException {
        client.setRestartOffset(offset);
        try (InputStream inputStream = client.retrieveFileStream(dirPath + fileName)) {
            return FileUtil.readBytes(inputStream, limit);
        }
    }

    /**
     * The boolean from deleteFile is ignored; the reply code alone decides success.
     */
    public static void deleteFile(FTPClient client, String path) throws IOException {
        client.deleteFile(path);
        checkReplyCode(client, path);
    }

    /**
     * Walks depth-first and empties the directory before removing it. For dirPath "/a" or "/a/"
     * and a child "b", the child path is "/a/b". The "." and ".." entries are skipped so the walk
     * never revisits the same directory. Entries that are not directories, including OTHER, are
     * deleted as files.
     */
    public static void rmdir(FTPClient client, String dirPath) throws IOException {
        List<FtpFile> dirs = ApacheFtpUtil.list(client, dirPath);
        if (dirs != null && dirs.size() > 0) {
            for (FtpFile apacheFtpFile : dirs) {
                String name = apacheFtpFile.getFileName();
                String childPath = dirPath + (dirPath.endsWith("/") ? "" : '/') + name;
                if (apacheFtpFile.getType() == FtpFile.EntryType.DIR) {
                    if (!".".equals(name) && !"..".equals(name)) {
                        rmdir(client, childPath);
                    }
                } else {
                    deleteFile(client, childPath);
                }
            }
        }

        client.removeDirectory(dirPath);
        checkReplyCode(client, dirPath);
    }

    /**
     * For "/a/b", it tries to change into "/a" and creates it if that fails, then does the same
     * for "/a/b". A relative "a/b" is built from the root the same way, and empty segments from
     * "//" are skipped. For "/", no command is sent, so the final check only sees the previous
     * reply.
     */
    public static void mkdir(FTPClient client, String dirPath) throws IOException {
        if (!dirPath.equals("/")) {
            String[] dirs = dirPath.split("/");
            StringBuilder childPath = new StringBuilder("/");
            for (String dir : dirs) {
                if (!StringUtil.isEmpty(dir)) {
                    childPath.append((childPath.toString().endsWith("/")) ? "" : '/').append(dir);
                    if (!client.changeWorkingDirectory(childPath.toString())) {
                        if (!client.makeDirectory(childPath.toString())) {
                            // Throws as soon as one level cannot be entered or created.
                            checkReplyCode(client, dirPath);
                        }
                    }
                }
            }
        }
        checkReplyCode(client, dirPath);
    }

    /**
     * Returns true for "/" without contacting the server. On a false result, the working directory
     * stays at the deepest level that could be entered.
     */
    public static boolean existDirectory(FTPClient client, String dirPath) throws IOException {
        if (!dirPath.equals("/")) {
            String[] dirs = dirPath.split("/");
            StringBuilder childPath = new StringBuilder("/");
            for (String dir : dirs) {
                if (!StringUtil.isEmpty(dir)) {
                    childPath.append((childPath.toString().endsWith("/")) ? "" : '/').append(dir);
                    if (!client.changeWorkingDirectory(childPath.toString())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only regular files with an exact name match count, so a directory of that name gives false.
     */
    public static boolean existFile(FTPClient client, String dirPath, String fileName) throws IOException {
        FTPFile[] ftpFiles = client.listFiles(dirPath);
        for (FTPFile file : ftpFiles) {
            if (file.isFile() && file.getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(FTPClient client, String dirPath) throws IOException {
        // A trailing slash means a directory check; otherwise "/a/b.txt" splits into "/a" and
        // "b.txt", and "/b.txt" or "b.txt" into "/" and "b.txt".
        int lastIndex = dirPath.lastIndexOf(FtpUtil.SLASH);
        if (lastIndex == dirPath.length() - 1) {
            return existDirectory(client, dirPath);
        }
        String path = lastIndex <= 0 ? "/" : dirPath.substring(0, lastIndex);
        String fileName = dirPath.substring(lastIndex + 1);

        // The directory is checked first, so the listing never runs against a missing parent.
        return existDirectory(client, path) && existFile(client, path, fileName);
    }

    /**
     * The message joins the path and the server's reply text.
     */
    private static void checkReplyCode(FTPClient client, String dirPath) {
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IscFtpException(dirPath + " " + client.getReplyString());
        }
    }
}
