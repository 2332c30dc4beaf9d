/*
 * Stores raw byte content on the file server and records it as an attachment of a business
 * document, either as an attachment-panel record or as a reference in an attachment field.
 * uploadAndBindFile drives the flow: the upload yields a URL, a fresh long id names the attachment
 * record, and bindFile picks panel or field by checking whether the target field is one of the
 * entity's attachment panel keys. A Params object carries filename, entity, field, pk, uid and
 * content through each step. checkParams and checkExists are separate validations that are not
 * called from within this class.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {

	/**
	 * Returns a map with the server URL of the uploaded bytes, the newly generated attachment id
	 * and the uid taken from Params. The upload runs first because its URL is written into the
	 * attachment record during binding.
	 */
	public static Map<String, Object> uploadAndBindFile(String funcName, Object[] args) {
		Params params = new Params(args);

		// 将文件内容数据持久化到服务器
		String url = uploadFileToServer(funcName, params);

		// The id is generated here rather than by the save, so the same value is written to the
		// attachment record and returned to the caller.
		long id = IDService.get().genLongId();
		bindFile(params, url, id);

		Map<String, Object> result = new HashMap<>(2);
		result.put("url", url);
		result.put("id", id);
		result.put("uid", params.getUid());
		return result;
	}

	/**
	 * A field listed among the entity's attachment panel keys gets a standalone panel record. Any
	 * other field name is treated as an attachment field on the bill itself.
	 */
	public static void bindFile(Params params, String url, long id) {
		List<String> keys = AttachmentUtil.getAttachmentPanelKeys(params.getEntityName());
		if (keys.contains(params.getField())) {
			bindPanel(params, url, id);
		} else {
			bindField(params, url, id);
		}
	}

	/**
	 * Any exception from building or saving the panel record is rethrown with the filename and
	 * panel key, so the caller can see which binding failed.
	 */
	public static void bindPanel(Params params, String url, long id) {
		try {
			attachToPanel(params, url, id);
		} catch (Exception e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("文件(%1$s)绑定附件面板(%2$s)失败", "FileUtil_9",
							"isc-iscb-platform-core"), params.getFilename(), params.getField()), e);
		}
	}

	public static void bindField(Params params, String url, long id) {
		try {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(params.getPk(), params.getEntityName());
			
			// The bd_attachment record must be saved before setAttachmentRef runs, because that
			// method loads it back by id to put it into the field's reference row.
			attachToField(params, url, id);

			setAttachmentRef(bill, id, params.getField());
			ConnectorUtil.save(bill);
		} catch (Exception e) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("文件(%1$s)绑定附件字段(%2$s)失败", "FileUtil_10", "isc-iscb-platform-core"),
					params.getFilename(), params.getField()), e);
		}
	}

	/**
	 * The byte content is wrapped in a stream that try-with-resources closes. An IOException
	 * becomes an IscBizException naming the calling function.
	 */
	public static String uploadFileToServer(String funcName, Params params) {
		try (InputStream in = new ByteArrayInputStream(params.getContent())) {
			return DataFileUtils.uploadFileToServer(in, params.getFilename());
		} catch (IOException e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("函数%s将字节数据持久化到文件服务器失败。", "FileUtil_11", "isc-iscb-platform-core"), funcName), e);
		}
	}
	
	/**
	 * Works like the Params variant, but passes appId, formId and pk through to the file server
	 * upload.
	 */
	public static String uploadFileToServer(String funcName, byte[] content, String fileName, String appId, String formId, Object pk) {
		try (InputStream in = new ByteArrayInputStream(content)) {
			return DataFileUtils.uploadFileToServer(in, fileName, appId, formId, pk);
		} catch (IOException e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("函数%s将字节数据持久化到文件服务器失败。", "FileUtil_11", "isc-iscb-platform-core"), funcName), e);
		}
	}

	/**
	 * Appends one row to the multi-valued attachment field named by property and keeps any
	 * existing rows. The row type's fbasedataid property supplies the referenced entity type, so
	 * the attachment with attachId must already be saved for loadSingle to find it.
	 */
	public static void setAttachmentRef(DynamicObject bill, long attachId, String property) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(property);
		BasedataProp bdProp = (BasedataProp) rows.getDynamicObjectType().getProperties().get("fbasedataid");
		BasedataEntityType refType = (BasedataEntityType) bdProp.getComplexType();
		DynamicObject attach = BusinessDataServiceHelper.loadSingle(attachId, refType);
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		bdProp.setValue(row, attach);
		rows.add(row);
	}

	public static void attachToPanel(Params params, String url, long id) {
		attachToPanel(params.getFilename(), params.getEntityName(), params.getField(), params.getPk(), params.getUid(),
				url, id, params.getContent().length);
	}

	/**
	 * Fills a panel record through DataFileUtils.assignAttachmentValue and links it to the bill
	 * through fbilltype, fattachmentpanel and finterid. The record is saved on its own, and the
	 * bill is not modified.
	 */
	public static void attachToPanel(String filename, String entityName, String panelKey, Object pk, String attachNumber,
			String url, long id, long fileSize) {
		DynamicObject attachment = DataFileUtils.assignAttachmentValue(id, filename, parseFileType(filename), fileSize,
				url, "");
		attachment.set("fbilltype", entityName);
		attachment.set("fattachmentpanel", panelKey);
		attachment.set("finterid", pk);
		attachment.set("fmodifymen", RequestContext.get().getCurrUserId());
		attachment.set("fmodifytime", D.t(new Date()));
		// The caller's uid is stored as the record number, which matches the uid that
		// uploadAndBindFile returns.
		attachment.set("fnumber", attachNumber);

		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	public static void attachToField(Params params, String url, long id) {
		attachToField(params.getFilename(), params.getUid(), url, id, params.getContent().length);
	}

	/**
	 * Creates the bd_attachment record that an attachment field references. Unlike the panel path
	 * it holds no link to the bill; setAttachmentRef adds that link on the bill side.
	 */
	public static void attachToField(String filename, String attachNumber, String url, long id, long fileSize) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");

		// 设置attachment属性
		attachment.set("id", id);
		attachment.set("name", filename);
		attachment.set("status", "B");
		attachment.set("size", fileSize);
		attachment.set("url", url);
		attachment.set("type", parseFileType(filename));
		attachment.set("uid", attachNumber);
		attachment.set("creator", RequestContext.get().getCurrUserId());
		attachment.set("createtime", D.t(new Date()));

		attachment.set("tempfile", "1");
		// The number is a fresh random UUID on every call, so repeated uploads of the same file
		// get distinct numbers.
		attachment.set("number", UUID.randomUUID().toString());
		attachment.set("description", "");

		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	/**
	 * Returns the text after the last dot, cut to 30 characters. For example, report.tar.gz gives
	 * gz, while a name without a dot and a name ending in a dot both give an empty string.
	 */
	public static String parseFileType(String fileName) {
		int pos = fileName.lastIndexOf('.');
		if (pos < 0) {
			return "";
		}
		String type = fileName.substring(pos + 1);
		if (StringUtils.isNotEmpty(type) && type.length() > 30) {
			return type.substring(0, 30);
		}
		return type;
	}

	/**
	 * Throws when no row of entityName has the given pk, and shows the pk through D.s in the
	 * message.
	 */
	public static void checkExists(String entityName, Object pk) {
		if (!QueryServiceHelper.exists(entityName, pk)) {
			throw new IscBizException(String.format(ResManager.loadKDString("要绑定的单据id在系统中不存在，请检查数据 %1$s(%2$s)", "FileUtil_12",
					"isc-iscb-platform-core"), entityName, D.s(pk)));
		}
	}

	/**
	 * Checks a raw argument map in order. Content must be non-empty and no larger than
	 * DataFileUtils.getMaxFileSize(), and then fileName, appId and formId must not come out of D.s
	 * as null. The first failing check throws with funcName in the message.
	 */
	public static void checkParams(String funcName, Map<String, Object> map) {
		byte[] content = (byte[]) map.get("content");
		if (content == null || content.length == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("%s函数上传附件内容为空，请检查函数的入参", "FileUtil_14", "isc-iscb-platform-core"),
					funcName));
		}
		// Content exactly at the limit passes; only content longer than the maximum is rejected.
		if (content.length > DataFileUtils.getMaxFileSize()) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"文件大小超出限制，最大可上传文件大小为%1$s字节，当前文件大小%2$s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。",
					"Params_10", "isc-iscb-platform-core"), DataFileUtils.getMaxFileSize(), content.length));
		}

		// 如果文件名称为空，则直接抛出异常
		String fileName = D.s(map.get("fileName"));
		if (fileName == null) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("%s函数调用文件名不能为空", "FileUtil_15", "isc-iscb-platform-core"),
							funcName));
		}

		String appId = D.s(map.get("appId"));
		if (appId == null) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("%s函数上传附件appId不能为空", "FileUtil_16", "isc-iscb-platform-core"),
							funcName));
		}

		String formId = D.s(map.get("formId"));
		if (formId == null) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("%s函数上传附件formId不能为空", "FileUtil_17", "isc-iscb-platform-core"),
							funcName));
		}
	}
}
