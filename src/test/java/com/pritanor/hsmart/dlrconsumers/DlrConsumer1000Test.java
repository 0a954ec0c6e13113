/*
 * Starts the DLR receiver and DlrConsumer1000, then calls /publishDlr as the vendor would, with
 * delivered, failed and status-less results plus one callback whose scts can't be read. It checks
 * the DM return API calls and the dlr_response_data rows for each ref id.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Main;
import com.pritanor.hsmart.Utilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer1000Test {

	static String delivered = newRefId(), failed = newRefId(), noStatus = newRefId();

	/** Nexmo calling the callback that SmsConsumer1000 gave it: /publishDlr?ref_id=<encrypted>, plus its DLR parameters. */
	static void callback(String refId, String status) throws Exception {
		// ref_id carries the encrypted refId_557, and messageId is 0A followed by the ref id and
		// status, so every callback differs.
		httpGet("http://127.0.0.1:8082/publishDlr?ref_id=" + Utilities.encrypt(refId + "_557") + "&msisdn=60123&messageId=0A" + refId + status
				+ "&scts=2612100730&err-code=0");
	}

	@BeforeAll
	static void run() throws Exception {
		// DlrConsumer1000 is checked against gateway 557's DLR queue, because the callbacks carry
		// the _557 suffix and the DM calls report gateway_id=557.
		purge("hsmart.dlrrecv", "hsmart.dlrrecv.557", "557");
		startMain(Main.class, "DLR_RECEIVER");
		startMain(DlrConsumer1000.class);
		callback(delivered, "&status=delivered");
		callback(failed, "&status=failed");
		callback(noStatus, "");
		// scts=yesterday can't be read as a time, so this DLR must be dropped.
		httpGet("http://127.0.0.1:8082/publishDlr?ref_id=" + Utilities.encrypt(newRefId() + "_557") + "&status=delivered&scts=yesterday");
	}

	@Test
	void mapsVendorCallbacksToDmCallsAndSavesItsOwnRows() throws Exception {
		// The expected call string fixes both the parameter order and the encoded delivery time;
		// on failure the actual call is shown.
		assertTrue(dmCall(delivered).contains("delivery_time=2026-12-10+05%3A00%3A00&status=DELIVERED&gateway_id=557&transaction_id=" + delivered), dmCall(delivered));
		assertEquals(statusMapId("557", "delivered", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertEquals("2026-12-10 05:00:00", dlrRow(delivered).get("dlr_time"));
		assertTrue(dmCall(failed).contains("status=FAILED"));
		assertEquals(statusMapId("557", "failed", "DLR"), dlrRow(failed).get("status_map_id"));
	}

	@Test
	void fallsBackToTheDefaultStatus() throws Exception {
		// With no status parameter, the DM call reports UNKNOWN and the row takes the unknown DLR
		// mapping.
		assertTrue(dmCall(noStatus).contains("status=UNKNOWN"), dmCall(noStatus));
		assertEquals(statusMapId("557", "unknown", "DLR"), dlrRow(noStatus).get("status_map_id"));
	}

	@Test
	void dropsACallbackWhoseTimeItCannotRead() throws Exception {
		// Waits for the last good row, so the consumer has run, before checking the queue is
		// empty.
		dlrRow(noStatus);
		assertEquals(0, messagesLeft("hsmart.dlrrecv.557"));
	}
}
