/*
 * Saves rows in batches of 100 through the target connector's batch business action and puts one
 * response on each row by position. A batch needs one proxy user for all its rows; mixed users
 * fail the batch. DataBatchWriter uses the same proxy user check and response handling for entity
 * targets.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * Saves rows in batches through the target system's batch action. All rows of a batch run as one
 * proxy user.
 */
public class BizBatchWriter extends BatchBuffer {

	public BizBatchWriter(DataCopyConsumer param) {
		// 100 rows per batch unless the consumer sets a size.
		super(param, 100);
	}

	@Override
	protected void writeBatch(List<Map<String, Object>> batch) {
		ConnectionWrapper cn = param.getTargetConnection();
		String entity = param.getTargetSchema().getString("full_name");
		String proxyUser = getProxyUser(param, batch);
		// One call per batch, with the target primary key, the judge fields and only the first
		// configured action.
		List<Response> responses = cn.getFactory().doBatchBizAction(cn, entity, batch,
				MetaUtil.getPrimaryKey(param.getTargetSchema()), param.getTargetJudgeFields(),
				getAction(param.getTargetActions()), param.getTargetActionParams(), proxyUser);
		applyResponses(batch, responses);
	}

	/**
	 * The proxy user all rows of the batch share; rows with different users throw.
	 */
	static String getProxyUser(DataCopyConsumer param, List<Map<String, Object>> batch) {
		// The first row's user is the one to match; null matches only null. For rows with users A,
		// A and B, it throws, naming A and B.
		String proxyUser = param.getProxyUser(batch.get(0));
		for (Map<String, Object> row : batch) {
			String user = param.getProxyUser(row);
			if (proxyUser == null ? user != null : !proxyUser.equals(user)) {
				// This is not a BizBatchException, so BatchBuffer.flush marks every row of the
				// batch failed with this message.
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("单据使用了多个代理用户（%1$s, %2$s），请禁用批量处理接口。",
						"BizBatchWriter_2", "isc-iscb-platform-core"), proxyUser, user));
			}
		}
		return proxyUser;
	}

	/**
	 * One response per row, in order. Failed rows keep their own message; the batch then raises
	 * BizBatchException with the last of them.
	 */
	static void applyResponses(List<Map<String, Object>> batch, List<Response> responses) {
		String error = null;
		for (int i = 0; i < batch.size(); i++) {
			Map<String, Object> row = batch.get(i);
			// Responses are matched to rows by index; a missing list, or one shorter than the
			// batch, leaves the remaining rows without a response.
			Response r = responses == null || i >= responses.size() ? null : responses.get(i);
			try {
				// A failure is caught per row so every row still gets its result; only the last
				// failed row's message is kept for the batch error.
				applyResponse(row, r);
			} catch (RuntimeException e) {
				error = e.getMessage();
			}
			if (r == null) {
				row.put("$action", SaveDataType.UNKNOWN);
			}
		}
		// Any failed row fails the whole batch, while the rows that got through keep their own
		// action and id.
		if (error != null) {
			throw new BizBatchException(error);
		}
	}
}
