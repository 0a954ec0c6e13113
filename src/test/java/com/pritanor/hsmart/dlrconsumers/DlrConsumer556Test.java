/*
 * Publishes gateway 556's DLRs straight onto its queue, as SmsConsumer556 does, without the DLR
 * receiver. Each DLR gets a REF_ID_MAP entry unless it is meant to be discarded. It then checks
 * the DM calls and rows for delivered, failed and status-less DLRs. It also checks that a DLR
 * without a map entry leaves no trace and that the bad DLRs from publishBadDlrs are dropped.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer556Test {

	/**
	 * Ref ids are created once at class load and shared by the setup and every test.
	 */
	static String sent = newRefId(), refused = newRefId(), unknown = newRefId(), noStatus = newRefId(), unmapped = newRefId();

	/** The DLR that SmsConsumer556 publishes after every vendor reply, with its map entry. */
	static void dlr(String refId, String status, boolean mapped) throws Exception {
		if (mapped) {
			// The consumer discards a DLR whose ref_id has no entry here, so the entry is written
			// before the DLR is published.
			AppConstants.getHazelcastClient().getMap("556_REF_ID_MAP").put(refId, refId);
		}
		publish("hsmart.dlrrecv", "hsmart.dlrrecv.556", "556", Utilities.encrypt(new JSONObject().put("status", status).put("gateway_id", "556")
				.put("ref_id", refId).put("error_code", status).put("dlr_type", "DLR").put("delivery_time", "2026-12-10 10:00:00").toString()));
	}

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("556", DlrConsumer556.class, false);
		// Published without a map entry, so it must give neither a DM call nor a row.
		dlr(unknown, "SUCCESS", false);
		dlr(sent, "SUCCESS", true);
		dlr(refused, "FAILED", true);
		// org.json drops a key put with a null value, so this DLR carries no status field at all.
		dlr(noStatus, null, true);
		publishBadDlrs("556", unmapped);
	}

	@Test
	void mapsEachDlrToADmCallAndARow() throws Exception {
		assertTrue(dmCall(sent).contains("delivery_time=2026-12-10+10%3A00%3A00&status=DELIVERED&gateway_id=556&"), dmCall(sent));
		assertEquals(statusMapId("556", "SUCCESS", "DLR"), dlrRow(sent).get("status_map_id"));
		assertTrue(dmCall(refused).contains("status=FAILED"));
		assertEquals(statusMapId("556", "FAILED", "DLR"), dlrRow(refused).get("status_map_id"));
	}

	@Test
	void discardsADlrWhoseRefIdNoMapHolds() throws Exception {
		// Waiting for another DLR's call first gives the consumer time to reach the unmapped one
		// before its absence is checked.
		dmCall(sent);
		assertTrue(stubCalls("transaction_id=" + unknown).isEmpty());
		// Queries directly, without waiting, since the row must never appear.
		assertTrue(rows("SELECT * FROM dlr_response_data WHERE ref_id = '" + unknown + "'").isEmpty());
	}

	@Test
	void reportsADlrWithoutStatusAndDropsWhatItCannotUse() throws Exception {
		assertNotNull(dmCall(noStatus), "reported without a status");
		assertDroppedBadDlrs("556", unmapped);
	}
}
