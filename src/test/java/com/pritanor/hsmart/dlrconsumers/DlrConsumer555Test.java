/*
 * Starts the DLR receiver, DlrConsumer555 and DlrDataConsumer for gateway 555. It sends instant
 * DLRs through /publishDlr: a refused one, one without a status, one without a time and one with
 * an unreadable time. It then checks the DM calls, the saved rows and the empty queue.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Utilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer555Test {

	static String refused = newRefId(), noStatus = newRefId(), noTime = newRefId();

	/**
	 * The + becomes a space once the receiver decodes the query, giving 2026-12-10 10:00:00.
	 */
	static final String TIME = "&delivery_time=2026-12-10+10:00:00";

	/** The instant DLR as SmsConsumer555 sends it to /publishDlr. */
	static void instantDlr(String refId, String params) throws Exception {
		// The ref_id is the encrypted refId_555, and the remaining parameters are those of an
		// instant API DLR.
		httpGet("http://127.0.0.1:8082/publishDlr?ref_id=" + Utilities.encrypt(refId + "_555") + params + "&gateway_id=555&transaction_id=" + refId
				+ "&error_code=1&dlr_type=instant-API");
	}

	@BeforeAll
	static void run() throws Exception {
		// The receiver is started because these DLRs arrive through /publishDlr.
		startDlrPrograms("555", DlrConsumer555.class, true);
		instantDlr(refused, "&status=1" + TIME);
		instantDlr(noStatus, TIME);
		instantDlr(noTime, "&status=1");
		// delivery_time=yesterday can't be read, so this DLR is dropped.
		instantDlr(newRefId(), "&status=1&delivery_time=yesterday");
	}

	@Test
	void mapsTheInstantDlrToADmCallAndARow() throws Exception {
		String call = dmCall(refused);
		// Status 1 of type API is reported to DM as FAILED.
		assertTrue(call.contains("delivery_time=2026-12-10+10%3A00%3A00&status=FAILED&gateway_id=555&transaction_id=" + refused), call);
		assertEquals(statusMapId("555", "1", "API"), dlrRow(refused).get("status_map_id"));
	}

	@Test
	void fallsBackToTheDefaultStatus() throws Exception {
		assertTrue(dmCall(noStatus).contains("status=UNKNOWN"), dmCall(noStatus));
		// A missing status falls back to vendor status 6 of type DLR, not to an API status.
		assertEquals(statusMapId("555", "6", "DLR"), dlrRow(noStatus).get("status_map_id"));
	}

	@Test
	void takesTheArrivalTimeWhenTheDlrHasNoneAndDropsATimeItCannotRead() throws Exception {
		// A row exists although the DLR had no delivery_time, so the arrival time stands in for
		// it.
		assertEquals(statusMapId("555", "1", "API"), dlrRow(noTime).get("status_map_id"));
		assertEquals(0, messagesLeft("hsmart.dlrrecv.555"));
	}
}
