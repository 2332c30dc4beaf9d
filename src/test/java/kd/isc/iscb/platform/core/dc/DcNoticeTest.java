/*
 * Saves a message notification bound to the fixture's trigger, runs that trigger's data copy once
 * through the open API, and checks the last message the message service recorded. The notification
 * is deleted in a finally block, so later tests never find it, even when an assertion fails.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The end of an execution sends the notices set for its trigger and end state.
 */
public class DcNoticeTest {

	@Test
	public void aPartlyDoneExecutionSendsItsTriggersNotice() throws Exception {
		DcFixture.init();
		// The assertion below expects one success and one failure, the partly done end that the P
		// state in excute matches.
		DcFixture.resetTables(new Object[] { 1L, "C1", "Anna", "北京" }, new Object[] { 2L, "C2", "Bob", "南京" });
		DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("isc_message_notification");
		notice.set("number", "N_DC_TRG");
		notice.set("name", "N_DC_TRG");
		notice.set("person", "administrator(1)");
		notice.set("msg_content", "{number}: {success_count}/{failed_count}");
		notice.set("state", "1");
		DynamicObject target = notice.getDynamicObjectCollection("msg_object").addNew();
		target.set("trigger", DcFixture.trigger);
		// excute holds the end states, comma separated, on which this notice is sent for the
		// trigger.
		target.set("excute", "P,F");
		SaveServiceHelper.save(new DynamicObject[] { notice });

		try {
			Map<String, Object> result = DataCopyOpenApi.syncExecute("DC_TRG", null);
			List<Object> sent = ServiceFactory.MessageService.getSentMessages();
			String last = String.valueOf(sent.get(sent.size() - 1));
			// The content template is filled in per execution: {number} becomes the execution
			// number returned by the API, and the two counts follow, so a run numbered E1 ends the
			// message with "]: E1: 1/1".
			assertTrue(last, last.endsWith("]: " + result.get("number") + ": 1/1"));
			assertTrue(last, last.contains("type=alarm") && last.contains("users=[1]"));
		} finally {
			DeleteServiceHelper.delete("isc_message_notification", new QFilter[] { new QFilter("number", "=", "N_DC_TRG") });
		}
	}
}
