/*
 * Runs gateway 561 end to end through the receiver, SmsConsumer561MultipartCheck and
 * SmsConsumer561Multipart, then checks the vendor calls, the stats on hsmart.smsdata.561 and the
 * DLR queue. Setup sends a short, a long and a refused message. It also publishes one Unicode
 * payload straight onto the after-check queue, which skips the check stage and so gets no prefix.
 * The multipart consumer starts last so that all of this is waiting for it.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Main;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer561MultipartTest {

	static String shortRef, longRef, failed, shortMsisdn = newMsisdn(), longMsisdn = newMsisdn(), unicodeMsisdn = newMsisdn();
	static Map<String, JSONObject> data, dlrs;

	@BeforeAll
	static void run() throws Exception {
		purge("hsmart.smsrecv", "hsmart.smsrecv.561", "561");
		purge("hsmart.smsrecv_after_multipart_check", "hsmart.smsrecv.561_after_multipart_check", "561");
		purge("hsmart.smsdata", "hsmart.smsdata.561", "561");
		purge("hsmart.dlrrecv", "hsmart.dlrrecv.561", "561");
		startMain(Main.class, "SMS_RECEIVER");
		shortRef = sendSms("561", shortMsisdn, "Short one", "1");
		longRef = sendSms("561", longMsisdn, SmsConsumer561MultipartCheckTest.LONG, "1");
		failed = sendSms("561", "6012abc", "No number", "1");
		startMain(SmsConsumer561MultipartCheck.class);
		// a Unicode part whose first character is at or above U+8000, as it stands on the queue
		publish("hsmart.smsrecv_after_multipart_check", "hsmart.smsrecv.561_after_multipart_check", "561", "ref_id#KV#" + newRefId()
				+ "#GS#gateway_id#KV#561#GS#message#KV#%E8%AA%9E#GS#msisdn#KV#" + unicodeMsisdn + "#GS#sender_id#KV#HSMART#GS#message_type#KV#2");
		startMain(SmsConsumer561Multipart.class);
		// Five stats messages are expected: one each for the short, refused and Unicode sends, and
		// two for the long one. byRefId keeps five keys because the second long part has its own
		// ref id.
		data = byRefId(drain("hsmart.smsdata.561", 5, 30000));
		dlrs = byRefId(drain("hsmart.dlrrecv.561", 1, 5000));
	}

	@Test
	void sendsEachPartWithItsUserHeader() throws Exception {
		// The RM0.00 prefix here was added by the check stage.
		assertTrue(stubCalls(shortMsisdn).get(0).contains("Message=RM0.00+Short+one&"), stubCalls(shortMsisdn).get(0));
		assertVendorAccount("561", stubCalls(shortMsisdn).get(0), data.get(shortRef).getString("uri"));
		List<String> parts = stubCalls(longMsisdn);
		assertEquals(2, parts.size());
		// UserHeader carries a one- or two-digit reference, then the part count and number: 02
		// then 01, and 02 then 02.
		assertTrue(parts.get(0).matches(".*UserHeader=050003[0-9a-f]{1,2}0201.*") && parts.get(1).matches(".*UserHeader=050003[0-9a-f]{1,2}0202.*"), parts.toString());
		assertEquals(5, data.size());
		// 0x8a9e is above 0x7fff, so a signed 16-bit rendering would come out negative. The exact
		// 8a9e checks that each unit is written unsigned.
		assertTrue(stubCalls(unicodeMsisdn).get(0).contains("Message=8a9e&"), "UTF-16 in hex, unsigned: " + stubCalls(unicodeMsisdn).get(0));
		JSONObject stats = data.get(longRef);
		// The long message's first part keeps longRef, so its stats are found under that key.
		assertEquals("01010", stats.getString("api_call_status"));
		assertEquals(longRef, refIdMap("561", stats.getString("msg_id")));
	}

	@Test
	void sendsTheInstantFailureDlrOnARefusal() {
		assertEquals("01011", data.get(failed).getString("api_call_status"));
		assertEquals("01011", dlrs.get(failed).getString("status"));
		assertEquals("API", dlrs.get(failed).getString("dlr_type"));
		assertEquals(1, dlrs.size());
	}
}
