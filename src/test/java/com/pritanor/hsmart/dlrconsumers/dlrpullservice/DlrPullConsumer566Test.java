/*
 * Runs SmsConsumer566 to send two messages, queues a pull request with an id the vendor does not
 * know, and starts DlrPullConsumer566. It then drains two messages from the 566 queue within 30 s.
 * The tests check that the DLR-type messages are the two sent messages' deliveries. They also
 * check that the unknown id is asked about exactly once and yields no DLR.
 */
package com.pritanor.hsmart.dlrconsumers.dlrpullservice;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Utilities;
import com.pritanor.hsmart.smsconsumers.SmsConsumer566;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrPullConsumer566Test {

	static SmsRun run;
	/**
	 * unknownId is 9 followed by up to eight digits of nanoTime, for example 9 then 12345678 gives
	 * 912345678, which fits Long.parseLong.
	 */
	static String unknownRef = newRefId(), unknownId = "9" + System.nanoTime() % 100000000L;
	static List<String> dlrs;

	@BeforeAll
	static void run() throws Exception {
		run = runSmsConsumer("566", SmsConsumer566.class, false);
		publish("hsmart.dlrpullservice", "hsmart.dlrpullservice.566", "566",
				Utilities.encrypt(new JSONObject().put("ref_id", unknownRef).put("pull_id", Long.parseLong(unknownId)).toString()));
		startMain(DlrPullConsumer566.class);
		dlrs = drain("hsmart.dlrrecv.566", 2, 30000);
	}

	@Test
	void putsTheDeliveryOfEachSentMessageOnTheDlrQueue() throws Exception {
		// These are the msg_id values from the two sent messages' data, which are what the DLRs'
		// messageId must match.
		List<String> ids = List.of(run.data.get(run.first).getString("msg_id"), run.data.get(run.second).getString("msg_id"));
		int delivered = 0;
		for (String body : dlrs) {
			JSONObject dlr = new JSONObject(Utilities.decrypt(body));
			// Only messages whose dlr_type is DLR are counted and checked; any other message
			// drained from the queue is skipped.
			if ("DLR".equals(dlr.getString("dlr_type"))) {
				assertEquals("1000", dlr.getString("status"));
				assertEquals("566", dlr.getString("gateway_id"));
				// messageId is read with get and toString, so it matches whether it is stored as a
				// string or a number.
				assertTrue(ids.contains(dlr.get("messageId").toString()), dlr.toString());
				delivered++;
			}
		}
		assertEquals(2, delivered);
	}

	@Test
	void dropsAMessageIdTheVendorDoesNotKnow() throws Exception {
		// The unknown id must appear in exactly one stub request, counting both the plain and the
		// xmlns="" forms of the messageId element.
		assertEquals(1, stubCalls("<messageId>" + unknownId + "</messageId>").size() + stubCalls("<messageId xmlns=\"\">" + unknownId).size());
		assertTrue(stubCalls("<messageId xmlns=\"\">" + unknownId).get(0).contains(">hsmart-566</username><password xmlns=\"\">secret-566<"));
		assertTrue(dlrs.stream().noneMatch(b -> Utilities.decrypt(b).contains(unknownId)));
	}
}
