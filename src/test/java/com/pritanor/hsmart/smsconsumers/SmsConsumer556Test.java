/*
 * Checks SmsConsumer556 through runSmsConsumer. The first message must go out as encoded text with
 * lang=E and the second as hex with lang=U. Every send, accepted or refused, must leave stats in
 * data and a DLR in dlrs.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer556Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("556", SmsConsumer556.class, false);
	}

	@Test
	void sendsEachMessageToTheVendorAndRecordsTheCall() throws Exception {
		String call = stubCalls(run.firstMsisdn).get(0);
		assertTrue(call.startsWith("GET /SMSAPI/SMS_PUSH.asp?msg=Hello+%7Bthere%7D&") && call.contains("lang=E"), call);
		// The second message goes out as hex of its UTF-16 units rather than as encoded text.
		assertTrue(stubCalls(run.secondMsisdn).get(0).contains("msg=8a9e0020005300650063006f006e00640020006f006e0065&"), "UTF-16 in hex, unsigned");
		assertTrue(stubCalls(run.secondMsisdn).get(0).contains("lang=U"));
		for (String refId : new String[] { run.first, run.second }) {
			assertEquals("SUCCESS", run.data.get(refId).getString("api_call_status"));
			// For this gateway the ref id map is keyed by the ref id itself, not by a vendor id.
			assertEquals(refId, refIdMap("556", refId));
		}
		assertEquals("SUCCESS", byRefId(run.dlrs).get(run.first).getString("status"));
		assertEquals(3, run.data.size());
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("FAILED", run.data.get(run.failed).getString("api_call_status"));
		JSONObject dlr = byRefId(run.dlrs).get(run.failed);
		assertEquals("FAILED", dlr.getString("status"));
		assertEquals("DLR", dlr.getString("dlr_type"));
		// There are three DLRs: SUCCESS ones for the two accepted sends plus the FAILED one,
		// unlike gateways here that report only refusals.
		assertEquals(3, run.dlrs.size());
	}
}
