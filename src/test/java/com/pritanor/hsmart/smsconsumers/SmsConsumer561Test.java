/*
 * Checks SmsConsumer561 through runSmsConsumer without the multipart stages. The text goes out as
 * Message with Type=A for the first message and Type=U for the second. Accepted sends store 01010
 * and the refused one stores 01011, which its DLR repeats.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer561Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("561", SmsConsumer561.class, false);
	}

	@Test
	void sendsEachMessageToTheVendorAndRecordsTheCall() throws Exception {
		String call = stubCalls(run.firstMsisdn).get(0);
		assertTrue(call.startsWith("GET /servlet/smsdirect.jsp?Message=Hello+%7Bthere%7D&") && call.contains("Type=A"), call);
		assertTrue(stubCalls(run.secondMsisdn).get(0).contains("Type=U"));
		assertVendorAccount("561", call, run.data.get(run.first).getString("uri"));
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("01010", stats.getString("api_call_status"));
			// Here the map key is the vendor msg_id; for the refused send further down, it is the
			// ref id.
			assertEquals(refId, refIdMap("561", stats.getString("msg_id")));
		}
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("01011", run.data.get(run.failed).getString("api_call_status"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("01011", dlr.getString("status"));
		assertEquals("API", dlr.getString("dlr_type"));
		assertEquals(run.failed, refIdMap("561", run.failed));
	}
}
