/*
 * Checks SmsConsumer562 through runSmsConsumer. Accepted sends store status 200 and a msg_id
 * mapped back to their ref id. The refused send stores 400 with the vendor's error text and yields
 * an API DLR with the same status.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer562Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("562", SmsConsumer562.class, false);
	}

	@Test
	void sendsEachMessageToTheVendorAndRecordsTheCall() throws Exception {
		assertTrue(stubCalls(run.firstMsisdn).get(0).startsWith("GET /api/sendsingle.json?"));
		assertVendorAccount("562", stubCalls(run.firstMsisdn).get(0), run.data.get(run.first).getString("uri"));
		// callParam decodes the message parameter, so this shows the braces reach the vendor
		// unchanged.
		assertEquals("Hello {there}", callParam(stubCalls(run.firstMsisdn).get(0), "message"));
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("200", stats.getString("api_call_status"));
			assertEquals(refId, refIdMap("562", stats.getString("msg_id")));
		}
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("400", run.data.get(run.failed).getString("api_call_status"));
		assertEquals("Missing msisdn or message", run.data.get(run.failed).getString("api_call_error_text"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("400", dlr.getString("status"));
		assertEquals("API", dlr.getString("dlr_type"));
		// A refusal carries no vendor id, so the ref id map uses the ref id itself.
		assertEquals(run.failed, refIdMap("562", run.failed));
	}
}
