/*
 * Checks DlrConsumer564. Vendor DLRs are posted with mtMessageId and resolved through
 * 564_REF_ID_MAP with a 7 prefix. An MO post with text and source, but no mtMessageId, is also
 * sent, and must leave no row. Further cases cover an instant refusal coded 1_E05 and bad DLRs.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer564Test {

	static String delivered = newRefId(), failed = newRefId(), refused = newRefId(), mo = newRefId(), unmapped = newRefId();

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("564", DlrConsumer564.class, true);
		// The key is the mtMessageId the vendor posts, which is 7 followed by the ref id.
		AppConstants.getHazelcastClient().getMap("564_REF_ID_MAP").put("7" + delivered, delivered);
		AppConstants.getHazelcastClient().getMap("564_REF_ID_MAP").put("7" + failed, failed);
		// This post carries no mtMessageId, only text and source.
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=SYEuj0VKI9", "text=MO+reply+" + mo + "&source=60123");
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=SYEuj0VKI9", "mtMessageId=7" + delivered + "&mtStatus=DELIVRD&networkSubmitTime=2026-12-10+12:30:00");
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=SYEuj0VKI9", "mtMessageId=7" + failed + "&mtStatus=UNDELIV&networkSubmitTime=2026-12-10+12:31:00");
		publishInstantDlr("564", refused, "1_E05");
		publishBadDlrs("564", unmapped);
	}

	@Test
	void mapsVendorDlrsToDmCallsAndRowsAndSkipsMoMessages() throws Exception {
		// The time posted is 12:30:00, but the DM call is asserted to carry 10:00:00.
		assertTrue(dmCall(delivered).contains("delivery_time=2026-12-10+10%3A00%3A00&status=DELIVERED&gateway_id=564&"), dmCall(delivered));
		assertEquals(statusMapId("564", "DELIVRD", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertTrue(dmCall(failed).contains("status=FAILED"));
		assertEquals(statusMapId("564", "UNDELIV", "DLR"), dlrRow(failed).get("status_map_id"));
		// No row's response_text may contain the MO text, with its + signs decoded to spaces.
		assertTrue(rows("SELECT * FROM dlr_response_data WHERE response_text LIKE '%MO reply " + mo + "%'").isEmpty());
	}

	@Test
	void mapsTheInstantFailureDlr() throws Exception {
		assertTrue(dmCall(refused).contains("status=FAILED&gateway_id=564"), dmCall(refused));
		// The instant code 1_E05 is used as-is as the status key, with type API.
		assertEquals(statusMapId("564", "1_E05", "API"), dlrRow(refused).get("status_map_id"));
	}

	@Test
	void dropsWhatItCannotUse() throws Exception {
		assertDroppedBadDlrs("564", unmapped);
	}
}
