package com.pritanor.hsmart;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shared helpers of the tests: runs a program's main the way README starts it, and reads what it left in
 * RabbitMQ, MariaDB and the stand-ins. Every test class runs in its own JVM (surefire reuseForks=false).
 */
public final class HsmartTestSupport {

	/**
	 * Static helpers only.
	 */
	private HsmartTestSupport() {
	}

	/** Runs a program's main in a daemon thread, as `java ... Class args` would, and waits until it has started. */
	public static void startMain(Class<?> program, String... args) throws Exception {
		// An exception here ends only this thread and does not fail the calling test. The
		// program's servers keep running for the rest of this JVM.
		Thread thread = new Thread(() -> {
			try {
				program.getMethod("main", String[].class).invoke(null, (Object) args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, program.getSimpleName());
		thread.setDaemon(true);
		thread.start();
		// A fixed wait stands in for a readiness check. A program that takes longer to start will
		// still be starting when the test proceeds.
		Thread.sleep(6000);
	}

	/**
	 * Runs a program's main in a new JVM with this JVM's settings; returns its exit code ("running" when it was
	 * still running after the given seconds and was stopped) and its output.
	 */
	public static String[] runInNewJvm(Class<?> program, int seconds, String... args) throws Exception {
		// If hsmart-config-path is unset, the child gets the literal text "null".
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dhsmart-config-path=" + System.getProperty("hsmart-config-path"),
				"-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(List.of(args));
		File out = File.createTempFile("hsmart", ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// waitFor returns false on timeout, which gives "running". The process is force-stopped
		// either way before its output is read.
		String code = process.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS) ? String.valueOf(process.exitValue()) : "running";
		process.destroyForcibly().waitFor();
		return new String[] { code, Files.readString(out.toPath()) };
	}

	/** Loads the settings once for a test that talks to RabbitMQ or Hazelcast itself. */
	public static synchronized void loadConfig() throws Exception {
		// A null RabbitMQ connection marks the settings as not yet loaded. The method is
		// synchronized so that concurrent callers load the settings only once.
		if (AppConstants.getRabbitMqConnection() == null) {
			AppConstants.loadAppConfig();
		}
	}

	public static HttpResponse<String> httpGet(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
				HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> httpPostForm(String url, String form) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Declares a queue as the programs do (durable, bound to the direct exchange by gateway id); returns the channel. */
	private static Channel declare(String exchange, String queue, String routingKey) throws Exception {
		loadConfig();
		Channel channel = AppConstants.getRabbitMqConnection().createChannel();
		channel.exchangeDeclare(exchange, "direct");
		channel.queueDeclare(queue, true, false, false, null);
		channel.queueBind(queue, exchange, routingKey);
		return channel;
	}

	/** Declares the queue and empties it. */
	public static void purge(String exchange, String queue, String routingKey) throws Exception {
		Channel channel = declare(exchange, queue, routingKey);
		channel.queuePurge(queue);
		channel.close();
	}

	public static void publish(String exchange, String queue, String routingKey, String body) throws Exception {
		Channel channel = declare(exchange, queue, routingKey);
		channel.basicPublish(exchange, routingKey, null, body.getBytes(StandardCharsets.UTF_8));
		channel.close();
	}

	/** Takes every message now on the queue, waiting up to the timeout for at least the expected count. */
	public static List<String> drain(String queue, int expected, long timeoutMs) throws Exception {
		loadConfig();
		List<String> bodies = new ArrayList<>();
		Channel channel = AppConstants.getRabbitMqConnection().createChannel();
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			GetResponse response = channel.basicGet(queue, true);
			if (response != null) {
				bodies.add(new String(response.getBody(), StandardCharsets.UTF_8));
			} else if (bodies.size() >= expected) {
				break;
			} else {
				Thread.sleep(200);
			}
		}
		channel.close();
		return bodies;
	}

	/** Splits a payload made with the configured group and key/value separators. */
	public static Map<String, String> parsePayload(String payload) {
		Map<String, String> map = new HashMap<>();
		// String.split reads both separators as regular expressions, and trailing empty parts are
		// dropped.
		for (String part : payload.split(AppConstants.getPayloadGroupSeparator())) {
			// The limit of 2 keeps any later key/value separator inside the value. A part with no
			// separator maps to null.
			String[] kv = part.split(AppConstants.getPayloadKVSeparator(), 2);
			map.put(kv[0], kv.length > 1 ? kv[1] : null);
		}
		return map;
	}

	public static Connection database() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/hsmart", "hsmart", "hsmart");
	}

	public static void sql(String statement) throws Exception {
		try (Connection connection = database(); Statement st = connection.createStatement()) {
			st.execute(statement);
		}
	}

	/** Rows of a query as column-name maps. */
	public static List<Map<String, String>> rows(String query) throws Exception {
		List<Map<String, String>> rows = new ArrayList<>();
		try (Connection connection = database(); Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				Map<String, String> row = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Keys are column labels and values are read as strings. An SQL NULL is stored
					// as null.
					row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Requests an SMS through the running SMS receiver, as its users do; returns the request id (the ref_id). */
	public static String sendSms(String gatewayId, String msisdn, String message, String messageType) throws Exception {
		// Only the message is URL-encoded. msisdn and gatewayId must already be URL-safe.
		HttpResponse<String> response = httpGet("http://127.0.0.1:8081/publishSms?mobile_number=" + msisdn + "&message_type=" + messageType
				+ "&message=" + java.net.URLEncoder.encode(message, StandardCharsets.UTF_8) + "&gateway_id=" + gatewayId + "&sender_id=HSMART&priority=1");
		if (response.statusCode() != 200) {
			throw new IllegalStateException(response.body());
		}
		// If no requestid matches, the whole body is returned unchanged.
		return response.body().replaceAll(".*<requestid>(\\d+)</requestid>.*", "$1");
	}

	/** A destination number that no other test uses. */
	public static String newMsisdn() {
		// The suffix is 100000000 plus a value in [0, 899999999), so 9 digits. For example, 0.5
		// gives "60549999999".
		return "60" + (100000000L + (long) (Math.random() * 899999999L));
	}

	/** Asserts that the vendor call signed in with the account of application.xml and that the recorded URI hides its password. */
	public static void assertVendorAccount(String gatewayId, String call, String recordedUri) {
		// Each gateway's password comes from its vendor_api entry. The call must also name the
		// account "hsmart-<gatewayId>".
		String password = AppConstants.getConfigString("vendor_api/id[@name='" + gatewayId + "']/@password");
		org.junit.jupiter.api.Assertions.assertTrue(call.contains("hsmart-" + gatewayId) && call.contains(password), call);
		org.junit.jupiter.api.Assertions.assertFalse(recordedUri.contains(password), recordedUri);
	}

	/** A query parameter of a stand-in call, decoded as the vendor reads it. */
	public static String callParam(String call, String name) {
		// The name is used in the regex unquoted. A value ends at '&' or at the space that follows
		// the request target in a stub call line.
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[?&]" + name + "=([^& ]*)").matcher(call);
		return matcher.find() ? java.net.URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : null;
	}

	/** The calls that the stand-ins received whose line contains the text. */
	public static List<String> stubCalls(String text) throws Exception {
		List<String> calls = new ArrayList<>();
		for (String line : httpGet("http://127.0.0.1:8090/stub/calls").body().split("\n")) {
			if (line.contains(text)) {
				calls.add(line);
			}
		}
		return calls;
	}

	/** Decrypts each message (as the data and DLR consumers do) and keys the JSON objects by ref_id. */
	public static Map<String, org.json.JSONObject> byRefId(List<String> encrypted) {
		Map<String, org.json.JSONObject> map = new HashMap<>();
		for (String body : encrypted) {
			// If two messages share a ref_id, the later one is kept.
			org.json.JSONObject json = new org.json.JSONObject(Utilities.decrypt(body));
			map.put(json.get("ref_id").toString(), json);
		}
		return map;
	}

	/** What one SMS consumer made of two accepted requests and one that its vendor refuses (a non-numeric number). */
	public static final class SmsRun {
		public String first, second, failed;
		public final String firstMsisdn = newMsisdn(), secondMsisdn = newMsisdn();
		/** The call stats on the smsdata queue, by ref_id. */
		public Map<String, org.json.JSONObject> data;
		/** The messages on the gateway's DLR queue, as they are. */
		public List<String> dlrs;
	}

	/**
	 * Runs Main SMS_RECEIVER (and DLR_RECEIVER, which /publishDlr needs) and the consumer's main, requests the three
	 * SMS through /publishSms and collects what the consumer published.
	 */
	public static SmsRun runSmsConsumer(String gatewayId, Class<?> consumer, boolean dlrReceiver) throws Exception {
		// Purging first keeps messages from earlier runs out of the counts drained below.
		purge("hsmart.smsrecv", "hsmart.smsrecv." + gatewayId, gatewayId);
		purge("hsmart.smsdata", "hsmart.smsdata." + gatewayId, gatewayId);
		purge("hsmart.dlrrecv", "hsmart.dlrrecv." + gatewayId, gatewayId);
		purge("hsmart.dlrpullservice", "hsmart.dlrpullservice." + gatewayId, gatewayId);
		// The HTTP server on 8081 must be up before sendSms. The consumer starts only after all
		// three requests are queued.
		startMain(Main.class, "SMS_RECEIVER");
		if (dlrReceiver) {
			startMain(Main.class, "DLR_RECEIVER");
		}
		SmsRun run = new SmsRun();
		run.first = sendSms(gatewayId, run.firstMsisdn, "Hello {there}", "1");
		run.second = sendSms(gatewayId, run.secondMsisdn, "\u8a9e Second one", "2");
		// "6012abc" passes PublishSms, which checks only for presence and separators. The vendor
		// refuses it.
		run.failed = sendSms(gatewayId, "6012abc", "No number", "1");
		startMain(consumer);
		// Three messages are expected, one per request, including the refused one. The single DLR
		// is expected to be the refused request's instant DLR.
		run.data = byRefId(drain("hsmart.smsdata." + gatewayId, 3, 30000));
		run.dlrs = drain("hsmart.dlrrecv." + gatewayId, 1, 5000);
		return run;
	}

	@SuppressWarnings("unchecked")
	public static <V> V refIdMap(String gatewayId, String key) {
		// Unchecked cast: a wrong V fails with ClassCastException at the caller.
		return (V) AppConstants.getHazelcastClient().getMap(gatewayId + "_REF_ID_MAP").get(key);
	}

	/**
	 * Starts the DLR receiver (when the DLR's producer goes through it), the DLR consumer and DlrDataConsumer
	 * (-Dgateway_id, -Dthread-count) for the gateway, on emptied queues.
	 */
	public static void startDlrPrograms(String gatewayId, Class<?> dlrConsumer, boolean dlrReceiver) throws Exception {
		purge("hsmart.dlrrecv", "hsmart.dlrrecv." + gatewayId, gatewayId);
		purge("hsmart.dlrdata", "hsmart.dlrdata." + gatewayId, gatewayId);
		if (dlrReceiver) {
			startMain(Main.class, "DLR_RECEIVER");
		}
		startMain(dlrConsumer);
		// These properties must be set before DlrDataConsumer starts. They stay set for the rest
		// of this JVM.
		System.setProperty("gateway_id", gatewayId);
		System.setProperty("thread-count", "1");
		startMain(com.pritanor.hsmart.dataconsumers.DlrDataConsumer.class);
	}

	/**
	 * The seed is the start time in ms times 100. At 5000 ms, for example, the seed is 500000 and
	 * the first id is 500001. A run that starts later begins at least 100 ids higher.
	 */
	private static final java.util.concurrent.atomic.AtomicLong REF_IDS = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis() * 100);

	/** A ref_id that no other test uses, in the form of the REF_ID counter. */
	public static String newRefId() {
		return String.valueOf(REF_IDS.incrementAndGet());
	}

	/** The instant DLR that the SMS consumers publish on a refused request (encrypted JSON). */
	public static void publishInstantDlr(String gatewayId, String refId, String status) throws Exception {
		publishInstantDlr(gatewayId, refId, status, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
	}

	public static void publishInstantDlr(String gatewayId, String refId, String status, String deliveryTime) throws Exception {
		// error_code repeats the status.
		publish("hsmart.dlrrecv", "hsmart.dlrrecv." + gatewayId, gatewayId, Utilities.encrypt(new org.json.JSONObject()
				.put("status", status).put("gateway_id", gatewayId).put("ref_id", refId).put("error_code", status).put("dlr_type", "API")
				.put("delivery_time", deliveryTime).toString()));
	}

	/**
	 * Puts on the gateway's DLR queue what its consumer must drop: a message that can't be decrypted, an instant DLR
	 * whose time can't be read and one whose status has no mapping, which DM refuses.
	 */
	public static void publishBadDlrs(String gatewayId, String unmappedRefId) throws Exception {
		publish("hsmart.dlrrecv", "hsmart.dlrrecv." + gatewayId, gatewayId, "unreadable");
		// The fresh ref id ensures that only the unreadable time is what the consumer has to drop.
		publishInstantDlr(gatewayId, newRefId(), "1", "yesterday");
		publishInstantDlr(gatewayId, unmappedRefId, "999");
	}

	/** The messages on a queue, ready or held unacknowledged (rabbitmqctl), waiting up to 20 s for none. */
	public static int messagesLeft(String queue) throws Exception {
		return waitFor(() -> {
			// rabbitmqctl must be on the PATH. -q leaves only "name count" lines. A queue that is
			// not listed counts as 0.
			Process process = new ProcessBuilder("rabbitmqctl", "-q", "list_queues", "name", "messages").start();
			for (String line : new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 2 && fields[0].equals(queue)) {
					return Integer.parseInt(fields[1]);
				}
			}
			return 0;
		}, n -> n == 0, 20000);
	}

	/** Asserts that the gateway's DLR consumer took everything off its queue and saved no row for the DLR that DM refused. */
	public static void assertDroppedBadDlrs(String gatewayId, String unmappedRefId) throws Exception {
		org.junit.jupiter.api.Assertions.assertNotNull(dmCall(unmappedRefId));
		org.junit.jupiter.api.Assertions.assertEquals(0, messagesLeft("hsmart.dlrrecv." + gatewayId));
		org.junit.jupiter.api.Assertions.assertEquals(0, messagesLeft("hsmart.dlrdata." + gatewayId));
		// The refused DLR must leave no row, even though DM was called for it.
		org.junit.jupiter.api.Assertions.assertTrue(rows("SELECT * FROM dlr_response_data WHERE ref_id = '" + unmappedRefId + "'").isEmpty());
	}

	/** The DM return API call made for the ref_id, waiting for it. */
	public static String dmCall(String refId) throws Exception {
		// transaction_id must be followed by '&' or a space, so that ref id 12 does not match 123.
		List<String> calls = waitFor(() -> stubCalls("GET /dm/dlr?").stream().filter(c -> c.contains("transaction_id=" + refId + "&") || c.contains("transaction_id=" + refId + " ")).toList(),
				c -> !c.isEmpty(), 30000);
		return calls.isEmpty() ? null : calls.get(0);
	}

	/** The dlr_response_data row saved for the ref_id, waiting for it. */
	public static Map<String, String> dlrRow(String refId) throws Exception {
		List<Map<String, String>> rows = waitFor(() -> rows("SELECT * FROM dlr_response_data WHERE ref_id = '" + refId + "'"), r -> !r.isEmpty(), 30000);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The dlr_status_map id of a vendor status. */
	public static String statusMapId(String gatewayId, String status, String type) throws Exception {
		// get(0) throws when no mapping row exists.
		return rows("SELECT id FROM dlr_status_map WHERE gateway_id = '" + gatewayId + "' AND status = '" + status + "' AND type = '" + type + "'")
				.get(0).get("id");
	}

	/** Polls until the condition holds or the timeout passes; returns the last value. */
	public static <T> T waitFor(Callable<T> value, java.util.function.Predicate<T> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// The value is always fetched at least once, even with a zero timeout. The last poll can
		// end up to one sleep plus one call past the timeout.
		T last = value.call();
		while (!done.test(last) && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			last = value.call();
		}
		return last;
	}
}
