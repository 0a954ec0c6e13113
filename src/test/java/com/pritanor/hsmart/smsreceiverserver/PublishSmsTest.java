/*
 * Drives the SMS receiver's publishSms HTTP endpoint on port 8081 and reads what lands on
 * hsmart.smsrecv.557. The first test checks that valid requests are queued as #GS#/#KV# payloads
 * with consecutive ref ids. The second checks that bad requests get a 400 with a code and queue
 * nothing. The third starts Main in a fresh JVM with no mode argument or a wrong one and checks
 * the logged messages. The queue is purged and the receiver started once for all three tests.
 */
package com.pritanor.hsmart.smsreceiverserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.HsmartTestSupport;
import com.pritanor.hsmart.Main;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PublishSmsTest {

	static final String URL = "http://127.0.0.1:8081/publishSms?";

	@BeforeAll
	static void start() throws Exception {
		HsmartTestSupport.purge("hsmart.smsrecv", "hsmart.smsrecv.557", "557");
		HsmartTestSupport.startMain(Main.class, "SMS_RECEIVER");
	}

	@Test
	void publishesEachRequestOnItsGatewayQueue() throws Exception {
		HttpResponse<String> first = HsmartTestSupport.httpGet(URL + "mobile_number=60123456789&message_type=1&message=Hello%20there&gateway_id=557&sender_id=HSMART&priority=1");
		HttpResponse<String> second = HsmartTestSupport.httpGet(URL + "mobile_number=60123450000&message_type=2&message=Second&gateway_id=557&sender_id=HSMART&priority=2");
		assertEquals(200, first.statusCode(), first.body());
		assertEquals(200, second.statusCode(), second.body());
		// The request id is taken from the response XML by replacing the whole body with the
		// digits inside requestid.
		String firstId = first.body().replaceAll(".*<requestid>(\\d+)</requestid>.*", "$1");
		List<String> queued = HsmartTestSupport.drain("hsmart.smsrecv.557", 2, 5000);
		assertEquals(2, queued.size());
		Map<String, String> payload = HsmartTestSupport.parsePayload(queued.get(0));
		assertEquals(firstId, payload.get("ref_id"));
		assertEquals("557", payload.get("gateway_id"));
		// The request's Hello%20there arrives decoded and is stored re-encoded, with + for the
		// space.
		assertEquals("Hello+there", payload.get("message"));
		assertEquals("60123456789", payload.get("msisdn"));
		assertEquals("HSMART", payload.get("sender_id"));
		assertEquals("1", payload.get("message_type"));
		// The second request's ref id must be the first's plus one.
		assertEquals(Long.parseLong(firstId) + 1, Long.parseLong(HsmartTestSupport.parsePayload(queued.get(1)).get("ref_id")));
	}

	@Test
	void refusesAMissingFieldAnUnknownGatewayAndASeparator() throws Exception {
		// There are four refusals: an empty mobile_number, no priority, a sender_id that holds the
		// #GS# separator once decoded, and an unknown gateway. The first three share
		// HSMART_PUBSMS_1003, and the last gets 1002.
		HttpResponse<String> empty = HsmartTestSupport.httpGet(URL + "mobile_number=&message_type=1&message=Hi&gateway_id=557&sender_id=HSMART&priority=1");
		HttpResponse<String> missing = HsmartTestSupport.httpGet(URL + "mobile_number=601&message_type=1&message=Hi&gateway_id=557&sender_id=HSMART");
		HttpResponse<String> separator = HsmartTestSupport.httpGet(URL + "mobile_number=601&message_type=1&message=Hi&gateway_id=557&sender_id=A%23GS%23B&priority=1");
		HttpResponse<String> unknown = HsmartTestSupport.httpGet(URL + "mobile_number=601&message_type=1&message=Hi&gateway_id=999&sender_id=HSMART&priority=1");
		for (HttpResponse<String> response : List.of(empty, missing, separator)) {
			assertEquals(400, response.statusCode());
			assertTrue(response.body().contains("<code>HSMART_PUBSMS_1003</code>"), response.body());
		}
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("<code>HSMART_PUBSMS_1002</code>"), unknown.body());
		// Expecting zero messages within 500 ms checks that none of the refused requests reached
		// the queue.
		assertEquals(0, HsmartTestSupport.drain("hsmart.smsrecv.557", 0, 500).size());
	}

	@Test
	void logsTheMissingAndTheWrongArgument() throws Exception {
		HsmartTestSupport.loadConfig();
		// The second element of each result holds the output that is searched for the expected log
		// text.
		String[] none = HsmartTestSupport.runInNewJvm(Main.class, 12);
		String[] wrong = HsmartTestSupport.runInNewJvm(Main.class, 12, "FAX_RECEIVER");
		assertTrue(none[1].contains(AppConstants.getApplicationCodeMessage("HSMART_GEN_1008")), none[1]);
		assertTrue(wrong[1].contains(AppConstants.getApplicationCodeMessage("HSMART_GEN_1009")), wrong[1]);
	}
}
