/*
 * Checks DmDlrApiCaller, which reads payloads from the DM queue and calls the DM return API. Setup
 * purges the queue and publishes three payloads before starting the caller, so they are already
 * waiting. A payload cut short is then sent, followed after a pause by a fourth payload. The tests
 * check the parameters of the DM calls, that processing continues after the cut payload, and that
 * a payload is retried.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DmDlrApiCallerTest {

	static String first = newRefId(), second = newRefId(), unmapped = newRefId(), third = newRefId();

	/** The payload that DlrConsumer561 puts on the DM DLR queue ("null" where the vendor status has no mapping). */
	static void dmPayload(String refId, String status) throws Exception {
		// The payload is key#KV#value pairs joined by #GS#. error_code repeats the status, so the
		// DM call for first carries error_code=DELIVERED.
		publish("hsmart.dmdlr", "hsmart.dmdlr", "dm_api", "ref_id#KV#" + refId + "#GS#gateway_id#KV#561#GS#delivery_time#KV#2026-12-10 10:00:00#GS#status#KV#"
				+ status + "#GS#transaction_id#KV#" + refId + "#GS#error_code#KV#" + status);
	}

	@BeforeAll
	static void run() throws Exception {
		purge("hsmart.dmdlr", "hsmart.dmdlr", "dm_api");
		dmPayload(first, "DELIVERED");
		dmPayload(second, "FAILED");
		// The status here is the literal text null.
		dmPayload(unmapped, "null");
		startMain(DmDlrApiCaller.class);
		// The last part is a bare status key with no #KV# and no value.
		publish("hsmart.dmdlr", "hsmart.dmdlr", "dm_api", "ref_id#KV#" + newRefId() + "#GS#status");
		// The one-second pause separates the cut payload from the next one.
		Thread.sleep(1000);
		dmPayload(third, "DELIVERED");
	}

	@Test
	void callsTheDmReturnApiForEachDlr() throws Exception {
		// The parameter order differs from the payload's: delivery_time and status come before
		// gateway_id, and the time's colons are form-encoded.
		assertTrue(dmCall(first).contains("delivery_time=2026-12-10+10%3A00%3A00&status=DELIVERED&gateway_id=561&transaction_id=" + first + "&error_code=DELIVERED"), dmCall(first));
		assertTrue(dmCall(second).contains("status=FAILED"));
		assertTrue(dmCall(third).contains("status=DELIVERED"), "a payload part without its value is dropped, and the next one sent");
	}

	@Test
	void retriesUntilTheDmApiAnswers200() throws Exception {
		// The test polls up to 20000 ms until at least two DM calls with the unmapped transaction
		// id are recorded.
		List<String> calls = waitFor(() -> stubCalls("transaction_id=" + unmapped), c -> c.size() >= 2, 20000);
		assertTrue(calls.size() >= 2, calls.toString());
	}
}
