/*
 * Starts the DLR receiver, DlrConsumer557 and DlrDataConsumer for gateway 557. It sends pingback
 * calls to /DlrPingback/get for mapped and unmapped message ids, with and without a status or
 * scts, publishes an instant failure DLR, and adds the bad DLRs. Map entries are keyed by 0A plus
 * the ref id, matching the messageId the pingback carries, and their value is the ref id. The
 * tests check the DM calls, the rows and their two time columns, the removal of used map entries,
 * and that nothing is left on the queues.
 */
package com.pritanor.hsmart.dlrconsumers;

import static com.pritanor.hsmart.HsmartTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlrConsumer557Test {

	/**
	 * Ref ids are created once at class load, so the setup and every test refer to the same DLRs.
	 */
	static String delivered = newRefId(), failed = newRefId(), refused = newRefId(), unknown = newRefId(), noStatus = newRefId(), noTime = newRefId(),
			unmapped = newRefId();

	@BeforeAll
	static void run() throws Exception {
		startDlrPrograms("557", DlrConsumer557.class, true);
		// The entry is written before its pingback, because the consumer resolves the messageId
		// through this map.
		AppConstants.getHazelcastClient().getMap("557_REF_ID_MAP").put("0A" + delivered, delivered);
		AppConstants.getHazelcastClient().getMap("557_REF_ID_MAP").put("0A" + failed, failed);
		// Nexmo calls the callback that SmsConsumer557 gives it: /DlrPingback/get?gid=JAVmqaNDB1
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=JAVmqaNDB1&msisdn=60123&messageId=0A" + delivered + "&status=delivered&scts=2612100930&err-code=0");
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=JAVmqaNDB1&msisdn=60123&messageId=0A" + failed + "&status=failed&scts=2612100931&err-code=1");
		// The instant DLR goes onto the queue with no map entry, and is still expected to reach
		// DM.
		publishInstantDlr("557", refused, "2");
		AppConstants.getHazelcastClient().getMap("557_REF_ID_MAP").put("0A" + noStatus, noStatus);
		AppConstants.getHazelcastClient().getMap("557_REF_ID_MAP").put("0A" + noTime, noTime);
		// The messageId 0AX plus the ref id matches no entry, so this pingback gives no DM call.
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=JAVmqaNDB1&msisdn=60123&messageId=0AX" + unknown + "&status=delivered&scts=2612100932&err-code=0");
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=JAVmqaNDB1&msisdn=60123&messageId=0A" + noStatus + "&scts=2612100933&err-code=0");
		// No scts parameter; the test below still expects a row for it.
		httpGet("http://127.0.0.1:8082/DlrPingback/get?gid=JAVmqaNDB1&msisdn=60123&messageId=0A" + noTime + "&status=delivered&err-code=0");
		publishBadDlrs("557", unmapped);
	}

	@Test
	void mapsNexmoDlrsToDmCallsAndRows() throws Exception {
		String call = dmCall(delivered);
		assertTrue(call.contains("delivery_time=2026-12-10+15%3A00%3A00&status=DELIVERED&gateway_id=557&"), call);
		// The vendor status, not its err-code, is sent to DM as error_code.
		assertTrue(call.contains("error_code=DELIVERED"), call);
		Map<String, String> row = dlrRow(delivered);
		assertEquals(statusMapId("557", "delivered", "DLR"), row.get("status_map_id"));
		// dlr_time and vendor_dlr_time are expected to differ: the second comes from the
		// pingback's scts.
		assertEquals("2026-12-10 15:00:00", row.get("dlr_time"));
		assertEquals("2026-12-10 09:30:00", row.get("vendor_dlr_time"));
		assertTrue(dmCall(failed).contains("status=FAILED"));
		assertEquals(statusMapId("557", "failed", "DLR"), dlrRow(failed).get("status_map_id"));
		// A used entry is removed from the map once its DLR has been handled.
		assertNull(AppConstants.getHazelcastClient().getMap("557_REF_ID_MAP").get("0A" + delivered));
	}

	@Test
	void mapsTheInstantFailureDlr() throws Exception {
		assertTrue(dmCall(refused).contains("status=FAILED&gateway_id=557&transaction_id=" + refused), dmCall(refused));
		// The instant DLR's status 2 maps with type API, unlike the pingbacks' DLR type.
		assertEquals(statusMapId("557", "2", "API"), dlrRow(refused).get("status_map_id"));
	}

	@Test
	void takesDlrsWithoutStatusOrTimeAndDropsWhatItCannotUse() throws Exception {
		assertNotNull(dmCall(noStatus), "reported without a status");
		// The DLR without a time is saved under the delivered mapping.
		assertEquals(statusMapId("557", "delivered", "DLR"), dlrRow(noTime).get("status_map_id"));
		assertDroppedBadDlrs("557", unmapped);
	}
}
