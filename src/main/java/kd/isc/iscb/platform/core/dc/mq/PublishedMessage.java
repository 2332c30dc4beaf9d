/*
 * Tracks one outgoing message in a database table. The constructor inserts the row with state C,
 * and the server code later calls setSuccess or setFailed to move it to S or F.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.id.IDService;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * One message sent to a topic, recorded in t_iscb_mq_data_published: C when sent, S when the
 * server confirmed it, F when it failed.
 */
public class PublishedMessage {

	/**
	 * Field initializers run before the constructor body, so the id already exists when the insert
	 * uses it.
	 */
	private final long id = IDService.get().genLongId();
	private final byte[] data;

	public PublishedMessage(String topic, byte[] data) {
		this.data = data;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The body is stored as UTF-8 text. Because the insert happens here, creating an instance
		// has a database side effect even if the message is never sent.
		update("INSERT INTO t_iscb_mq_data_published (fid, ftopic, fstate, fpublished_time, fdata_tag) VALUES (?, ?, 'C', ?, ?)",
				Arrays.<Object> asList(id, topic, now, new String(data, java.nio.charset.StandardCharsets.UTF_8)),
				Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP, Types.CLOB));
	}

	public long getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	public void setSuccess() {
		update("UPDATE t_iscb_mq_data_published SET fstate='S' WHERE fid=?", Arrays.<Object> asList(id),
				Arrays.asList(Types.BIGINT));
	}

	public void setFailed(Throwable e) {
		// The cascaded error message is cut with StringUtil.trim to 255 before it is stored.
		update("UPDATE t_iscb_mq_data_published SET fstate='F', ferror=? WHERE fid=?",
				Arrays.<Object> asList(StringUtil.trim(StringUtil.getCascadeMessage(e), 255), id),
				Arrays.asList(Types.VARCHAR, Types.BIGINT));
	}

	static void update(String sql, java.util.List<Object> values, java.util.List<Integer> types) {
		DbUtil.executeUpdate("ISCB", sql, values, types);
	}
}
