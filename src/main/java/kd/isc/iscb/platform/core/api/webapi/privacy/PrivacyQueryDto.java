/*
 * Immutable value passed to PrivacyService.convertValue. WebReqBody fills it with the API id, the
 * top-level parameter name and the privacy rule number.
 */
package kd.isc.iscb.platform.core.api.webapi.privacy;

/**
 * 一个需要脱敏的字段：所属方案或API的标识、字段名和脱敏规则编码。
 */
public class PrivacyQueryDto {

	private final long id;
	private final String field;
	private final String privacyNum;

	public PrivacyQueryDto(long id, String field, String privacyNum) {
		this.id = id;
		this.field = field;
		this.privacyNum = privacyNum;
	}

	public long getId() {
		return id;
	}

	public String getField() {
		return field;
	}

	public String getPrivacyNum() {
		return privacyNum;
	}
}
