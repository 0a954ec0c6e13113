/*
 * Fills gateway 561's DLR data queue with two well-formed encrypted payloads, one unreadable
 * message and one missing fields. It then runs DlrDataConsumer with two threads and checks the
 * saved dlr_response_data rows and that the queue ends empty. Payload fields are joined by #GS#,
 * and each key is separated from its value by #KV#.
 */
package com.pritanor.hsmart.dataconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pritanor.hsmart.Utilities;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrDataConsumerTest {

	/**
	 * Ref ids are fixed at class load, so the setup and every test refer to the same rows.
	 */
	static String first = newRefId(), second = newRefId();

	/** The DLR data that the DLR consumers publish. */
	static void dlrData(String refId, String mapId, String responseText) throws Exception {
		// dlr_timestamp and vendor_dlr_time differ, so the tests can tell which column received
		// which value.
		publish("hsmart.dlrdata", "hsmart.dlrdata.561", "561", Utilities.encrypt("ref_id#KV#" + refId + "#GS#expected_dlr_time_format#KV#yyyy-MM-dd HH:mm:ss"
				+ "#GS#dlr_timestamp#KV#2026-12-10 10:00:00#GS#dm_map_id#KV#" + mapId + "#GS#response_text#KV#" + responseText
				+ "#GS#vendor_dlr_time#KV#2026-12-10 12:30:00"));
	}

	@BeforeAll
	static void run() throws Exception {
		purge("hsmart.dlrdata", "hsmart.dlrdata.561", "561");
		// The response text itself contains #KV#, and the saved row must keep it whole.
		dlrData(first, "21", "{\"Status\":\"DELIVRD\",\"note\":\"a#KV#b\"}");
		dlrData(second, "1234", "{\"Status\":\"UNDELIV\"}");
		publish("hsmart.dlrdata", "hsmart.dlrdata.561", "561", "unreadable");
		// Only ref_id and dm_map_id are present, so this message gives no row.
		publish("hsmart.dlrdata", "hsmart.dlrdata.561", "561", Utilities.encrypt("ref_id#KV#" + newRefId() + "#GS#dm_map_id#KV#21"));
		// DlrDataConsumer's main reads these properties, so they are set before it starts.
		System.setProperty("gateway_id", "561");
		System.setProperty("thread-count", "2");
		startMain(DlrDataConsumer.class);
	}

	@Test
	void savesOneRowPerDlr() throws Exception {
		Map<String, String> row = dlrRow(first);
		assertEquals("21", row.get("status_map_id"));
		assertEquals("2026-12-10 10:00:00", row.get("dlr_time"));
		assertEquals("2026-12-10 12:30:00", row.get("vendor_dlr_time"));
		assertEquals("{\"Status\":\"DELIVRD\",\"note\":\"a#KV#b\"}", row.get("response_text"));
	}

	@Test
	void storesFourCharacterMapIdsOfGateway561AsMap119() throws Exception {
		// The four-character map id 1234 is expected to be stored as 119.
		assertEquals("119", dlrRow(second).get("status_map_id"));
	}

	@Test
	void dropsWhatCannotBeReadOrLacksAField() throws Exception {
		// Waits for the second row before counting what is left on the queue.
		dlrRow(second);
		assertEquals(0, messagesLeft("hsmart.dlrdata.561"));
	}
}
