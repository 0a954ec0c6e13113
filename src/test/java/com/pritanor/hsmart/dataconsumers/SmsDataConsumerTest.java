/*
 * Runs gateway 562's SMS consumer through runSmsConsumer, then republishes its call stats along
 * with an unreadable message and a copy whose uri key is renamed. It starts SmsDataConsumer and
 * checks that exactly one sms_request_data row exists per original request and that the queue ends
 * empty.
 */
package com.pritanor.hsmart.dataconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pritanor.hsmart.smsconsumers.SmsConsumer562;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SmsDataConsumerTest {

	@Test
	void savesOneRowPerVendorCall() throws Exception {
		// Set before any program starts, so SmsDataConsumer finds it when started below.
		System.setProperty("gateway_id", "562");
		SmsRun run = runSmsConsumer("562", SmsConsumer562.class, false);
		// The drain took the stats off the smsdata queue, so they are published again for
		// SmsDataConsumer to consume.
		for (String refId : run.data.keySet()) {
			publish("hsmart.smsdata", "hsmart.smsdata.562", "562", com.pritanor.hsmart.Utilities.encrypt(run.data.get(refId).toString()));
		}
		publish("hsmart.smsdata", "hsmart.smsdata.562", "562", "unreadable");
		// A copy of the first stats under a new ref_id, with uri renamed to url, lacks a field and
		// must not give a row.
		publish("hsmart.smsdata", "hsmart.smsdata.562", "562", com.pritanor.hsmart.Utilities.encrypt(new org.json.JSONObject(run.data.get(run.first).toString())
				.put("ref_id", newRefId()).toString().replace("\"uri\"", "\"url\"")));
		startMain(SmsDataConsumer.class);
		List<Map<String, String>> rows = waitFor(() -> rows("SELECT * FROM sms_request_data WHERE ref_id IN ('" + run.first + "','" + run.second
				+ "','" + run.failed + "') ORDER BY ref_id"), r -> r.size() == 3, 20000);
		assertEquals(3, rows.size());
		// Indexes 0 and 2 assume that the three ref_ids sort in the order the requests were sent.
		Map<String, String> first = rows.get(0), failed = rows.get(2);
		assertEquals("562", first.get("gateway_id"));
		assertEquals("200", first.get("api_call_status"));
		assertEquals(run.data.get(run.first).getString("msg_id"), first.get("msg_id"));
		assertEquals(run.data.get(run.first).getString("uri"), first.get("uri"));
		// The request the vendor refused (number 6012abc) is still saved, with status 400 and the
		// error text.
		assertEquals("400", failed.get("api_call_status"));
		assertEquals("Missing msisdn or message", failed.get("api_call_error_text"));
		assertEquals(0, messagesLeft("hsmart.smsdata.562"), "what can't be read or lacks a field is dropped, not requeued");
	}
}
