/*
 * Packs files or a whole folder into a new .zip archive on disk. createZipFile makes the archive
 * file and refuses to reuse an existing one, so both compress methods fail before writing when the
 * target already exists. compressFile stores a list of files flat under their base names, while
 * compressFolder walks a directory through the recursive writeZip, keeping the folder structure
 * under the folder's own name, and then deletes the source folder. If writing fails, either method
 * deletes the partial archive and rethrows.
 */
package kd.isc.iscb.platform.core.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ZipUtils {
    /**
     * 把指定路径的文件压缩到 压缩文件中
     * @param filePaths 需要压缩文件的路径
     * @param zipPath 压缩文件存放目录
     * @param zipName 要生成的壓缩文件名称
     * @return 压缩文件的绝对路径
     * @throws IOException
     */
    public static String compressFile(List<String> filePaths,String zipPath,String zipName)throws IOException{
        // The archive is created up front, so an existing file of that name raises IscBizException
        // before any input is read.
        File zipFile = createZipFile(zipPath, zipName);
        try(FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fos);){
            for(String file : filePaths){
                try(FileInputStream fileInputStream = new FileInputStream(file)){
                    // 读取文件路径的名字作为zipEntry的名字
                    ZipEntry zipEntry = new ZipEntry(file.substring(file.lastIndexOf(File.separator)+1));
                    zipOutputStream.putNextEntry(zipEntry);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fileInputStream.read(buffer))>0){
                        zipOutputStream.write(buffer,0,len);
                    }
                }
            }
        }catch (IOException e){
            // The try-with-resources has already closed the streams when this runs, so the partial
            // archive is closed before it is deleted.
            FileUtil.delete(zipFile.getAbsolutePath());
            throw e;
        }
        return zipFile.getAbsolutePath();
    }

    /**
     * The ".zip" suffix is appended only when missing, so "report" in "/tmp" gives
     * "/tmp/report.zip", as does "report.zip".
     */
    public static File createZipFile(String path,String zipName)throws IOException{
        String name = zipName;
        if(!zipName.endsWith(".zip")){
            name = zipName+".zip";
        }
        File zipFile = new File(path+ File.separator + name);
        boolean created = zipFile.createNewFile();
        if(!created){
            throw new IscBizException(String.format(ResManager.loadKDString("zip文件%s已存在。","ZipUtils_2",
                    "isc-iscb-platform-core"),zipFile.getAbsolutePath()));
        }
        return zipFile;
    }

    /**
     * 压缩文件夹
     * @param dir 指定文件夹
     */
    public static File compressFolder(File dir) throws Exception{
        String parent = dir.getParent();
        String name = dir.getName();
        // The archive is placed beside the folder with the folder's name, so "/data/exp" becomes
        // "/data/exp.zip".
        File zipFile = createZipFile(parent, name);
        try {
            try (
                    ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))
            ) {
                writeZip(dir, name, zipOutputStream);
            }
        }catch (Exception e){
            // Removes the partly written archive, as compressFile does.
            FileUtil.delete(zipFile);
            throw D.e(e);
        }
        // The source folder is deleted only once the archive is complete.
        FileUtil.deleteAll(dir);
        return zipFile;
    }

    /**
     * Entry paths are joined with File.separator and start with the top folder's name; a folder
     * that is empty, or whose listing returns null, is kept as a single entry ending in the
     * separator.
     */
    private static void writeZip(File file, String name, ZipOutputStream output)throws Exception{
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                //空文件夹
                output.putNextEntry(new ZipEntry(name + File.separator));
                return;
            }
            for (File f : files) {
                writeZip(f, name + File.separator + f.getName(), output);
            }
        } else {
            try (
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))
            ) {
                ZipEntry entry = new ZipEntry(name);
                output.putNextEntry(entry);
                byte[] bytes = new byte[1024];
                int len;
                // Each file is streamed in 1024-byte chunks, and the output is flushed after every
                // chunk.
                while ((len = bis.read(bytes, 0, bytes.length)) != -1) {
                    output.write(bytes, 0, len);
                    output.flush();
                }
            }
        }
    }
}
