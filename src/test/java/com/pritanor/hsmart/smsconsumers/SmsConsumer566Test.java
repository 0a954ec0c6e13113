/*
 * Checks SmsConsumer566 through runSmsConsumer. Each message is posted as an XML SendSMS body.
 * Accepted sends store 1000 and are queued on hsmart.dlrpullservice.566 with the vendor msg_id as
 * pull_id. The refused send stores 1001 and yields an API DLR.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer566Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("566", SmsConsumer566.class, false);
	}

	@Test
	void sendsEachMessageToTheVendorAndRecordsTheCall() throws Exception {
		// The request is XML, so the call is found by the destination element followed by the
		// number.
		String call = stubCalls("<destination xmlns=\"\">" + run.firstMsisdn).get(0);
		assertTrue(call.startsWith("POST /api/index.php?t=1 ") && call.contains("<SendSMS"), call);
		assertVendorAccount("566", call, run.data.get(run.first).getString("uri"));
		// The text sits in the XML as it is, braces included, not URL-encoded.
		assertTrue(call.contains("<message xmlns=\"\">Hello {there}</message>"), call);
		java.util.Map<String, JSONObject> pulls = byRefId(drain("hsmart.dlrpullservice.566", 2, 5000));
		assertEquals(java.util.Set.of(run.first, run.second), pulls.keySet());
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("1000", stats.getString("api_call_status"));
			// pull_id must equal the stored msg_id, which ties each pull request to the vendor's
			// id for that message.
			assertEquals(stats.getString("msg_id"), pulls.get(refId).get("pull_id").toString());
			assertEquals(refId, refIdMap("566", stats.getString("msg_id")));
		}
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("1001", run.data.get(run.failed).getString("api_call_status"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("1001", dlr.getString("status"));
		assertEquals("API", dlr.getString("dlr_type"));
	}
}
