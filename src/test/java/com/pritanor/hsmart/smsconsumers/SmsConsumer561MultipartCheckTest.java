/*
 * Feeds gateway 561 messages through the receiver into SmsConsumer561MultipartCheck and reads what
 * it republishes on the after-check queue. A short message comes back as one payload with the
 * RM0.00 prefix, and a long one comes back as numbered parts. Setup queues four messages in a
 * fixed order and waits for fourteen payloads, which the tests index by position, so the order of
 * the sends must not change.
 */
package com.pritanor.hsmart.smsconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.Main;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmsConsumer561MultipartCheckTest {

	/**
	 * This text must be too long for one part but short enough for two, because the second test
	 * expects exactly parts 1 and 2 of 2.
	 */
	static final String LONG = "This message is long enough to need more than one part, because one English part holds only one hundred and"
			+ " fifty three characters after the prefix that gateway 561 puts in front";
	/**
	 * It holds + and %, which would change if the message were URL-decoded a second time.
	 */
	static final String SIGNS = "1+1=2 at 100%";
	static String shortRef, longRef, signsRef;
	static List<String> parts;

	@BeforeAll
	static void run() throws Exception {
		String queue = "hsmart.smsrecv.561_after_multipart_check";
		purge("hsmart.smsrecv", "hsmart.smsrecv.561", "561");
		purge("hsmart.smsrecv_after_multipart_check", queue, "561");
		startMain(Main.class, "SMS_RECEIVER");
		shortRef = sendSms("561", newMsisdn(), "Short one", "1");
		longRef = sendSms("561", newMsisdn(), LONG, "1");
		signsRef = sendSms("561", newMsisdn(), SIGNS, "1");
		// Eight copies of LONG fill ten parts, bringing the total to 1 + 2 + 1 + 10 = 14 payloads.
		sendSms("561", newMsisdn(), LONG.repeat(8), "1");
		startMain(SmsConsumer561MultipartCheck.class);
		parts = drain(queue, 14, 20000);
	}

	@Test
	void republishesAShortMessageWithThePrefix() throws Exception {
		Map<String, String> single = parsePayload(parts.get(0));
		assertEquals(shortRef, single.get("ref_id"));
		assertEquals("RM0.00 Short one", URLDecoder.decode(single.get("message"), StandardCharsets.UTF_8));
		Map<String, String> signs = parsePayload(parts.get(3));
		assertEquals(signsRef, signs.get("ref_id"));
		assertEquals("RM0.00 " + SIGNS, URLDecoder.decode(signs.get("message"), StandardCharsets.UTF_8), "decoded once");
	}

	@Test
	void splitsALongMessageIntoNumberedParts() throws Exception {
		assertEquals(14, parts.size());
		Map<String, String> first = parsePayload(parts.get(1)), second = parsePayload(parts.get(2));
		assertEquals(longRef, first.get("ref_id"));
		// Every part after the first gets a new, larger ref id, and only the first part keeps the
		// original.
		assertTrue(Long.parseLong(second.get("ref_id")) > Long.parseLong(longRef));
		assertEquals("1", first.get("is_multipart_msg"));
		assertTrue(first.get("part_identifier").endsWith("0201") && second.get("part_identifier").endsWith("0202"), first.get("part_identifier"));
		// The prefix sits only at the start of part 1, and joining the decoded parts gives back
		// the whole text with nothing lost at the cut.
		assertEquals("RM0.00 " + LONG, URLDecoder.decode(first.get("message"), StandardCharsets.UTF_8) + URLDecoder.decode(second.get("message"), StandardCharsets.UTF_8));
		String tenth = parsePayload(parts.get(13)).get("part_identifier");
		// This is the tenth of ten parts. Count and number are two hex digits each, so 10 is
		// written as 0a, not 10.
		assertTrue(tenth.matches("050003[0-9a-f]{2}0a0a"), "hexadecimal reference, count and number: " + tenth);
	}
}
