/*
 * Checks SmsConsumer559 through runSmsConsumer. Here an accepted send stores api_call_status 1 and
 * the refused one stores 0, the reverse of gateways 555 and 557, where 0 marks success.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer559Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("559", SmsConsumer559.class, false);
	}

	@Test
	void sendsEachMessageToTheVendorAndRecordsTheCall() throws Exception {
		String call = stubCalls(run.firstMsisdn).get(0);
		assertTrue(call.startsWith("GET /Jumper/Receive.ashx?"), call);
		assertVendorAccount("559", call, run.data.get(run.first).getString("uri"));
		assertEquals("Hello {there}", callParam(call, "message"));
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("1", stats.getString("api_call_status"));
			// Accepted sends are mapped by vendor msg_id, while the refused one is mapped by its
			// own ref id.
			assertEquals(refId, refIdMap("559", stats.getString("msg_id")));
		}
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("0", run.data.get(run.failed).getString("api_call_status"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("0", dlr.getString("status"));
		assertEquals("API", dlr.getString("dlr_type"));
		assertEquals(run.failed, refIdMap("559", run.failed));
	}
}
