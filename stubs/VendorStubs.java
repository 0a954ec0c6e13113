/*
 * STAND-IN, not part of hsmart: small working replacements for the outside servers that hsmart's consumers call and
 * that can't be had here - the vendors' SMS APIs (gateways 555, 556, 557/1000, 558, 559, 561, 562, 563, 564, 566),
 * the vendors' DLR report APIs (563 GetSMSByReferenceIdsReport, 566 GetSMSStatus) and the DM platform's DLR return
 * API. Each answers in the format that its consumer parses, computed from the request (a missing or non-numeric
 * destination, or no text, gets the vendor's failure reply); the report APIs answer from
 * the messages that this stand-in accepted. Every call is kept in memory and listed by GET /stub/calls on the DM port.
 * Run with stubs/start (JDK only: java stubs/VendorStubs.java).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorStubs {

	static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 100000000L * 10);
	static final List<String> CALLS = new CopyOnWriteArrayList<>();
	/** Messages accepted by 563 (by reference id) and 566 (by vendor message id). */
	static final Map<String, String> ACCEPTED = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		String keystore = args[0];
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		for (int port : new int[] { 80, 8085, 8556, 8090 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			serve(server);
		}
		for (int port : new int[] { 443, 8443 }) {
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			serve(server);
		}
		System.out.println("vendor stand-ins listening on 80, 443, 8085, 8443, 8556, 8090");
	}

	static void serve(HttpServer server) {
		server.createContext("/", VendorStubs::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String body = "POST".equals(exchange.getRequestMethod())
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
			Map<String, String> p = params(query);
			String reply;
			String type = "text/plain";
			int code = 200;
			if (!path.startsWith("/stub/")) {
				CALLS.add(exchange.getRequestMethod() + " " + path + "?" + (query == null ? "" : query) + " " + body.replace('\n', ' '));
			}
			switch (path) {
			case "/stub/calls":
				reply = String.join("\n", CALLS);
				break;
			case "/dm/dlr": // DM return API: a DLR needs the transaction it reports on and one of DM's statuses
				if (!has(p, "transaction_id") || !List.of("DELIVERED", "FAILED", "UNKNOWN", "SENT").contains(String.valueOf(p.get("status")))) {
					code = 400;
					reply = "A DLR needs a transaction_id and one of DM's statuses";
				} else {
					reply = "OK";
				}
				break;
			case "/OTPmobile/msg_send.php": // 555
				reply = number(p, "d") && has(p, "m") ? "0-" + IDS.incrementAndGet() : "1-0";
				break;
			case "/SMSAPI/SMS_PUSH.asp": // 556
				reply = number(p, "MSISDN") && has(p, "msg") && !"null".equals(p.get("msg")) ? "SUCCESS" : "FAILED";
				break;
			case "/sms/json": // 557 and 1000 (Nexmo)
				type = "application/json";
				// Unlike the Nexmo SMS API, which rejects a request that lacks a valid api_key and
				// api_secret, this stub never reads the credentials. Its success reply always
				// reports one message, with a fixed remaining balance, price and network. The real
				// API instead splits long text into several parts and counts each one in
				// message-count, and it reports the account's actual balance and the real price
				// and network for each part.
				reply = !(number(p, "to") && has(p, "text")) ? "{\"message-count\":\"1\",\"messages\":[{\"status\":\"2\",\"error-text\":\"Missing "
						+ (number(p, "to") ? "text" : "to") + " param\"}]}"
						: "{\"message-count\":\"1\",\"messages\":[{\"to\":\"" + p.get("to") + "\",\"message-id\":\"0A" + IDS.incrementAndGet()
								+ "\",\"status\":\"0\",\"remaining-balance\":\"12.34\",\"message-price\":\"0.03\",\"network\":\"50212\"}]}";
				break;
			case "/netcore": // 558
				type = "application/json";
				reply = number(p, "mobiles") && has(p, "message") ? "{\"status\":\"OK\",\"count\":" + p.get("mobiles").split(",").length
						+ ",\"price\":4,\"kudi_id\":\"KD-" + IDS.incrementAndGet() + "\"}" : "{\"errno\":\"101\",\"error\":\"Missing mobiles or message\"}";
				break;
			case "/Jumper/Receive.ashx": // 559
				reply = number(p, "msisdn") && has(p, "message", "password") ? "Status=1&MessageId=" + IDS.incrementAndGet() : "Status=0";
				break;
			case "/servlet/smsdirect.jsp": // 561
				reply = number(p, "Mobile") && has(p, "Message") ? "01010,MX" + IDS.incrementAndGet() : "01011,Invalid mobile";
				break;
			case "/api/sendsingle.json": // 562
				type = "application/json";
				reply = number(p, "msisdn") && has(p, "message") ? "{\"status\":\"SUCCESS\",\"code\":200,\"message\":\"Sent\",\"msgid\":\"SB" + IDS.incrementAndGet() + "\"}"
						: "{\"status\":\"FAILED\",\"code\":400,\"message\":\"Missing msisdn or message\"}";
				break;
			case "/iBulkSMS/HttpWS/SMSDynamicRefAPI.aspx": // 563
				if (number(p, "MobileNo") && has(p, "Message", "referenceIds")) {
					ACCEPTED.put("563:" + p.get("referenceIds"), p.get("MobileNo"));
					reply = "1";
				} else {
					reply = "-1";
				}
				break;
			case "/cgphttp/servlet/sendmsg": // 564
				type = "text/xml";
				reply = number(p, "destination") && has(p, "text")
						? "<response><message><success_code>0</success_code><response_code>001</response_code><response_string>Accepted</response_string><message_id>"
								+ IDS.incrementAndGet() % 1000000000L + "</message_id></message></response>"
						: "<response><message><success_code>1</success_code><response_code>E05</response_code><response_string>Missing destination</response_string><message_id>0</message_id></message></response>";
				break;
			case "/api/index.php": { // 566 SendSMS
				type = "text/xml";
				String destination = element(body, "destination");
				String message = element(body, "message");
				if (!destination.matches("\\+?\\d{6,15}") || message.isEmpty()) {
					reply = envelope("SendSMSResponse", "<code>1001</code><codeMessage>Missing destination or message</codeMessage>");
				} else {
					String id = String.valueOf(IDS.incrementAndGet() % 1000000000L);
					ACCEPTED.put("566:" + id, destination);
					reply = envelope("SendSMSResponse", "<code>1000</code><messageId>" + id + "</messageId><price>0.05</price><balance>250</balance>");
				}
				break;
			}
			case "/iBulkSMS/WebService/IBulkSMSReport.asmx": { // 563 GetSMSByReferenceIdsReport
				type = "text/xml";
				String ref = element(body, "ReferenceIds");
				String result = ACCEPTED.containsKey("563:" + ref)
						? "<ResponseCode>1</ResponseCode><SMSSentList><SMSSent><ReferenceId>" + ref + "</ReferenceId><DeliveryStatus>DELIVRD</DeliveryStatus><DeliveryDateTime>"
								+ ZonedDateTime.now(ZoneId.of("Asia/Qatar")).format(DateTimeFormatter.ofPattern("M/d/yyyy h:m:s a", Locale.ENGLISH))
								+ "</DeliveryDateTime></SMSSent></SMSSentList>"
						: "<ResponseCode>0</ResponseCode>";
				reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetSMSByReferenceIdsReportResponse xmlns=\"http://tempuri.org/\"><GetSMSByReferenceIdsReportResult>"
						+ result + "</GetSMSByReferenceIdsReportResult></GetSMSByReferenceIdsReportResponse></soap:Body></soap:Envelope>";
				break;
			}
			case "/index.php": // 566 GetSMSStatus
				type = "text/xml";
				reply = envelope("GetSMSStatusResponse", ACCEPTED.containsKey("566:" + element(body, "messageId")) ? "<code>1000</code>" : "<code>1002</code>");
				break;
			default:
				exchange.getResponseHeaders().set("Connection", "close");
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	static String envelope(String response, String content) {
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><" + response + ">" + content + "</"
				+ response + "></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	/** A destination number: 6 to 15 digits. */
	static boolean number(Map<String, String> p, String name) {
		return p.get(name) != null && p.get(name).matches("\\+?\\d{6,15}");
	}

	static boolean has(Map<String, String> p, String... names) {
		for (String name : names) {
			if (p.get(name) == null || p.get(name).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}
}
