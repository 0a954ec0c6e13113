/*
 * Runs gateway 557 messages through the SMS receiver, the DLR receiver and SmsConsumer1000, then
 * checks the vendor calls, the sms_request_data rows and the instant failure DLR. The @BeforeAll
 * step clears both queue sets, starts the receivers and queues three messages and one malformed
 * payload. Only then does it start the consumer, so everything is already waiting when it begins.
 * Both tests read the static results that step leaves.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Main;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer1000Test {

	/**
	 * Only firstMsisdn gets a value here. The three ref ids are filled in by run(), and
	 * firstMsisdn is kept so the vendor call for the first message can be found later.
	 */
	static String first, second, failed, firstMsisdn = newMsisdn();
	static List<String> dlrs;

	@BeforeAll
	static void run() throws Exception {
		purge("hsmart.smsrecv", "hsmart.smsrecv.557", "557");
		purge("hsmart.dlrrecv", "hsmart.dlrrecv.557", "557");
		startMain(Main.class, "SMS_RECEIVER");
		startMain(Main.class, "DLR_RECEIVER");
		first = sendSms("557", firstMsisdn, "Hello {there}", "1");
		second = sendSms("557", newMsisdn(), "Second one", "1");
		// The letters in this number make the send fail, and that failure is the one DLR the setup
		// waits for.
		failed = sendSms("557", "6012abc", "No number", "1");
		// This raw payload has a ref id and an empty message value and no other fields. The first
		// test expects the queue to end empty, so the consumer must take it off rather than leave
		// it there.
		publish("hsmart.smsrecv", "hsmart.smsrecv.557", "557", "ref_id#KV#" + newRefId() + "#GS#message#KV#");
		startMain(SmsConsumer1000.class);
		dlrs = drain("hsmart.dlrrecv.557", 1, 20000);
	}

	@Test
	void sendsEachMessageToNexmoAndSavesItsOwnRow() throws Exception {
		String call = stubCalls(firstMsisdn).get(0);
		assertTrue(call.contains("callback=http%3A%2F%2F127.0.0.1%3A8082%2FpublishDlr%3Fref_id%3D"), call);
		// Ref ids rise with each send, so ordering by ref_id puts first, second and failed at rows
		// 0, 1 and 2. waitFor repeats the query until three rows appear or 20000 ms pass.
		List<Map<String, String>> rows = waitFor(() -> rows("SELECT * FROM sms_request_data WHERE ref_id IN ('" + first + "','" + second
				+ "','" + failed + "') ORDER BY ref_id"), r -> r.size() == 3, 20000);
		assertEquals(3, rows.size());
		assertEquals("0", rows.get(0).get("api_call_status"));
		assertEquals("557", rows.get(0).get("gateway_id"));
		assertTrue(rows.get(1).get("msg_id").startsWith("0A"));
		assertVendorAccount("557", call, rows.get(0).get("uri"));
		assertEquals("Hello {there}", callParam(call, "text"));
		assertEquals("2", rows.get(2).get("api_call_status"));
		assertEquals(0, messagesLeft("hsmart.smsrecv.557"), "a payload part without its value is dropped");
	}

	@Test
	void sendsTheInstantFailureDlrThroughPublishDlrInTwentyFourHourTime() {
		assertEquals(1, dlrs.size());
		Map<String, String> dlr = parsePayload(dlrs.get(0));
		assertEquals(failed, dlr.get("ref_id"));
		assertEquals("557", dlr.get("gateway_id"));
		assertEquals("2", dlr.get("status"));
		assertEquals("instant", dlr.get("dlr_type"));
		// The first eight scts characters are the two-digit year, month, day and 24-hour hour, so
		// a DLR made at 3 pm must read 15 there, not 03.
		assertEquals(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHH")), dlr.get("scts").substring(0, 8));
	}
}
