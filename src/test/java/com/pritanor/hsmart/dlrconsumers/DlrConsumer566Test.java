/*
 * Checks DlrConsumer566 against DLRs shaped like those DlrPullConsumer566 publishes. Each is
 * encrypted JSON with status 1000 and a messageId resolved through 566_REF_ID_MAP with a 6 prefix.
 * The tests check the DM calls and rows for two pulled DLRs, an instant refusal, an unknown
 * messageId that leaves no row, a DLR without status that is still reported, and bad DLRs.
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

class DlrConsumer566Test {

	static String first = newRefId(), second = newRefId(), refused = newRefId(), unknown = newRefId(), noStatus = newRefId(), unmapped = newRefId();

	/** The DLR that DlrPullConsumer566 publishes for a delivered message. */
	static void pulledDlr(String messageId) throws Exception {
		// The body is JSON encrypted with Utilities.encrypt and published to the 566 DLR queue,
		// with messageId as the lookup key.
		publish("hsmart.dlrrecv", "hsmart.dlrrecv.566", "566", Utilities.encrypt(new JSONObject().put("status", "1000").put("gateway_id", "566")
				.put("dlr_type", "DLR").put("messageId", messageId).toString()));
	}

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("566", DlrConsumer566.class, false);
		AppConstants.getHazelcastClient().getMap("566_REF_ID_MAP").put("6" + first, first);
		AppConstants.getHazelcastClient().getMap("566_REF_ID_MAP").put("6" + second, second);
		// A 9 prefix has no map entry, so this DLR is expected to leave no row.
		pulledDlr("9" + unknown);
		pulledDlr("6" + first);
		pulledDlr("6" + second);
		publishInstantDlr("566", refused, "1001");
		AppConstants.getHazelcastClient().getMap("566_REF_ID_MAP").put("6" + noStatus, noStatus);
		// This DLR is the same shape as the others but has no status field, and its map entry was
		// put just before it.
		publish("hsmart.dlrrecv", "hsmart.dlrrecv.566", "566", Utilities.encrypt(new JSONObject().put("gateway_id", "566").put("dlr_type", "DLR")
				.put("messageId", "6" + noStatus).toString()));
		publishBadDlrs("566", unmapped);
	}

	@Test
	void mapsPulledDlrsToDmCallsAndRows() throws Exception {
		// Status 1000 is reported to DM as DELIVERED.
		assertTrue(dmCall(first).contains("status=DELIVERED&gateway_id=566&"), dmCall(first));
		assertEquals(statusMapId("566", "1000", "DLR"), dlrRow(first).get("status_map_id"));
		assertEquals(statusMapId("566", "1000", "DLR"), dlrRow(second).get("status_map_id"));
	}

	@Test
	void mapsTheInstantFailureDlrAndDiscardsAnUnknownMessageId() throws Exception {
		assertTrue(dmCall(refused).contains("status=FAILED&gateway_id=566"), dmCall(refused));
		assertEquals(statusMapId("566", "1001", "API"), dlrRow(refused).get("status_map_id"));
		// The row search looks for the 9-prefixed id in response_text, which must match nothing.
		assertTrue(rows("SELECT * FROM dlr_response_data WHERE response_text LIKE '%9" + unknown + "%'").isEmpty());
	}

	@Test
	void reportsADlrWithoutStatusAndDropsWhatItCannotUse() throws Exception {
		assertNotNull(dmCall(noStatus), "reported without a status");
		assertDroppedBadDlrs("566", unmapped);
	}
}
