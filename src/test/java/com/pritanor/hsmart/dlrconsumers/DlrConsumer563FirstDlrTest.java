/*
 * Checks DlrConsumer563FirstDlr with the same pulled-DLR shape that DlrConsumer563Test publishes.
 * It asserts one DM call with its row, and that the bad DLRs are dropped.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer563FirstDlrTest {

	static String delivered = newRefId(), unmapped = newRefId();

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("563", DlrConsumer563FirstDlr.class, false);
		// The helper also puts the ref id into 563_REF_ID_MAP before publishing.
		DlrConsumer563Test.pulledDlr(delivered, "DELIVRD", "12/10/2026 1:30:00 PM");
		publishBadDlrs("563", unmapped);
	}

	@Test
	void reportsEachDlrAndDropsWhatItCannotUse() throws Exception {
		// DELIVRD is reported to DM as DELIVERED.
		assertTrue(dmCall(delivered).contains("status=DELIVERED&gateway_id=563&"), dmCall(delivered));
		assertEquals(statusMapId("563", "DELIVRD", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertDroppedBadDlrs("563", unmapped);
	}
}
