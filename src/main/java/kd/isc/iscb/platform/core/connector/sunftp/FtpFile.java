/*
 * Holds one directory entry: its name, size, extension, optional type and content, modification
 * time as text, and entry kind. The constructor derives both the stored name and the extension
 * from the raw name through FtpUtil. toMap exposes the fields under the public key constants, and
 * its one-argument form also adds content under fileContent.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class FtpFile {
    // 文件名
    private String fileName;
    // 文件大小
    private final long fileSize;
    // 文件扩展名
    private final String fileExt;
    // 文本类型
    private final String fileType;
    // 文件内容
    private final Object fileContent;
    // 文件修改时间
    private final String modifyTime;
    // 文件条目类型
    private final EntryType type;
    
    public static final String FILE_NAME = "fileName";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_EXT = "fileExt";
    public static final String MODIFY_TIME = "modifyTime";
    public static final String FILE_CONTENT = "fileContent";
    
    public enum EntryType {
    	FILE, DIR, OTHER
    }

    /**
     * The Date is formatted once as "yyyy-MM-dd HH:mm:ss" and only the text is kept.
     */
    public FtpFile(String fileName, long fileSize, String fileType, Object fileContent, Date lastModified, EntryType type) {
        this.fileName = FtpUtil.getName(fileName);
        this.fileSize = fileSize;
        this.fileExt = FtpUtil.getSuffix(fileName);
        this.fileType = fileType;
        this.fileContent = fileContent;
        this.modifyTime = D.format(lastModified, "yyyy-MM-dd HH:mm:ss");
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Only the name changes; the extension derived in the constructor stays as it was.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileExt() {
        return fileExt;
    }

    public String getFileType() {
        return fileType;
    }

    public Object getFileContent() {
        return fileContent;
    }

    public String getModifyTime() {
        return modifyTime;
    }
    
    public EntryType getType() {
		return type;
	}

	/**
	 * The content argument is what goes into the map, not the fileContent field.
	 */
	public Map<String,Object> toMap(Object fileContent) {
        Map<String, Object> map = toMap();
        map.put(FILE_CONTENT, fileContent);
        return map;
    }
	
	/**
	 * fileType and the fileContent field are left out. The entry kind is stored under the literal
	 * key "type", which has no public constant.
	 */
	public Map<String, Object> toMap(){
		Map<String, Object> map = new HashMap<>(5);
        map.put(FILE_NAME, fileName);
        map.put(FILE_SIZE, fileSize);
        map.put(FILE_EXT, fileExt);
        map.put(MODIFY_TIME, modifyTime);
        map.put("type", type);
        return map;
	}
}
