/*
 * Checks DlrConsumer565, which takes form posts keyed by SmsSid resolved through 565_REF_ID_MAP.
 * The tests show that only final statuses reach DM, that a non-final sent status still gets a row
 * and keeps its map entry, and that an SID with no map entry leaves no row. The shared dlr helper
 * is reused by the first-DLR test.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer565Test {

	static String delivered = newRefId(), undelivered = newRefId(), sent = newRefId(), unknown = newRefId(), unmapped = newRefId();

	/** The vendor's DLR post; the 565_REF_ID_MAP entry is put here, as the sender outside this code would. */
	static void dlr(String sid, String refId, String status) throws Exception {
		// A null ref id skips the map put, so the posted SID resolves to nothing.
		if (refId != null) {
			AppConstants.getHazelcastClient().getMap("565_REF_ID_MAP").put(sid, refId);
		}
		// The + before the zone offset is sent percent-encoded as %2B, so that it is not decoded
		// to a space.
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=TZFvk1WLJ0", "SmsSid=" + sid + "&MessageStatus=" + status + "&DateSent=Thu,+10+Dec+2026+04:30:00+%2B0000");
	}

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("565", DlrConsumer565.class, true);
		// An SMX SID with no map entry is posted first.
		dlr("SMX" + unknown, null, "delivered");
		dlr("SM" + sent, sent, "sent");
		dlr("SM" + delivered, delivered, "delivered");
		dlr("SM" + undelivered, undelivered, "undelivered");
		publishBadDlrs("565", unmapped);
	}

	@Test
	void callsDmForFinalStatusesAndSavesEveryDlr() throws Exception {
		assertTrue(dmCall(delivered).contains("delivery_time=2026-12-10+10%3A00%3A00&status=DELIVERED&gateway_id=565&"), dmCall(delivered));
		assertEquals(statusMapId("565", "delivered", "DLR"), dlrRow(delivered).get("status_map_id"));
		// undelivered reaches DM as FAILED.
		assertTrue(dmCall(undelivered).contains("status=FAILED"));
		assertEquals(statusMapId("565", "sent", "DLR"), dlrRow(sent).get("status_map_id"));
		// sent gets a row but no DM call.
		assertTrue(stubCalls("transaction_id=" + sent).isEmpty());
		// The map entry for sent is still there after its row is saved.
		assertEquals(sent, AppConstants.getHazelcastClient().getMap("565_REF_ID_MAP").get("SM" + sent));
	}

	@Test
	void discardsAnSidThatNoMapHolds() throws Exception {
		// The result is unused; the unknown SID is checked after undelivered's row has been read.
		dlrRow(undelivered);
		assertTrue(rows("SELECT * FROM dlr_response_data WHERE response_text LIKE '%SMX" + unknown + "%'").isEmpty());
	}

	@Test
	void dropsWhatItCannotUse() throws Exception {
		assertDroppedBadDlrs("565", unmapped);
	}
}
