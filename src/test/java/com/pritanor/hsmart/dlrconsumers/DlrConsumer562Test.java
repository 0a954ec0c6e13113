/*
 * Checks DlrConsumer562, which takes vendor DLRs as GET requests. The messageid is resolved
 * through 562_REF_ID_MAP using the SB prefix. Setup first sends an unknown id, then delivered and
 * failed DLRs, an instant refusal, a DLR without status, and bad DLRs. The tests check the DM
 * calls and rows, that the unknown id leaves no trace, that a statusless DLR is still reported,
 * and that the bad DLRs are dropped.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer562Test {

	static String delivered = newRefId(), failed = newRefId(), refused = newRefId(), unknown = newRefId(), noStatus = newRefId(), unmapped = newRefId();

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("562", DlrConsumer562.class, true);
		// The key is the messageid the vendor sends (SB plus the ref id), mapped to the ref id.
		AppConstants.getHazelcastClient().getMap("562_REF_ID_MAP").put("SB" + delivered, delivered);
		AppConstants.getHazelcastClient().getMap("562_REF_ID_MAP").put("SB" + failed, failed);
		// SBX plus the ref id matches no key, so this DLR is the one asserted to leave neither a
		// stub call nor a row.
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=QWCsh8TIG7&messageid=SBX" + unknown + "&status=DELIVERED&delivery_time=2026-12-10+11:29:00");
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=QWCsh8TIG7&messageid=SB" + delivered + "&status=DELIVERED&delivery_time=2026-12-10+11:30:00");
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=QWCsh8TIG7&messageid=SB" + failed + "&status=FAILED&delivery_time=2026-12-10+11:31:00");
		publishInstantDlr("562", refused, "400");
		AppConstants.getHazelcastClient().getMap("562_REF_ID_MAP").put("SB" + noStatus, noStatus);
		// This DLR has a map entry and a time but no status parameter.
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=QWCsh8TIG7&messageid=SB" + noStatus + "&delivery_time=2026-12-10+11:32:00");
		publishBadDlrs("562", unmapped);
	}

	@Test
	void mapsVendorDlrsToDmCallsAndRows() throws Exception {
		// The DM call's delivery_time is asserted as 10:00:00 even though the vendor sent
		// 11:30:00.
		assertTrue(dmCall(delivered).contains("delivery_time=2026-12-10+10%3A00%3A00&status=DELIVERED&gateway_id=562&"), dmCall(delivered));
		assertEquals(statusMapId("562", "DELIVERED", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertTrue(dmCall(failed).contains("status=FAILED"));
		assertEquals(statusMapId("562", "FAILED", "DLR"), dlrRow(failed).get("status_map_id"));
	}

	@Test
	void mapsTheInstantFailureDlrAndDiscardsAnUnknownMessageId() throws Exception {
		assertTrue(dmCall(refused).contains("status=FAILED&gateway_id=562"), dmCall(refused));
		assertEquals(statusMapId("562", "400", "API"), dlrRow(refused).get("status_map_id"));
		// The stub-call search text is the percent-encoded form of the messageid field, so both
		// checks look for the SBX id: the first in recorded stub requests, the second in saved
		// response text.
		assertTrue(stubCalls("messageid%22%3A%22SBX" + unknown).isEmpty() && rows("SELECT * FROM dlr_response_data WHERE response_text LIKE '%SBX" + unknown + "%'").isEmpty());
	}

	@Test
	void reportsADlrWithoutStatusAndDropsWhatItCannotUse() throws Exception {
		// assertNotNull passes whatever the call's content, as long as a call for noStatus was
		// recorded.
		assertNotNull(dmCall(noStatus), "reported without a status");
		assertDroppedBadDlrs("562", unmapped);
	}
}
