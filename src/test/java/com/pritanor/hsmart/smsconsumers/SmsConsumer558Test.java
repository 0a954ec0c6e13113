/*
 * Checks SmsConsumer558 through runSmsConsumer, with true as the third argument as in
 * SmsConsumer555Test. Accepted sends store status OK, a price of 4, a msg_id starting with KD- and
 * an encrypted reference. The refused send yields one DLR in #GS#/#KV# form.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Utilities;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer558Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("558", SmsConsumer558.class, true);
	}

	@Test
	void sendsEachMessageAndKeepsTheVendorId() throws Exception {
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("OK", stats.getString("api_call_status"));
			assertEquals("4", stats.getString("price"));
			assertTrue(stats.getString("msg_id").startsWith("KD-"));
			assertEquals(refId + "_558", Utilities.decrypt(stats.getString("enc_text")));
		}
		// The search string includes the mobiles= parameter name, so the number must appear as
		// that parameter's value.
		assertTrue(stubCalls("mobiles=" + run.firstMsisdn).get(0).startsWith("GET /netcore?"));
		assertVendorAccount("558", stubCalls("mobiles=" + run.firstMsisdn).get(0), run.data.get(run.first).getString("uri"));
		assertEquals("Hello {there}", callParam(stubCalls("mobiles=" + run.firstMsisdn).get(0), "message"));
	}

	@Test
	void sendsTheInstantFailureDlrThroughPublishDlr() {
		assertEquals("101", run.data.get(run.failed).getString("api_call_status"));
		assertEquals(1, run.dlrs.size());
		Map<String, String> dlr = parsePayload(run.dlrs.get(0));
		assertEquals(run.failed, dlr.get("ref_id"));
		assertEquals("558", dlr.get("gateway_id"));
		// The DLR status repeats the vendor's 101 code that was stored as api_call_status.
		assertEquals("101", dlr.get("status"));
		assertEquals("instant-API", dlr.get("dlr_type"));
	}
}
