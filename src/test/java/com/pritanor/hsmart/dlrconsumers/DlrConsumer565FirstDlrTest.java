/*
 * Checks DlrConsumer565FirstDlr with one delivered DLR posted through DlrConsumer565Test's helper.
 * It asserts that DM receives DELIVERED, that the row maps through the lowercase vendor status,
 * and that the bad DLRs are dropped.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer565FirstDlrTest {

	static String delivered = newRefId(), unmapped = newRefId();

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("565", DlrConsumer565FirstDlr.class, true);
		// The SID, SM plus the ref id, is put into 565_REF_ID_MAP before the post.
		DlrConsumer565Test.dlr("SM" + delivered, delivered, "delivered");
		publishBadDlrs("565", unmapped);
	}

	@Test
	void reportsEachDlrAndDropsWhatItCannotUse() throws Exception {
		assertTrue(dmCall(delivered).contains("status=DELIVERED&gateway_id=565&"), dmCall(delivered));
		// The status key stays lowercase, delivered, matching the case of the vendor status.
		assertEquals(statusMapId("565", "delivered", "DLR"), dlrRow(delivered).get("status_map_id"));
		assertDroppedBadDlrs("565", unmapped);
	}
}
