/*
 * Checks DlrConsumer561Direct with one posted DLR and a batch of bad ones. The MsgID is resolved
 * through 561_REF_ID_MAP. The test then asserts that DM is called with the mapped status, that the
 * row is stored, and that the bad DLRs are dropped.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer561DirectTest {

	static String delivered = newRefId(), unmapped = newRefId();

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("561", DlrConsumer561Direct.class, true);
		// The key is the MX-prefixed MsgID the vendor posts, mapped to the plain ref id.
		AppConstants.getHazelcastClient().getMap("561_REF_ID_MAP").put("MX" + delivered, delivered);
		httpPostForm("http://127.0.0.1:8082/DlrPingback/post?gid=PVBrg7SHF6", "MsgID=MX" + delivered + "&Status=DELIVRD&StatusTimestamp=2026-12-10+12:30:00");
		publishBadDlrs("561", unmapped);
	}

	@Test
	void callsDmForEachDlrAndDropsWhatItCannotUse() throws Exception {
		// The vendor status DELIVRD reaches DM as DELIVERED, while the row keeps DELIVRD for its
		// status mapping.
		assertTrue(dmCall(delivered).contains("status=DELIVERED&gateway_id=561&"), dmCall(delivered));
		assertEquals(statusMapId("561", "DELIVRD", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertDroppedBadDlrs("561", unmapped);
	}
}
