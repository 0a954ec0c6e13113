/*
 * Checks SmsConsumer557 through runSmsConsumer. The vendor request carries the text, a type chosen
 * for each message and a callback, and the stored stats keep the HTTP status, the price and the
 * vendor message id. A refused send stores the vendor's error text and yields the only DLR.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer557Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("557", SmsConsumer557.class, false);
	}

	@Test
	void sendsEachMessageToNexmoAndRecordsTheCall() throws Exception {
		String call = stubCalls(run.firstMsisdn).get(0);
		assertTrue(call.startsWith("GET /sms/json?text=Hello+%7Bthere%7D&"), call);
		// The callback parameter is URL-encoded, so its slashes, colon, question mark and equals
		// sign appear as %2F, %3A, %3F and %3D.
		assertTrue(call.contains("type=text") && call.contains("callback=http%3A%2F%2F127.0.0.1%3A8082%2FDlrPingback%2Fget%3Fgid%3DJAVmqaNDB1"), call);
		assertTrue(stubCalls(run.secondMsisdn).get(0).contains("type=unicode"));
		assertVendorAccount("557", call, run.data.get(run.first).getString("uri"));
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("0", stats.getString("api_call_status"));
			assertEquals("200", stats.getString("http_status"));
			assertEquals("0.03", stats.getString("price"));
			// Accepted sends are mapped by the vendor msg_id rather than by their own ref id.
			assertEquals(refId, refIdMap("557", stats.getString("msg_id")));
		}
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("2", run.data.get(run.failed).getString("api_call_status"));
		assertEquals("Missing to param", run.data.get(run.failed).getString("api_call_error_text"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("2", dlr.getString("status"));
		assertEquals("API", dlr.getString("dlr_type"));
		assertEquals("557", dlr.getString("gateway_id"));
		// The refused send has no vendor id, so its map entry is keyed by the ref id itself.
		assertEquals(run.failed, refIdMap("557", run.failed));
		// Only the refusal produces a DLR; the two accepted sends add none.
		assertEquals(1, run.dlrs.size());
	}
}
