/*
 * Packs an export bill's main and referenced resources into a zip that the user downloads, then
 * records the export on the bill. export loads the bill and writes the stored content of each main
 * entry, then each reference entry, to its own local .pkgdts temp file. It then serializes the
 * package record itself with exportDynamicObjectToDts into one more file. download zips these
 * files, passes the zip to the temp file cache as a URL that the view opens, and deletes the temp
 * files and the zip afterwards; only once it returns does export stamp size, time and modifier on
 * the bill and save it.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.platform.core.util.ZipUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExportUtil {
	private static Log logger = LogFactory.getLog(ExportUtil.class);

	/**
	 * Serializes the single object into an in-memory buffer and decodes the result as UTF-8. Any
	 * failure becomes an IscBizException whose message names the object's entity type, its primary
	 * key and the cascaded cause.
	 */
	public static String exportDynamicObjectToDts(DynamicObject object) {
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			ExportDynamicObject.export(output, new DynamicObject[] { object },
					true);
			return output.toString("utf-8");

		} catch (Exception e) {
			Object pk = object.getPkValue();
			String entity = object.getDataEntityType().getName();
			String s = ResManager.loadKDString(
					"导出【%1$s】【%2$s】失败，原因：%3$s",
					"packages_ExportUtil_1",
					"isc-iscb-platform-core",
					new Object[0]);
			throw new IscBizException(String.format(s,
					entity,pk, StringUtil.getCascadeMessage(e)), e);
		}
	}

	public static void export(long exportBillId, IFormView view) {
		DynamicObject exportObject = BusinessDataServiceHelper.loadSingle(
				exportBillId, "isc_res_packages_export");

		DynamicObjectCollection mainEntries = exportObject
				.getDynamicObjectCollection("main_resources");
		// Sized for the main entries plus the package file; reference files grow the list beyond
		// that.
		List<String> filesTemp = new ArrayList<>(mainEntries.size() + 1);
		// Sums the character length of each main and reference content string; the package record
		// written later is not added.
		int byteCount = 0;
		// One counter runs across all three groups, so two main entries and one reference entry
		// give main_1, main_2, ref_3, and the package file ref_4. The main or ref prefix is what
		// the import job uses to sort zip entries.
		int fileNum = 0;
		for (DynamicObject entry : mainEntries) {
			String content = entry.getString("main_res_content_tag");
			byteCount += content.length();
			String number = FileUtil.removeIllegalChar(entry
					.getString("main_res_number"));
			String name = FileUtil.removeIllegalChar(entry
					.getString("main_res_name"));
			String entity = entry.getString("main_res_type.name");
			String nameInZip = "main_" + ++fileNum + "_" + entity + '_' + name
					+ '(' + number + ')';
			String tempFilePath = FileUtil.getLocalPath(nameInZip, ".pkgdts");
			writeContentToTempPath(content, tempFilePath);
			filesTemp.add(tempFilePath);
		}

		DynamicObjectCollection refEntries = exportObject
				.getDynamicObjectCollection("ref_resources");
		for (DynamicObject entry : refEntries) {
			String content = entry.getString("ref_res_content_tag");
			byteCount += content.length();
			String number = FileUtil.removeIllegalChar(entry
					.getString("ref_res_number"));
			String name = FileUtil.removeIllegalChar(entry
					.getString("ref_res_name"));
			String entity = entry.getString("ref_res_type.name");
			String nameInZip = "ref_" + ++fileNum + "_" + entity + '_' + name
					+ '(' + number + ')';
			String tempFilePath = FileUtil.getLocalPath(nameInZip, ".pkgdts");
			writeContentToTempPath(content, tempFilePath);
			filesTemp.add(tempFilePath);
		}

		long packagesId = exportObject.getLong("packages_id");
		DynamicObject packages = BusinessDataServiceHelper.loadSingle(
				packagesId, "isc_res_packages");
		String packagesContent = exportDynamicObjectToDts(packages);
		// The package record gets the ref prefix, so an import of this zip treats it as a
		// reference resource.
		String nameInZip = "ref_" + ++fileNum + "_isc_res_packages_"
				+ packages.getString("name") + '('
				+ packages.getString("number") + ')';
		String tempFilePath = FileUtil.getLocalPath(nameInZip, ".pkgdts");
		writeContentToTempPath(packagesContent, tempFilePath);
		filesTemp.add(tempFilePath);

		// The zip is built in downloads/temp under the user's home directory.
		String zipPath = System.getProperty("user.home") + File.separator
				+ "downloads" + File.separator + "temp";
		// The bill is changed and saved only after download returns; if download throws, nothing
		// is saved.
		download(view, filesTemp, zipPath, zipFileName(exportObject));
		exportObject.set("byte_count", byteCount);
		exportObject.set("export_time", D.t(new Date()));
		exportObject.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[] { exportObject });
	}

	/**
	 * Compresses the temp files into a zip named zipName under zipPath and checks the resulting
	 * path with FileUtil.checkFilePath. It then streams the zip through a 512 KB buffer into the
	 * temp file cache, which returns a URL for the view to open. Errors are logged and rethrown as
	 * IscBizException.
	 */
	private static void download(IFormView view, List<String> filesTemp,
			String zipPath, String zipName) {
		BufferedInputStream in = null;
		String path = null;
		try {
			path = ZipUtils.compressFile(filesTemp, zipPath, zipName);
			FileUtil.checkFilePath(path);
			in = new BufferedInputStream(new FileInputStream(path), 512 * 1024);
			// The cache entry is named after the last path segment of the zip, and 1800 is passed
			// as its lifetime.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(path.substring(path.lastIndexOf(File.separator) + 1), in,
							1800);
			view.openUrl(url);
		} catch (Exception e) {
			logger.error("资源包导出，生成压缩zip文件失败，原因：", e);
			String s =ResManager.loadKDString(
					"资源包导出，生成压缩zip文件失败，原因：",
					"packages_ExportUtil_3",
					"isc-iscb-platform-core",
					new Object[0]);
			throw new IscBizException(s, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("资源包导出，关闭文件输入流失败，原因：", e);
				}
			}

			// Runs on success and on failure, after the stream is closed, so both the temp files
			// and the zip are removed once the cache holds its copy.
			filesTemp.forEach(FileUtil::delete);
			FileUtil.delete(path);
		}

	}

	/**
	 * Joins the bill number, the package name and the current time in yyyyMMdd-HHmmss form with
	 * hyphens. The SimpleDateFormat is local to each call, so it is never shared between threads.
	 */
	private static String zipFileName(DynamicObject exportObject) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");// 设置日期格式
		String date = df.format(new Date());

		return exportObject.getString("number") + '-'
				+ exportObject.getString("packages.name") + '-' + date;

	}

	/**
	 * Writes the string as UTF-8 bytes to the path, replacing any existing file, and closes the
	 * stream through try-with-resources. A failure becomes an IscBizException that carries the
	 * cascaded cause message.
	 */
	private static void writeContentToTempPath(String content, String tempPath) {
		try (OutputStream output = new BufferedOutputStream(
				new FileOutputStream(tempPath), 512 * 1024)) {
			output.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			String s = ResManager.loadKDString(
					"导出时写入临时文件失败，原因：%s",
					"packages_ExportUtil_2",
					"isc-iscb-platform-core",
					new Object[0]);
			s=String.format(s,StringUtil.getCascadeMessage(e));
			throw new IscBizException(s, e);
		}
	}
}
