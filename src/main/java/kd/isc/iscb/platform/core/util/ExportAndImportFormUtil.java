/*
 * Turns platform data objects into downloadable files. export serializes the objects in memory,
 * saves them to the temporary file cache, records a download permission for the returned URL and
 * opens it in the view. asyncExportZip writes one local file per object, reports progress through
 * a page cache, zips the files, publishes the zip URL and deletes the local copies. Its helpers
 * share the class lock with refreshProgress. generateFileName picks a name pattern per entity, and
 * download and exportPng publish an existing file or an image the same way.
 */
package kd.isc.iscb.platform.core.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.http.client.utils.DateUtils;

/**
 * 导出/导入表单工具类。
 */
public class ExportAndImportFormUtil {

	private static Log logger = LogFactory.getLog(ExportAndImportFormUtil.class);

	public static void export(IFormView view, DynamicObject[] dObjects) {
		export(view, dObjects, true);
	}

	/**
	 * An empty array only shows a tip for 1500 and returns. Otherwise the export is buffered in
	 * memory and cached under a name ending in SUFFIX. Any failure, including in the cache or
	 * permission step, is rethrown as IscBizException carrying the cause's message, so the success
	 * notice appears only when every step passed.
	 */
	public static void export(IFormView view, DynamicObject[] dObjects, boolean exportDependencies) {
		if (CollectionUtils.isEmpty(dObjects)) {
			view.showTipNotification(ResManager.loadKDString("没有找到要导出的数据。", "ExportAndImportFormUtil_0", "isc-iscb-platform-core"), 1500);
			return;
		}
		String fileName = generateFileName(dObjects) + FileUtil.SUFFIX;
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			ExportDynamicObject.export(output, dObjects, exportDependencies);
			byte[] bytes = output.toByteArray();
			try (InputStream input = new ByteArrayInputStream(bytes)) {
				String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input,
						1800);
				// For list views the permission is recorded under the bill form id, and for other
				// views under the entity id, together with the view's service app id.
				if (view instanceof ListView) {
					FileUtil.addDownloadPermission(((ListView) view).getBillFormId(), urls,
							view.getFormShowParameter().getServiceAppId());
				} else {
					FileUtil.addDownloadPermission(view.getEntityId(), urls,
							view.getFormShowParameter().getServiceAppId());
				}
				view.openUrl(urls);
			}
		} catch (Exception e) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("导出失败，原因：%s", "ExportAndImportFormUtil_18", "isc-iscb-platform-core"), e.getMessage()), e);
		}
		view.showSuccessNotification(ResManager.loadKDString("导出成功。", "ExportAndImportFormUtil_2", "isc-iscb-platform-core"));
	}

	@Deprecated
	public static void exportZip(IFormView view, DynamicObject[] dObjects) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("请调用异步导出接口asyncExportZip。", "ExportAndImportFormUtil_3", "isc-iscb-platform-core"));
	}

	/**
	 * As a static synchronized method, it holds the class lock until zipping ends, so concurrent
	 * exports run one after another and refreshProgress calls from other threads wait. Each object
	 * goes to its own numbered local file, and a null pageId turns off progress reporting. With an
	 * empty array the loop is skipped, and reading objects[0] then fails inside the try below, so
	 * the error still reaches the page cache.
	 */
	public static synchronized void asyncExportZip(String pageId, DynamicObject[] objects) {
		String zipPath = FileUtil.USER_HOME + File.separator + "downloads" + File.separator + "temp";
		int total = objects.length;
		List<String> files = new ArrayList<String>(total);
		PageCache pageCache = pageId == null ? null : new PageCache(pageId);
		for (int i = 0; i < total; i++) {
			DynamicObject dObj = objects[i];
			String tempFilePath = generateLocalPath(new DynamicObject[] { dObj }, i + 1);
			files.add(tempFilePath);
			try (OutputStream out = new FileOutputStream(tempFilePath)) {
				ExportDynamicObject.export(out, dObj);
				// hasNextAction holds the last file's progress at 99.99, so only the zip step
				// reports 100.
				refreshProgress(pageCache, total, i, null, true);
			} catch (Exception e) {
				// The path of the failing file was added to the list before writing, so it is
				// deleted along with the earlier ones.
				FileUtil.delete(files);
				// The error makes refreshProgress go straight to notifyError, so the index has no
				// effect here.
				refreshProgress(pageCache, total, total - 1, e, true);
				logger.warn("导出" + dObj.getDataEntityType().getName() + "到" + tempFilePath + "出错!", e);
				return;
			}
		}
		try {
			// The zip is named and permissioned after the first object's type only.
			compressFiles(objects[0].getDynamicObjectType(), files, zipPath, pageCache);
		} catch (Exception e) {
			logger.warn(e);
			notifyError(pageCache, e);
		}
	}

	/**
	 * On success the page cache gets the URL and progress 100. Errors are logged and written to
	 * the page cache instead of being thrown. The finally block deletes every per-object file and
	 * the zip whether or not the upload worked; path stays null if compression failed, and
	 * FileUtil.delete then returns false.
	 */
	private static synchronized void compressFiles(DynamicObjectType type, List<String> files, String zipPath, PageCache pageCache) throws IOException {
		InputStream in = null;
		String path = null;
		try {
			path = ZipUtils.compressFile(files, zipPath, generateZipFileName(type));
			in = new FileInputStream(path);
			// The cache entry uses the zip's file name, the text after the last separator, and the
			// permission is recorded under the entity name with app iscb.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path.substring(path.lastIndexOf(File.separator) + 1), in,
					1800);
			FileUtil.addDownloadPermission(type.getName(), url, "iscb");
			if (pageCache != null) {
				pageCache.put("url", url);
				pageCache.put("progress", "100");
			}
		} catch (Exception e) {
			logger.warn(e);
			notifyError(pageCache, e);
			return;
		} finally {
			close(in);
			files.forEach(FileUtil::delete);
			FileUtil.delete(path);
		}
	}

	private static void close(InputStream in) throws IOException {
		if (in != null) in.close();
	}

	/**
	 * Removes any earlier url, stores the error text under errorstack and sets progress to 100, so
	 * a failed run still reaches the end state.
	 */
	private static synchronized void notifyError(PageCache pageCache, Throwable e) {
		if (pageCache != null) {
			pageCache.remove("url");
			pageCache.put("errorstack", StringUtil.toString(e));
			pageCache.put("text", ResManager.loadKDString("出现异常。", "ExportAndImportFormUtil_4", "isc-iscb-platform-core"));
			pageCache.put("progress", "100");
		}
	}

	public static synchronized void refreshProgress(PageCache pageCache, int total, int i, Throwable e) {
		refreshProgress(pageCache, total, i, e, false);
	}

	/**
	 * Progress is (i + 1) / total as a percentage capped at 100, with exactly two decimals in the
	 * default locale. For total 4 and i 1 it is 50.00; at i 3 the value is 100, sent as 99.99 when
	 * hasNextAction is true. A null cache ignores the call.
	 */
	public static synchronized void refreshProgress(PageCache pageCache, int total, int i, Throwable e, boolean hasNextAction) {
		if (pageCache == null) return;
		if (e != null) {
			notifyError(pageCache, e);
			return;
		}
		float value = Math.min(100, (i + 1) * 100f / total);
		String progress = getNumberFormatter().format(value >= 100 && hasNextAction ? 99.99d : value);
		pageCache.put("progress", progress);
	}

	private static NumberFormat getNumberFormatter() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		return numberFormat;
	}

	/**
	 * The current local time as yyyyMMdd-HHmmss follows the display name directly, with no
	 * separator.
	 */
	private static String generateZipFileName(DynamicObjectType entityType) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = df.format(new Date());
		return entityType.getDisplayName().getLocaleValue() + date;
	}

	@Deprecated
	public static void openImportForm(IFormPlugin form, IFormView view, String entityName) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("isc_schema_upload");
		showParameter.setCustomParam("entityName", entityName);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
		view.showForm(showParameter);
	}

	/**
	 * Throws IllegalArgumentException for an empty selection. Several objects share one name:
	 * display D and entity x give D(x)_ followed by the session hash. A single object uses a
	 * per-entity pattern. Whitespace and FileUtil's illegal characters are then stripped, but
	 * parentheses stay.
	 */
	public static String generateFileName(DynamicObject[] dObjects) {
		if (CollectionUtils.isEmpty(dObjects)) throw new IllegalArgumentException(ResManager.loadKDString("未选择对象，无法导出。", "ExportAndImportFormUtil_5", "isc-iscb-platform-core"));
		String fileName = null;
		String displayName = dObjects[0].getDynamicObjectType().getDisplayName().getLocaleValue();
		String entityName = dObjects[0].getDynamicObjectType().getName().trim();
		String sessionId = Hash.mur16(RequestContext.get().getGlobalSessionId());// 用sessionId以便区分同一种类型的多个文件
		if (dObjects.length > 1) {
			fileName = displayName + '(' + entityName + ")_" + sessionId;
		} else {
			fileName = generateSingleObjectFileName(dObjects[0], displayName, entityName, sessionId);
		}
		return FileUtil.removeIllegalChar(fileName);
	}

	/**
	 * For iscx_resource, the type name is first appended to displayName, and the name then falls
	 * through to the generic branch.
	 */
	private static String generateSingleObjectFileName(DynamicObject dObject, String displayName, String entityName, String sessionId) {

		String fileName;
		if ("iscx_resource".equals(entityName)) {
			displayName = iscxResourceNameProcess(dObject, displayName);
		}
		if ("isc_apic_permission".equals(entityName)) {
			String type = dObject.getString("type");
			String apiNum = dObject.getString("api.number");
			String callerNum = dObject.getString("caller.number");
			fileName = displayName + '_' + type + '_' + apiNum + '_' + callerNum + '_' + sessionId;
		} else if ("isc_solution_keywords".equals(entityName) || "isc_solution_source".equals(entityName)) {
			String name = dObject.getString("name");
			fileName = displayName + '_' + name + '_' + sessionId;
		} else if ("isc_help_item".equals(entityName)) {
			String name = dObject.getString("name");
			// Hashing the current time gives repeated help item exports from the same session
			// different names.
			fileName = StringUtil.trim(name, 20) + Hash.mur16(System.currentTimeMillis()) + '_' + sessionId;
		} else {
			String id = dObject.getString("id");
			String number = dObject.getString("number");
			String name = dObject.getString("name");
			// 名称或编码为空时用id命名
			if (StringUtil.isEmpty(name) || StringUtil.isEmpty(number)) {
				fileName = displayName + '_' + id + '_' + sessionId;
			} else if (isNeedDistinct(entityName)) {
				fileName = displayName + '_' + name + '(' + number + ")_" + id + '_' + sessionId;
			} else {
				fileName = displayName + '_' + name + '(' + number + ")_" + sessionId;
			}
		}
		// 将半角括号替换为全角括号
		fileName = fileName.replace('(', '（');
		fileName = fileName.replace(')', '）');
		return fileName;
	}

	/**
	 * Display D and type T give D（T）.
	 */
	private static String iscxResourceNameProcess(DynamicObject dObject, String displayName) {
		String typeName = dObject.getString("type.name");
		displayName += "（" + typeName + "）";
		return displayName;
	}

	/**
	 * Only these two schema entities put the id into single-object names, so two objects with
	 * equal name and number still get different files.
	 */
	public static boolean isNeedDistinct(String entityName) {
		return "isc_metadata_schema".equals(entityName) || "isc_dataset_schema".equals(entityName);
	}

	public static String generateLocalPath(DynamicObject[] dObjects) {
		return generateLocalPath(dObjects, -1);
	}

	/**
	 * A positive index appends 95 + index to the name, so index 1 adds 96 and index 2 adds 97.
	 * This keeps files for objects that produce equal names apart, and zero or a negative index
	 * adds nothing.
	 */
	public static String generateLocalPath(DynamicObject[] dObjects, int index) {
		String fileName = generateFileName(dObjects);
		if (index > 0) fileName += (95 + index);
		return FileUtil.getLocalPath(fileName);
	}

	public static void download(IFormView view, String filePath) {
		String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
		download(view, filePath, fileName);
	}

	/**
	 * The local file is deleted in the finally block even if the upload fails, so this call
	 * consumes it. Only IOException is wrapped, and close failures are just logged.
	 */
	public static void download(IFormView view, String filePath, String fileName) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 1800);
			String formId;
			if (view instanceof ListView) {
				formId = ((ListView) view).getBillFormId();
			} else {
				formId = view.getEntityId();
			}
			FileUtil.addDownloadPermission(formId, urls, "iscb");
			view.openUrl(urls);
		} catch (IOException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("从%s地址下载文件失败。", "ExportAndImportFormUtil_19", "isc-iscb-platform-core"), filePath), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
			boolean deleted = FileUtil.delete(filePath);
			if (deleted) {
				logger.info("成功删除缓存文件" + filePath + ",当前时间：" + LocalDate.now());
			} else {
				logger.warn("未能删除缓存文件" + filePath + ",当前时间：" + LocalDate.now());
			}
		}
	}

	/**
	 * Encodes the image as PNG in memory and opens its cached URL. The notice for 1000 follows
	 * only if no exception was thrown.
	 */
	public static void exportPng(BufferedImage img, IFormView view, String fileName) {
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			ImageIO.write(img, "png", output);
			byte[] bytes = output.toByteArray();
			try (InputStream input = new ByteArrayInputStream(bytes)) {
				String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input,
						1800);
				view.openUrl(urls);
			}
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("导出失败。", "ExportAndImportFormUtil_8", "isc-iscb-platform-core"), e);
		}
		view.showSuccessNotification(ResManager.loadKDString("导出图片成功。", "ExportAndImportFormUtil_9", "isc-iscb-platform-core"), 1000);
	}

	/**
	 * Produces the entity display name, a hyphen, the object's name, a hyphen and today's date as
	 * yyyy-MM-dd.
	 */
	public static String getDownloadFileName(DynamicObject api) {
		String type = api.getDataEntityType().getName();
		StringBuilder fileName = new StringBuilder();
		if (type == null) {
			throw new IscBizException(ResManager.loadKDString("元数据名称为空，不支持文件下载", "ExportAndImportFormUtil_10", "isc-iscb-platform-core"));
		}
		fileName.append(getDescription(type)).append(api.getString("name")).append('-');
		fileName.append(DateUtils.formatDate(new Date(), "yyyy-MM-dd"));
		return fileName.toString();
	}

	public static String getDescription(String name) {
		return (EntityMetadataCache.getDataEntityType(name)).getDisplayName().getLocaleValue() + "-";
	}
}
