/*
 * Handles files under the user's downloads/temp directory and the names that go into it. It strips
 * characters from file names, builds local paths with the .dts suffix, creates directories and
 * files on demand, and deletes files, leaving directories to deleteAll. getLocalPath, delete and
 * checkDirectory's creation path first pass the path to checkFilePath, which delegates to the util
 * library's check. addDownloadPermission records in a distributed cache which form and app a
 * temp-file URL belongs to.
 */
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated()
public class FileUtil {
	/**
	 * Matches whitespace and \ / : * ? " < > | @ # $ % ^ ! & ` ', so removeIllegalChar turns "a
	 * b/c#d" into "abcd" while parentheses and underscores stay.
	 */
	private static final Pattern ILLEGAL_CHAR_PATTERN = Pattern.compile("[\\s\\\\/:*?\"<>|@#$%^!&`']");
	public static final String USER_HOME = System.getProperty("user.home");
	public static final String SUFFIX = ".dts";
	private static Log logger = LogFactory.getLog(FileUtil.class);
	private static String[] speChar = {"+","/","?","%","#","&","="};

	public static String removeIllegalChar(String fileName) {
		Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(fileName);
		return matcher.replaceAll("");
	}

	/**
	 * Removes every listed character, so "a+b=c" becomes "abc".
	 */
	public static String replaceSpeChar (String str) {
		for (String s: speChar) {
			if (str.contains(s)) {
				str = str.replace(s,"");
			}
		}
		return str;
	}

	public static String getLocalPath(String fileName) {
		return getLocalPath(fileName, SUFFIX);
	}

	/**
	 * Parent directories and an empty file are created only when the parent directory is missing;
	 * otherwise the path is returned without touching disk. A creation error becomes
	 * IscBizException.
	 */
	public static String getLocalPath(String fileName, String suffix) {

		String filePath = USER_HOME + File.separator + "downloads" + File.separator + "temp" + File.separator + fileName + suffix;
		checkFilePath(filePath);
		
		File file = new File(filePath);
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
			try {
				boolean isExisted = file.createNewFile();
				if (!isExisted) {
					logger.warn("[" + filePath + "]文件路径下已存在文件[" + fileName + "]");
				}
			} catch (IOException e) {
				throw new IscBizException(String.format(ResManager.loadKDString("在%s下创建文件或目录异常。", "FileUtil_13", "isc-iscb-platform-core"), filePath), e);
			}
		}
		
		return filePath;
	}

	/**
	 * Null returns false without logging. listFiles is null for anything that is not a directory
	 * or cannot be read as one, so only such paths are deleted. A directory stays in place and
	 * counts as a failure, and every false result is logged.
	 */
	public static boolean delete(String filePath) {
		if(filePath == null){
			return false;
		}	
		
		checkFilePath(filePath);		

		File file = new File(filePath);
		boolean result = false;
		if(file.listFiles() == null){
			result = file.delete();
		}
		if(!result){
			logger.warn("删除文件" + filePath + "失败!");
		}
		return result;
	}

	public static void delete(List<String> paths){
		if(CollectionUtils.isEmpty(paths)){
			return;
		}		
		
		for(String path:paths){
			delete(path);
		}		
	}

	public static void delete(File file){
		if(file != null){
			delete(file.getAbsolutePath());
		}
	}

	/**
	 * Deletes depth-first, with children before their directory; a plain file goes straight to the
	 * delete below. Failures are logged, not thrown.
	 */
	public static void deleteAll(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				if (!file.delete()){
					logger.warn("删除文件夹：" + file.getAbsolutePath() + "失败.");
				}
			} else {
				for (File f : files) {
					deleteAll(f);
				}
			}
		}
		boolean delete = file.delete();
		if (!delete){
			logger.warn("删除文件" + file.getAbsolutePath() + "失败.");
		}
	}

	/**
	 * Turns both slash kinds into the platform separator and trims; with createDir false, the
	 * result is returned without disk access.
	 */
	public static String checkDirectory(boolean createDir, String dir) {
		dir = dir.replace('/', File.separatorChar);
		dir = dir.replace('\\', File.separatorChar);
		dir = dir.trim();
		if (!createDir) {
			return dir;
		}

		checkFilePath(dir);

		File file = new File(dir);
		if (file.exists()) {
			return dir;
		}

		// 逐级创建不存在的上级目录
		for (int i = dir.indexOf(File.separatorChar, 1); i > 0; i = dir.indexOf(File.separatorChar, i + 1)) {
			// Searching from index 1 skips a leading separator, so for /a/b/c the loop makes /a
			// and /a/b, and the step below makes /a/b/c. Any mkdir failure throws
			// RuntimeException.
			file = new File(dir.substring(0, i));
			if (!file.exists()) {
				if (!file.mkdir()) {
					throw new RuntimeException("Create file directory " + file + " failed!");
				}
			}
		}

		file = new File(dir);
		if (!file.exists()) {
			if (!file.mkdir()) {
				throw new RuntimeException("Create file directory " + file + " failed!");
			}
		}
		
		return dir;
	}

	/**
	 * Joins path, separator, name and suffix, creates missing parents and the file if absent, and
	 * returns the File either way.
	 */
	public static File createNewFile(String path, String name, String suffix) {
		String filePath = path + File.separator + name + suffix;
		File file = new File(filePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			try {
				if (!file.createNewFile()) {
					logger.warn("文件：" + filePath + "已存在。");
				}
			} catch(Exception e){
				throw D.e(e);
			}
		}
		return file;
	}

	/**
	 * Reads the id query parameter of the temp-file URL. A JSON map of form id, app id and a fixed
	 * permission item is then stored under TempFileCheckId: plus that id, in the cache region
	 * named by the form id, with 600 as the expiry argument.
	 */
	public static void addDownloadPermission(String formId, String urls, String appId) {
		String tempFileId = UrlUtil.getParam(urls, "id");
		Map<String, Object> refEntityMap = new HashMap<>(3);
		refEntityMap.put("entityNum", formId);
		refEntityMap.put("appId", appId);
		refEntityMap.put("permissionItemId", "47150e89000000ac");
		DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(formId);
		redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap),
				600);
	}

	public static void checkFilePath(String filePath) {
		kd.isc.iscb.util.misc.FileUtil.checkFilePath(filePath);
	}
}
