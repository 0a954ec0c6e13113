/*
 * Runs DlrConsumer561 together with DmDlrApiCaller, so a DLR's DM call is made by the caller
 * program rather than by the consumer itself. Setup purges the DM queue so stale payloads cannot
 * produce calls, starts both programs, and sends posted, instant, unreadable and bad-time DLRs.
 * The tests check DM calls, rows, the stored response text and an empty 561 queue.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer561Test {

	static String delivered = newRefId(), failed = newRefId(), refused = newRefId();

	@BeforeAll
	static void run() throws Exception {
		// Purging the DM queue first means only payloads made in this run can reach the DM stub.
		purge("hsmart.dmdlr", "hsmart.dmdlr", "dm_api");
		startDlrPrograms("561", DlrConsumer561.class, true);
		startMain(DmDlrApiCaller.class);
		AppConstants.getHazelcastClient().getMap("561_REF_ID_MAP").put("MX" + delivered, delivered);
		AppConstants.getHazelcastClient().getMap("561_REF_ID_MAP").put("MX" + failed, failed);
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=PVBrg7SHF6", "MsgID=MX" + delivered + "&Status=DELIVRD&StatusTimestamp=2026-12-10+12:30:00");
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=PVBrg7SHF6", "MsgID=MX" + failed + "&Status=UNDELIV&StatusTimestamp=2026-12-10+12:31:00");
		publishInstantDlr("561", refused, "01011");
		// The body is neither encrypted nor a payload.
		publish("hsmart.dlrrecv", "hsmart.dlrrecv.561", "561", "unreadable");
		// This instant DLR carries an unreadable time.
		publishInstantDlr("561", newRefId(), "01011", "yesterday");
	}

	@Test
	void handsEachDlrToDmDlrApiCallerAndSavesItsRow() throws Exception {
		// 12:30:00 is posted, yet the DM call is asserted to carry 10:00:00; only the row's
		// vendor_dlr_time keeps the posted time.
		assertTrue(dmCall(delivered).contains("delivery_time=2026-12-10+10%3A00%3A00&status=DELIVERED&gateway_id=561&"), dmCall(delivered));
		assertEquals(statusMapId("561", "DELIVRD", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertEquals("2026-12-10 12:30:00", dlrRow(delivered).get("vendor_dlr_time"));
		// UNDELIV is reported as FAILED, but the row maps through UNDELIV.
		assertTrue(dmCall(failed).contains("status=FAILED"));
		assertEquals(statusMapId("561", "UNDELIV", "DLR"), dlrRow(failed).get("status_map_id"));
		// The row's response_text must not contain the #GS# separator that the DM queue payload
		// uses.
		assertTrue(!dlrRow(delivered).get("response_text").contains("#GS#"));
	}

	@Test
	void mapsTheInstantFailureDlr() throws Exception {
		assertTrue(dmCall(refused).contains("status=FAILED&gateway_id=561"), dmCall(refused));
		assertEquals(statusMapId("561", "01011", "API"), dlrRow(refused).get("status_map_id"));
	}

	@Test
	void dropsWhatItCannotRead() throws Exception {
		// The result is unused; the 561 queue is counted after it, and the unreadable and bad-time
		// DLRs must not remain on it.
		dlrRow(refused);
		assertEquals(0, messagesLeft("hsmart.dlrrecv.561"));
	}
}
