/*
 * Runs SmsConsumer563 to send two messages, queues a pull request for a ref id the vendor does not
 * report, and starts DlrPullConsumer563. It then drains two DLRs from the 563 queue within 30 s.
 * The tests check that the two DLRs match the sent messages, that the unknown reference is asked
 * about again and again, and that it never yields a DLR.
 */
package com.pritanor.hsmart.dlrconsumers.dlrpullservice;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Utilities;
import com.pritanor.hsmart.smsconsumers.SmsConsumer563;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrPullConsumer563Test {

	static SmsRun run;
	static String unknown = newRefId();
	static Map<String, JSONObject> dlrs;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("563", SmsConsumer563.class, false);
		// The pull request is encrypted JSON holding only the unknown ref id.
		publish("hsmart.dlrpullservice", "hsmart.dlrpullservice.563", "563", Utilities.encrypt(new JSONObject().put("ref_id", unknown).toString()));
		startMain(DlrPullConsumer563.class);
		// drain waits up to 30000 ms for two messages; byRefId keys them by ref id, so the lookups
		// below work by ref id.
		dlrs = byRefId(drain("hsmart.dlrrecv.563", 2, 30000));
	}

	@Test
	void putsTheReportedDeliveryOfEachSentMessageOnTheDlrQueue() {
		for (String refId : new String[] { run.first, run.second }) {
			JSONObject dlr = dlrs.get(refId);
			assertEquals("DELIVRD", dlr.getString("DeliveryStatus"));
			assertEquals("DLR", dlr.getString("dlr_type"));
			assertEquals("563", dlr.getString("gateway_id"));
			// DeliveryDateTime must read as three slash-separated date parts, then a time with
			// one- or two-digit fields and AM or PM.
			assertTrue(dlr.getString("DeliveryDateTime").matches("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [AP]M"), dlr.toString());
		}
		// Exactly two entries means no DLR came back beyond those for the two sent messages.
		assertEquals(2, dlrs.size());
	}

	@Test
	void keepsAskingForAReferenceTheVendorDoesNotReport() throws Exception {
		// The test waits up to 20 s for at least two requests naming the unknown ref id, which
		// shows it is asked about more than once.
		List<String> asks = waitFor(() -> stubCalls("<ReferenceIds>" + unknown + "</ReferenceIds>"), c -> c.size() >= 2, 20000);
		assertTrue(asks.size() >= 2, asks.toString());
		// The first request must carry the configured user id and password in its XML body.
		assertTrue(asks.get(0).contains("<UserID>hsmart-563</UserID><Password>secret-563</Password>"), asks.get(0));
		assertTrue(!dlrs.containsKey(unknown));
	}
}
