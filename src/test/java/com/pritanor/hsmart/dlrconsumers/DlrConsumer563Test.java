/*
 * Checks DlrConsumer563 against DLRs shaped like those DlrPullConsumer563 publishes: encrypted
 * JSON on the 563 queue, keyed by ref id. The tests check the DM calls, the row's status mapping
 * and vendor time, and that the map entry is removed once its DLR is handled. They also cover a
 * DLR with an empty time, an instant refusal, a DLR without status, and bad DLRs.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer563Test {

	static String delivered = newRefId(), rejected = newRefId(), refused = newRefId(), noStatus = newRefId(), unmapped = newRefId();

	/** The DLR that DlrPullConsumer563 publishes from the vendor's report. */
	static void pulledDlr(String refId, String status, String time) throws Exception {
		// In this map the key and value are both the ref id, unlike the prefixed vendor ids used
		// by the other gateways.
		AppConstants.getHazelcastClient().getMap("563_REF_ID_MAP").put(refId, refId);
		JSONObject dlr = new JSONObject().put("DeliveryDateTime", time).put("ref_id", refId).put("error_code", "").put("dlr_type", "DLR").put("gateway_id", "563");
		// A null status leaves out the DeliveryStatus field. Otherwise put adds it to the same
		// object before it is serialised and encrypted.
		publish("hsmart.dlrrecv", "hsmart.dlrrecv.563", "563", Utilities.encrypt((status == null ? dlr : dlr.put("DeliveryStatus", status)).toString()));
	}

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("563", DlrConsumer563.class, false);
		pulledDlr(noStatus, null, "12/10/2026 1:30:00 PM");
		pulledDlr(delivered, "DELIVRD", "12/10/2026 1:30:00 PM");
		// The time is the empty string.
		pulledDlr(rejected, "UNDELIV", "");
		publishInstantDlr("563", refused, "-1");
		publishBadDlrs("563", unmapped);
	}

	@Test
	void mapsPulledDlrsToDmCallsAndRows() throws Exception {
		// The row keeps the vendor time converted to 24 hours, 1:30:00 PM becoming 13:30:00, while
		// the DM call is asserted with 16:00:00.
		assertTrue(dmCall(delivered).contains("delivery_time=2026-12-10+16%3A00%3A00&status=DELIVERED&gateway_id=563&"), dmCall(delivered));
		assertEquals(statusMapId("563", "DELIVRD", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertEquals("2026-12-10 13:30:00", dlrRow(delivered).get("vendor_dlr_time"));
		// After processing, the delivered ref id no longer has an entry in 563_REF_ID_MAP.
		assertNull(AppConstants.getHazelcastClient().getMap("563_REF_ID_MAP").get(delivered));
		assertTrue(dmCall(rejected).contains("status=FAILED"), "a DLR without a time takes the current one");
		assertEquals(statusMapId("563", "UNDELIV", "DLR"), dlrRow(rejected).get("status_map_id"));
	}

	@Test
	void mapsTheInstantFailureDlrAndDiscardsADlrWithoutStatus() throws Exception {
		assertTrue(dmCall(refused).contains("status=FAILED&gateway_id=563"), dmCall(refused));
		assertEquals(statusMapId("563", "-1", "API"), dlrRow(refused).get("status_map_id"));
		// No stub call carries noStatus's transaction id, so the DLR without DeliveryStatus never
		// reached DM.
		assertTrue(stubCalls("transaction_id=" + noStatus).isEmpty());
	}

	@Test
	void dropsWhatItCannotUse() throws Exception {
		assertDroppedBadDlrs("563", unmapped);
	}
}
