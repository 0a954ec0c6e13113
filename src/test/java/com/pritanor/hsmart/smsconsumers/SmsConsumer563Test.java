/*
 * Checks SmsConsumer563 through runSmsConsumer. The request names the ref id in referenceIds, and
 * each accepted send is queued once on hsmart.dlrpullservice.563. The refused send stores -1 and
 * yields an API DLR.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer563Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("563", SmsConsumer563.class, false);
	}

	@Test
	void sendsEachMessageToTheVendorAndRecordsTheCall() throws Exception {
		String call = stubCalls(run.firstMsisdn).get(0);
		assertTrue(call.contains("referenceIds=" + run.first), call);
		assertVendorAccount("563", call, run.data.get(run.first).getString("uri"));
		java.util.Map<String, JSONObject> pulls = byRefId(drain("hsmart.dlrpullservice.563", 2, 5000));
		// Exactly the two accepted ref ids are queued for pulling; the refused send adds nothing
		// there.
		assertEquals(java.util.Set.of(run.first, run.second), pulls.keySet());
		for (String refId : new String[] { run.first, run.second }) {
			assertEquals("1", run.data.get(refId).getString("api_call_status"));
			// This map is keyed by the ref id rather than by a vendor id.
			assertEquals(refId, refIdMap("563", refId));
		}
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("-1", run.data.get(run.failed).getString("api_call_status"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("-1", dlr.getString("status"));
		assertEquals("API", dlr.getString("dlr_type"));
	}
}
