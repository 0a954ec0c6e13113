/*
 * Checks SmsConsumer564 through runSmsConsumer. The text goes out with the RM0.00 prefix, and
 * accepted sends store 0_001 and a msg_id mapped to their ref id. The refused send stores 1_E05,
 * which its API DLR repeats.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer564Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("564", SmsConsumer564.class, false);
	}

	@Test
	void sendsEachMessageToTheVendorAndRecordsTheCall() throws Exception {
		String call = stubCalls(run.firstMsisdn).get(0);
		// The text parameter comes first in the query and already carries the prefix, encoded as
		// RM0.00+.
		assertTrue(call.startsWith("GET /cgphttp/servlet/sendmsg?text=RM0.00+Hello+%7Bthere%7D&"), call);
		assertVendorAccount("564", call, run.data.get(run.first).getString("uri"));
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("0_001", stats.getString("api_call_status"));
			assertEquals(refId, refIdMap("564", stats.getString("msg_id")));
		}
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("1_E05", run.data.get(run.failed).getString("api_call_status"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("1_E05", dlr.getString("status"));
		assertEquals("API", dlr.getString("dlr_type"));
		assertEquals(run.failed, refIdMap("564", run.failed));
	}
}
