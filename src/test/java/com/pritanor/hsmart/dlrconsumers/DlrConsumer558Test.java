/*
 * Drives DlrConsumer558 end to end. Setup starts the 558 programs once and sends three DLRs
 * through the receiver's publishDlr endpoint. Each test then checks the results of that one run:
 * the recorded DM call, the saved row's status mapping, and what is left on the queue.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Utilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer558Test {

	static String refused = newRefId(), noStatus = newRefId();

	/** The instant DLR as SmsConsumer558 sends it to /publishDlr. */
	static void instantDlr(String refId, String status) throws Exception {
		// The ref id is encrypted together with its _558 suffix. The status argument is spliced in
		// raw, so an empty string leaves the status parameter out while error_code stays 101.
		httpGet("http://127.0.0.1:8082/publishDlr?ref_id=" + Utilities.encrypt(refId + "_558") + status + "&gateway_id=558&transaction_id=" + refId
				+ "&error_code=101&dlr_type=instant-API&delivery_time=2026-12-10+10:00:00");
	}

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("558", DlrConsumer558.class, true);
		instantDlr(refused, "&status=101");
		instantDlr(noStatus, "");
		// This DLR has no transaction id and an unreadable time; the last test expects it to be
		// gone from the queue.
		httpGet("http://127.0.0.1:8082/publishDlr?ref_id=" + Utilities.encrypt(newRefId() + "_558") + "&status=DELIVRD&time=yesterday");
	}

	@Test
	void mapsTheInstantDlrToADmCallAndARow() throws Exception {
		String call = dmCall(refused);
		// The posted time comes back form-encoded, 10:00:00 becoming 10%3A00%3A00, and status 101
		// is reported to DM as FAILED.
		assertTrue(call.contains("delivery_time=2026-12-10+10%3A00%3A00&status=FAILED&gateway_id=558&transaction_id=" + refused), call);
		assertEquals(statusMapId("558", "101", "API"), dlrRow(refused).get("status_map_id"));
	}

	@Test
	void fallsBackToTheDefaultStatus() throws Exception {
		assertTrue(dmCall(noStatus).contains("status=UNKNOWN"), dmCall(noStatus));
		// Without a status parameter, the row maps through unknown with type DLR, not through
		// error code 101 with type API.
		assertEquals(statusMapId("558", "unknown", "DLR"), dlrRow(noStatus).get("status_map_id"));
	}

	@Test
	void dropsADlrWhoseTimeItCannotRead() throws Exception {
		// The result is unused; the 558 queue must be empty once this call returns.
		dlrRow(noStatus);
		assertEquals(0, messagesLeft("hsmart.dlrrecv.558"));
	}
}
