/*
 * Takes SMS send requests from a RabbitMQ queue for gateway 557, sends each one to the vendor's
 * HTTP SMS API, and publishes the result to other queues. main starts COUNTERS workers. Each
 * worker builds a TLS HTTP client, loads config, opens a channel and registers a consumer. For
 * each delivery, handleDelivery parses the payload into DATA_POSTED, and invokeApiCall sends the
 * GET and fills API_CALL_STATS. parseVendorApiResponse then judges the JSON reply, records a
 * mapping in a Hazelcast map and, on a rejected send, publishes an instant delivery report. Last,
 * saveRequestData publishes the encrypted stats, and both maps are cleared, so these calls must
 * run in this order for each message.
 */
package com.pritanor.hsmart.smsconsumers;

import com.hazelcast.core.IMap;
import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.Method;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SmsConsumer557 {

    /**
     * Read from the system property thread-count, with 1 as the default. For example,
     * -Dthread-count=4 starts workers with ids "1" to "4". A value that is not a number makes
     * Integer.parseInt throw while the class is being initialized.
     */
    private static final int COUNTERS = (System.getProperty("thread-count") != null) ? Integer.parseInt(System.getProperty("thread-count")) : 1;

    public static void main(String[] args) throws Exception {
        // run returns as soon as its consumer is registered, so pool threads are only busy for the
        // setup. Deliveries are then handled on the RabbitMQ client's dispatch threads.
        ExecutorService executor = Executors.newCachedThreadPool();
        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new SmsConsumer557Runnable(Integer.toString(i));
            executor.execute(worker);
        }
    }

    public static class SmsConsumer557Runnable implements Runnable {

        private static final String GATEWAY_ID = "557";
        private final String GATEWAY_URL = "https://rest.nexmo.com/sms/json";
        private final String API_SUCCESS_CALL_STATUS_VAL = "0";
        /**
         * Per-delivery record. invokeApiCall and parseVendorApiResponse fill it, callDlrApi and
         * saveRequestData read it, and handleDelivery clears it.
         */
        private Map<String, String> API_CALL_STATS = new HashMap<>();
        /**
         * Key/value pairs from the current payload (ref_id, message, sender_id, msisdn,
         * message_type, gateway_id). Every later step reads them.
         */
        private Map<String, String> DATA_POSTED = new HashMap<>();
        private final String threadId;

        /**
         * The literal text "null" is written to logs and stats wherever the vendor reply supplies
         * no value.
         */
        private static final String NULLSTR = "null";

        /**
         * Uses the Grizzly connector. The constructor adds the timeouts to this config before the
         * client is built.
         */
        private final ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        private Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

        /**
         * Static, so all workers in the JVM share it. Each run assigns it the same named
         * distributed map.
         */
        private static IMap<String, String> refIdMap = null;

        public SmsConsumer557Runnable(String id) {
            // Connect and read timeouts of 10000 ms are set before the builds below, so the
            // clients built here and on the later line carry them, and the field initializer's
            // client is replaced.
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
            try {
                SSLContext sc = SSLContext.getInstance("TLS");

                // Use the default trust managers so server certificates are verified
                sc.init(null, null, new java.security.SecureRandom());

                // This client combines the timeout config with the TLS context. If creating the
                // context fails, the stack trace is printed and the client built just above stays
                // in use.
                CLIENT = ClientBuilder.newBuilder().withConfig(CLIENT_CONFIG).sslContext(sc).build();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            threadId = id;

        }

        @Override
        public void run() {
            // Log4j's ThreadContext is per thread. Each method sets gatewayId again because
            // deliveries run on threads other than this one.
            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                // A config load failure is only logged here, and run goes on to use AppConstants
                // anyway.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            // With GATEWAY_ID "557" the map is named "557_REF_ID_MAP".
            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID + "_REF_ID_MAP");

            try {
                // NB: Each consumer has its own channel
                AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        if (cause.isHardError()) {
                            Connection conn = (Connection) cause.getReference();
                            if (!cause.isInitiatedByApplication()) {
                                Method reason = cause.getReason();
                                logger.info("REASON:" + reason.toString());
                            }
                        } else {
                            Channel ch = (Channel) cause.getReference();
                            logger.info("NO HARDSHUTDOWN");
                        }
                    }
                });

                // The declarations are idempotent: a direct exchange, and a durable,
                // non-exclusive, non-auto-delete queue named prefix + "557". The queue is bound
                // with routing key "557", so it only receives messages published with this gateway
                // id as the key.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);

                // Set maximum number of unacknowledge delivery before RabbitMQ stops sending more message
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);

                        // The body is decoded as UTF-8 and split first by the group separator,
                        // then by the key/value separator. String.split treats both separators as
                        // regular expressions. For example, with ";" and ":" the body
                        // "ref_id:a1;msisdn:123" yields ref_id→a1 and msisdn→123. A repeated key
                        // keeps its last value.
                        String payload = new String(body, "UTF-8");
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());

                        for (String payloadPart : payloadParts) {
                            String[] s = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(s[0], s[1]);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);

                        // The tag identifies this delivery on this channel, and the ack or nack
                        // below must use it.
                        long deliveryTag = envelope.getDeliveryTag();

                        // API call true and save ok gives an ack. API call false gives a nack with
                        // requeue, so the broker redelivers the message. parseVendorApiResponse
                        // returns true even when the vendor rejects the send, so only exceptions
                        // (timeouts, connection errors, unparsable JSON) lead to a requeue.
                        if (invokeApiCall()) {
                            if (saveRequestData()) {
                                channel.basicAck(deliveryTag, false);
                            } else {
                                // the SMS has gone out: it is not requeued, which would send it again
                                channel.basicNack(deliveryTag, false, false);
                            }
                        } else {
                            channel.basicNack(deliveryTag, false, true);
                        }
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");

                        //dereference immediately
                        API_CALL_STATS.clear();
                        // Both maps are reused by the next delivery. Without the clear, keys such
                        // as msg_id or price from one message would leak into the next message's
                        // record.
                        DATA_POSTED.clear();
                        payloadParts = null;

                    }

                };
                // autoAck is false, so each delivery stays unacknowledged until the explicit ack
                // or nack above, with up to 1000 outstanding. The consumer stays registered after
                // run returns.
                String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                // Only IOException is handled. Channel setup or consume errors end this worker's
                // run after they are logged.
                logger.error("RMQ_ERROR:" + e.getMessage());
            }

        }

        /**
         * Builds and sends the vendor GET from DATA_POSTED, records the masked URI, latency,
         * status and body in API_CALL_STATS, and passes the reply to parseVendorApiResponse. Any
         * exception returns false, and the caller then requeues the message.
         */
        private boolean invokeApiCall() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            try {
                WebTarget webTarget = CLIENT.target(GATEWAY_URL
                        + "?text=" + DATA_POSTED.get("message"));
                // The API key and secret come from the vendor_api config entries named 557.
                WebTarget apiKeyParam = webTarget.queryParam("api_key", AppConstants.getConfigString("vendor_api/id[@name='557']/@username"));
                WebTarget apiSecretParam = apiKeyParam.queryParam("api_secret", AppConstants.getConfigString("vendor_api/id[@name='557']/@password"));
                WebTarget fromParam = apiSecretParam.queryParam("from", DATA_POSTED.get("sender_id"));
                WebTarget toParam = fromParam.queryParam("to", DATA_POSTED.get("msisdn"));
                // status-report-req 1 asks for delivery reports to be sent to the callback URL
                // added below. include-intermediate-dlrs 0 asks for final reports only.
                WebTarget dlrFlag = toParam.queryParam("status-report-req", "1");
                // message_type "1" selects "text". Any other value, including a missing one,
                // selects "unicode".
                WebTarget textType = dlrFlag.queryParam("type", ("1".equals(DATA_POSTED.get("message_type"))) ? "text" : "unicode");
                WebTarget callbackParam = textType.queryParam("callback", AppConstants.getHttpProtocol() + "://" + AppConstants.getDlrrecvServerHost() + ":" + AppConstants.getDlrrecvServerPort() + "/DlrPingback/get?" + "gid=" + "JAVmqaNDB1");
                WebTarget intermediateDlr = callbackParam.queryParam("include-intermediate-dlrs", "0");

                URI u = intermediateDlr.getUri();
                Invocation.Builder invocationBuilder = intermediateDlr.request();

                // Latency covers only the blocking get, not the reading of the body.
                long startTime = System.currentTimeMillis();

                Response response = invocationBuilder.get();

                long elapsedTime = System.currentTimeMillis() - startTime;

                // A synchronous get returns the Response for any HTTP status, so error codes reach
                // the parser and do not throw here.
                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();

                // The api secret is masked before the URI is logged and recorded
                String loggedUri = u.toString().replaceAll("api_secret=[^&]*", "api_secret=****");
                // LENGTH is the length of the unmasked query string, so it includes the real
                // secret's length.
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|URI:" + loggedUri + "|LENGTH:" + u.getQuery().length());
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");

                // gateway_id is copied from the payload, not from GATEWAY_ID.
                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("uri", loggedUri);
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|HTTP_STATUS:" + responseStatus.toString());
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|RESPONSE_TEXT:" + responseText);

                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);

                return parseVendorApiResponse(responseStatus, responseText);

            } catch (ProcessingException e) {
                // ProcessingException covers connect and read timeouts and connection failures.
                // JSON errors from the parser fall into the general catch below.
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUN_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                return false;
            }
        }

        /**
         * Reads the first entry of the "messages" array. A reply without that array or entry
         * throws JSONException, which invokeApiCall turns into false.
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            JSONObject jsonObj = new JSONObject(responseText);
            JSONArray messagesJsonArray = jsonObj.getJSONArray("messages");
            JSONObject messageJsonObj = messagesJsonArray.getJSONObject(0);

            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + jsonObj.get("message-count"));
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + messageJsonObj.getString("status"));

            // In org.json, getString needs a string value. A non-string message-count throws, and
            // the delivery is requeued.
            API_CALL_STATS.put("msg_count", jsonObj.getString("message-count"));
            API_CALL_STATS.put("api_call_status", messageJsonObj.getString("status"));

            // getString never returns null (it throws instead), so the equals test is what
            // decides. Status "0" with HTTP 200 is a success. Status "2" with HTTP 200, or status
            // "0" with HTTP 500, goes to the failure branch.
            if ((messageJsonObj.getString("status") == null ? API_SUCCESS_CALL_STATUS_VAL == null : messageJsonObj.getString("status").equals(API_SUCCESS_CALL_STATUS_VAL)) && "200".equals(responseStatus.toString())) {
                // SUCCESS SEND
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + messageJsonObj.get("message-id"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + messageJsonObj.get("message-price"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + messageJsonObj.get("remaining-balance"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + messageJsonObj.getString("status"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + NULLSTR);

                API_CALL_STATS.put("msg_id", messageJsonObj.getString("message-id"));
                API_CALL_STATS.put("price", messageJsonObj.getString("message-price"));
                API_CALL_STATS.put("balance", messageJsonObj.getString("remaining-balance"));
                API_CALL_STATS.put("api_call_error_text", NULLSTR);

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_SUCCESS");
                // Maps the vendor message-id to the ref_id for this request.
                refIdMap.put(messageJsonObj.getString("message-id"), DATA_POSTED.get("ref_id"));
            } else {
                // FAILED SEND
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + messageJsonObj.getString("error-text"));

                API_CALL_STATS.put("msg_id", NULLSTR);
                API_CALL_STATS.put("price", NULLSTR);
                API_CALL_STATS.put("balance", NULLSTR);
                API_CALL_STATS.put("api_call_error_text", messageJsonObj.getString("error-text"));

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_FAIL");
                // No message-id exists on failure, so the ref_id is stored as both key and value.
                refIdMap.put(DATA_POSTED.get("ref_id"), DATA_POSTED.get("ref_id"));

                // Publishes the instant delivery report before this method returns. Its own errors
                // are only logged.
                callDlrApi();
            }

            // Both branches return true, so a send the vendor rejected is still acked and not
            // retried.
            return true;
        }

        /**
         * Sends the vendor's status to the DLR queue straight away as an API-type delivery report,
         * built from API_CALL_STATS, which must already hold ref_id and api_call_status.
         */
        private void callDlrApi() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            Map<String, String> INSTANT_DLR_STATS = new HashMap<>();

            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|SENDING_INSTANT_DLR");
            // status and error_code both carry the vendor's status code.
            INSTANT_DLR_STATS.put("status", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("gateway_id", GATEWAY_ID);
            INSTANT_DLR_STATS.put("ref_id", API_CALL_STATS.get("ref_id"));
            INSTANT_DLR_STATS.put("error_code", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("dlr_type", "API");
            // The timestamp uses the JVM's default time zone, for example 2000-01-31 13:05:09 in
            // the pattern's layout.
            INSTANT_DLR_STATS.put("delivery_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            try {
                JSONObject jobj = new JSONObject(INSTANT_DLR_STATS);
                String encrypted = Utilities.encrypt(jobj.toString());

                // Opens a new channel for each report and closes it after publishing. Exceptions
                // are logged and not rethrown, so they never change the ack decision.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);

                // Publishes the encrypted JSON with routing key "557", no message properties, and
                // the string's bytes in the platform default charset.
                channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_DATA:" + encrypted);
                encrypted = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_INSTANT_DLR_DATA:" + ex.getMessage());
            }
        }

        /**
         * Publishes the encrypted API_CALL_STATS to the SMS data queue for gateway 557. A false
         * return makes handleDelivery nack without requeue.
         */
        private boolean saveRequestData() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            try {
                // The stats hold the URI with the secret already masked, so the published record
                // carries the masked form.
                JSONObject jobj = new JSONObject(API_CALL_STATS);
                String encrypted = Utilities.encrypt(jobj.toString());

                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsDataExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, AppConstants.getSmsDataExchangeName(), GATEWAY_ID);

                channel.basicPublish(AppConstants.getSmsDataExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DB_DATA:" + encrypted);
                encrypted = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_SMS_DATA:" + ex.getMessage());
                // Any failure while encrypting, declaring or publishing ends up here, and the
                // message is then dropped without a resend.
                return false;
            }

            return true;
        }

    }

}
