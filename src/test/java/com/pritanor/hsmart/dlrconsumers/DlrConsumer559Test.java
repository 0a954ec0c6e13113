/*
 * Covers DlrConsumer559, which takes DLRs as vendor form posts and as instant DLRs. A posted
 * MessageId is resolved to a ref id through 559_REF_ID_MAP. Setup seeds that map, posts delivered
 * and failed DLRs, an instant refusal, a MessageId the map lacks and one post without a date, and
 * then publishes bad DLRs. The tests check DM calls, row mappings and the dropping of bad input.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer559Test {

	static String delivered = newRefId(), failed = newRefId(), refused = newRefId(), unknown = newRefId(), noTime = newRefId(), unmapped = newRefId();

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("559", DlrConsumer559.class, true);
		// Keys are the MessageId the vendor will post, here the ref id with a 9 in front; values
		// are the ref id that rows and DM calls are keyed by.
		AppConstants.getHazelcastClient().getMap("559_REF_ID_MAP").put("9" + delivered, delivered);
		AppConstants.getHazelcastClient().getMap("559_REF_ID_MAP").put("9" + failed, failed);
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=NTZpe5QFD4", "MessageId=9" + delivered + "&delivery_status=DELIVERED&delivery_date=2026-12-10+11:30:00.250");
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=NTZpe5QFD4", "MessageId=9" + failed + "&delivery_status=FAILED&delivery_date=2026-12-10+11:31:00.000");
		publishInstantDlr("559", refused, "0");
		// noTime is put into the map only after the earlier posts, and just before its own post.
		AppConstants.getHazelcastClient().getMap("559_REF_ID_MAP").put("9" + noTime, noTime);
		// The 8 prefix means this MessageId matches no key in the map.
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=NTZpe5QFD4", "MessageId=8" + unknown + "&delivery_status=DELIVERED&delivery_date=2026-12-10+11:32:00.000");
		// This post has no delivery_date.
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=NTZpe5QFD4", "MessageId=9" + noTime + "&delivery_status=DELIVERED");
		publishBadDlrs("559", unmapped);
	}

	@Test
	void mapsPostedDlrsToDmCallsAndRows() throws Exception {
		// vendor_dlr_time is asserted separately below.
		assertTrue(dmCall(delivered).contains("delivery_time=2026-12-10+10%3A00%3A00&status=DELIVERED&gateway_id=559&"), dmCall(delivered));
		assertEquals(statusMapId("559", "DELIVERED", "DLR"), dlrRow(delivered).get("status_map_id"));
		// The vendor time 11:30:00.250 is saved without its fraction, as 11:30:00.
		assertEquals("2026-12-10 11:30:00", dlrRow(delivered).get("vendor_dlr_time"));
		assertTrue(dmCall(failed).contains("status=FAILED"));
		assertEquals(statusMapId("559", "FAILED", "DLR"), dlrRow(failed).get("status_map_id"));
	}

	@Test
	void mapsTheInstantFailureDlr() throws Exception {
		assertTrue(dmCall(refused).contains("status=FAILED&gateway_id=559"), dmCall(refused));
		assertEquals(statusMapId("559", "0", "API"), dlrRow(refused).get("status_map_id"));
	}

	@Test
	void takesADlrWithoutTimeAndDropsAnUnknownMessageIdAndWhatItCannotUse() throws Exception {
		// A post with no date still gets a row mapped through DELIVERED.
		assertEquals(statusMapId("559", "DELIVERED", "DLR"), dlrRow(noTime).get("status_map_id"));
		assertDroppedBadDlrs("559", unmapped);
	}
}
