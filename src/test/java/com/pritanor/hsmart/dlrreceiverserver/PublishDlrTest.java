/*
 * Starts Main in DLR_RECEIVER mode against purged 557, 559 and 555 queues, and checks the
 * receiver's HTTP endpoints. DlrPingback posts and GETs, with gid in the query or the form body,
 * must answer SUCCESS. They are published as encrypted JSON on the queue of the gateway the gid
 * names. publishDlr instant DLRs are published as plain key-value payloads on the gateway queue
 * named by the suffix of the decrypted ref id. Unknown or missing gids and unreadable ref ids are
 * refused with application code HSMART_PUBDLR_1001.
 */
package com.pritanor.hsmart.dlrreceiverserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.HsmartTestSupport;
import com.pritanor.hsmart.Main;
import com.pritanor.hsmart.Utilities;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PublishDlrTest {

	static final String URL = "http://127.0.0.1:8082/";

	@BeforeAll
	static void start() throws Exception {
		// Each purge empties a gateway queue, so the drains below see only this run's messages.
		HsmartTestSupport.purge("hsmart.dlrrecv", "hsmart.dlrrecv.557", "557");
		HsmartTestSupport.purge("hsmart.dlrrecv", "hsmart.dlrrecv.559", "559");
		HsmartTestSupport.purge("hsmart.dlrrecv", "hsmart.dlrrecv.555", "555");
		HsmartTestSupport.startMain(Main.class, "DLR_RECEIVER");
	}

	@Test
	void publishesPostedAndGetDlrsEncryptedOnTheGatewayQueue() throws Exception {
		// The posted gateway_id of 666 is not kept; the queued message is asserted to carry 557
		// instead.
		HttpResponse<String> post = HsmartTestSupport.httpPostForm(URL + "DlrPingback/post?gid=JAVmqaNDB1", "messageId=0A01&status=delivered&scts=2412101530&gateway_id=666");
		// Here gid is sent in the form body rather than the query string; this DLR is expected on
		// the 559 queue.
		HttpResponse<String> postBodyGid = HsmartTestSupport.httpPostForm(URL + "DlrPingback/post", "gid=NTZpe5QFD4&MessageId=559001&delivery_status=DELIVERED");
		HttpResponse<String> get = HsmartTestSupport.httpGet(URL + "DlrPingback/get?gid=JAVmqaNDB1&messageId=0A02&status=failed&scts=2412101531");
		for (HttpResponse<String> response : List.of(post, postBodyGid, get)) {
			assertEquals(200, response.statusCode(), response.body());
			assertTrue(response.body().contains("SUCCESS"), response.body());
		}
		// Both 557 DLRs are drained in order: the POST first, then the GET.
		List<String> queued = HsmartTestSupport.drain("hsmart.dlrrecv.557", 2, 5000);
		assertEquals(2, queued.size());
		// The message decrypts to JSON holding the posted fields as sent, plus gateway_id,
		// dlr_type DLR and the gid.
		JSONObject posted = new JSONObject(Utilities.decrypt(queued.get(0)));
		assertEquals("0A01", posted.getString("messageId"));
		assertEquals("delivered", posted.getString("status"));
		assertEquals("2412101530", posted.getString("scts"));
		assertEquals("557", posted.getString("gateway_id"));
		assertEquals("DLR", posted.getString("dlr_type"));
		assertEquals("JAVmqaNDB1", posted.getString("gid"));
		JSONObject got = new JSONObject(Utilities.decrypt(queued.get(1)));
		assertEquals("0A02", got.getString("messageId"));
		assertEquals("failed", got.getString("status"));
		assertEquals("557", got.getString("gateway_id"));
		List<String> other = HsmartTestSupport.drain("hsmart.dlrrecv.559", 1, 5000);
		// The field name MessageId keeps its case as posted.
		assertEquals("559001", new JSONObject(Utilities.decrypt(other.get(0))).getString("MessageId"));
	}

	@Test
	void publishesTheInstantDlrsOfPublishDlrAsPlainKeyValues() throws Exception {
		// The ref id encrypts 170001_555: the part after the underscore picks the 555 queue, and
		// the part before is published as ref_id.
		HttpResponse<String> response = HsmartTestSupport.httpGet(URL + "publishDlr?ref_id=" + Utilities.encrypt("170001_555")
				+ "&status=1&transaction_id=170001&dlr_type=instant-API&delivery_time=2026-12-10+10:00:00");
		assertEquals(200, response.statusCode(), response.body());
		java.util.Map<String, String> payload = HsmartTestSupport.parsePayload(HsmartTestSupport.drain("hsmart.dlrrecv.555", 1, 5000).get(0));
		assertEquals("170001", payload.get("ref_id"));
		assertEquals("555", payload.get("gateway_id"));
		assertEquals("1", payload.get("status"));
		assertEquals("instant-API", payload.get("dlr_type"));
		// The + in the query decodes to a space, so the payload holds the time with a space
		// between date and time.
		assertEquals("2026-12-10 10:00:00", payload.get("delivery_time"));
	}

	@Test
	void refusesAnUnknownOrMissingGid() throws Exception {
		// Config is loaded so that AppConstants can return the HTTP status configured for
		// HSMART_PUBDLR_1001.
		HsmartTestSupport.loadConfig();
		int status = AppConstants.getApplicationCodeHttpStatus("HSMART_PUBDLR_1001");
		// The five requests are: an unknown gid, a GET without gid, a POST without gid, a
		// publishDlr whose ref id names gateway 999, and a ref id that does not decrypt.
		for (HttpResponse<String> response : List.of(
				HsmartTestSupport.httpGet(URL + "DlrPingback/get?gid=NOPE&messageId=1"),
				HsmartTestSupport.httpGet(URL + "DlrPingback/get?messageId=1"),
				HsmartTestSupport.httpPostForm(URL + "DlrPingback/post", "messageId=1&status=x"),
				HsmartTestSupport.httpGet(URL + "publishDlr?ref_id=" + Utilities.encrypt("170002_999") + "&status=1"),
				HsmartTestSupport.httpGet(URL + "publishDlr?ref_id=garbage&status=1"))) {
			// Every refusal must use the configured status and name the application code in its
			// body.
			assertEquals(status, response.statusCode());
			assertTrue(response.body().contains("HSMART_PUBDLR_1001"), response.body());
		}
	}
}
