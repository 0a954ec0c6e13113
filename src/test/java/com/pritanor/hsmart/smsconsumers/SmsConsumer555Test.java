/*
 * Checks SmsConsumer555 through the shared runSmsConsumer setup. Its result holds the three ref
 * ids, the stats stored for each ref id in data and the DLR payloads in dlrs. One test checks the
 * two accepted sends, their encrypted reference and the vendor request; the other checks the
 * refused send and its DLR.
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

class SmsConsumer555Test {

	static SmsRun run;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("555", SmsConsumer555.class, true);
	}

	@Test
	void sendsEachMessageWithItsEncryptedReference() throws Exception {
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject stats = run.data.get(refId);
			assertEquals("0", stats.getString("api_call_status"));
			// Each accepted send stores a response_text of 0- followed by its msg_id, and an
			// enc_text that decrypts to the ref id joined to the gateway, so a ref id of 42 would
			// give 42_555.
			assertTrue(stats.getString("response_text").equals("0-" + stats.getString("msg_id")));
			assertEquals(refId + "_555", Utilities.decrypt(stats.getString("enc_text")));
		}
		String call = stubCalls(run.firstMsisdn).get(0);
		assertTrue(call.startsWith("GET /OTPmobile/msg_send.php?") && call.contains("g=555") && call.contains("s=HSMART"), call);
		assertVendorAccount("555", call, run.data.get(run.first).getString("uri"));
		assertEquals("Hello {there}", callParam(call, "m"));
	}

	@Test
	void sendsTheInstantFailureDlrThroughPublishDlr() {
		assertEquals("1", run.data.get(run.failed).getString("api_call_status"));
		assertEquals(1, run.dlrs.size());
		// DLRs for this gateway are #GS#/#KV# payloads, so they are read with parsePayload rather
		// than as JSON, and transaction_id repeats the ref id.
		Map<String, String> dlr = parsePayload(run.dlrs.get(0));
		assertEquals(run.failed, dlr.get("ref_id"));
		assertEquals(run.failed, dlr.get("transaction_id"));
		assertEquals("555", dlr.get("gateway_id"));
		assertEquals("1", dlr.get("status"));
		assertEquals("instant-API", dlr.get("dlr_type"));
	}
}
