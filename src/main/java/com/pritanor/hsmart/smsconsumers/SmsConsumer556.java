/*
 * Runs one or more RabbitMQ consumers that take SMS send requests for gateway 556 from a durable
 * queue, call the vendor's HTTP push endpoint for each one, and report the results back over
 * RabbitMQ. Each delivery is split into key/value pairs and sent by invokeApiCall. That method,
 * through parseVendorApiResponse, records the reference id in Hazelcast and publishes an instant
 * delivery report via callDlrApi. saveRequestData then publishes the collected call statistics.
 * Both maps belong to one runnable and are cleared after every delivery, so they hold only one
 * message at a time, and the ack or nack chosen depends on which step failed.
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
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SmsConsumer556 {
    /**
     * Read once at class load from the thread-count system property. Without the property one
     * consumer starts, and a non-numeric value makes parseInt throw, which fails class
     * initialization.
     */
    private static final int THREAD_COUNT = System.getProperty("thread-count") != null ? Integer.parseInt(System.getProperty("thread-count")) : 1;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // A cached pool creates threads as needed, so each of the THREAD_COUNT runnables gets its
        // own thread, with 1-based ids passed as strings.
        ExecutorService executor = Executors.newCachedThreadPool();
        Runnable task;
        for (int i = 1; i <= THREAD_COUNT; i++) {
            task = new SmsConsumer556.SmsConsumer556Runnable(Integer.toString(i));
            executor.execute(task);
        }

    }

    public static class SmsConsumer556Runnable implements Runnable {

        private static final String GATEWAY_ID = "556";
        private static final String GATEWAY_URL = "/SMSAPI/SMS_PUSH.asp";
        /**
         * Exact body text the vendor returns for an accepted message; it clears the error text
         * only together with HTTP 200.
         */
        private static final String API_SUCCESS_CALL_STATUS_VAL = "SUCCESS";

        /**
         * Per-message results of the vendor call, serialized to JSON by saveRequestData; filled by
         * invokeApiCall and parseVendorApiResponse and cleared at the end of each delivery.
         */
        private Map<String, String> API_CALL_STATS = new HashMap<>();
        /**
         * Fields of the delivery being handled; a later key with the same name overwrites an
         * earlier one.
         */
        private Map<String, String> DATA_POSTED = new HashMap<>();
        private final String threadId;
        /**
         * Literal text placed where a field has no value, so the JSON carries the string null
         * rather than a JSON null.
         */
        private static final String NULLSTR = "null";
        private final ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());

        private Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
        /**
         * Static, so all runnables share one field; each run assigns the same Hazelcast map name,
         * so they all write to the same distributed map.
         */
        private static IMap<String, String> refIdMap = null;

        public SmsConsumer556Runnable(String threadId) {
            // The timeouts go on the config after the field initializer has already built CLIENT,
            // so the client is rebuilt on the next line for them to apply: 10000 ms to connect and
            // 10000 ms to read.
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
            this.threadId = threadId;
        }

        @Override
        public void run() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                // A configuration failure is only logged; the run continues with whatever
                // AppConstants then holds.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }

            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID + "_REF_ID_MAP");

            try {
                AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        // A hard error concerns the whole connection, and its reason is logged
                        // only when the application did not start the shutdown; channel-level
                        // shutdowns are just noted.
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
                // The exchange, the durable queue named by prefix plus gateway id, and a binding
                // keyed by the gateway id are declared before consuming, so messages routed with
                // key 556 reach this queue.
                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);

                // Caps the unacknowledged deliveries outstanding to this consumer at 1000.
                channel.basicQos(1000);
                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");
                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        String payload = new String(body, "UTF-8");
                        // split treats the configured separators as regular expressions. Each part
                        // must contain the key/value separator, or indexing s[1] throws before any
                        // ack or nack is sent; a part like key= with an empty value throws too,
                        // because split drops the trailing empty string.
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
                        for (String payloadPart : payloadParts) {
                            String[] s = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(s[0], s[1]);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);
                        long deliveryTag = envelope.getDeliveryTag();
                        // A failed vendor call requeues the message for another try, and the ack
                        // waits until the statistics are published as well.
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
                        // Clearing both maps readies this runnable for the next delivery; without
                        // it, fields missing from the next payload would keep stale values.
                        API_CALL_STATS.clear();
                        DATA_POSTED.clear();
                        payloadParts = null;
                    }
                };
                // autoAck is false, so every delivery stays with the broker until handleDelivery
                // acks or nacks it. run returns after this call, and deliveries arrive on the
                // client's dispatch threads.
                final String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }
        }

        private boolean invokeApiCall() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            try {
                // message_type 1 sends the decoded text as is with lang E, and 2 sends it
                // hex-encoded as UTF-16BE with lang U. Any other value leaves msg null, which goes
                // out as the text null; a missing message_type makes the switch throw, which is
                // caught below, so the message is requeued.
                String lang = "U";
                String msg = null;
                switch (DATA_POSTED.get("message_type")) {
                    case "1":
                        lang = "E";
                        msg = URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8");
                        break;
                    case "2":
                        lang = "U";
                        byte[] msgBytes = URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8").getBytes("UTF-16BE");
                        // BigInteger drops leading zero bytes, so the loop pads back to two hex
                        // digits per byte. For example, Hi is bytes 00 48 00 69 and toString gives
                        // 480069, six digits against the eight needed, so 00 is prepended to give
                        // 00480069.
                        BigInteger bigInt = new BigInteger(1, msgBytes);
                        String hexString = bigInt.toString(16);
                        StringBuilder buffer = new StringBuilder();
                        while ((buffer.length() + hexString.length()) < 2 * msgBytes.length) {
                            buffer.append("0");
                        }
                        buffer.append(hexString);
                        msg = buffer.toString();
                        break;
                    default:
                        break;
                }

                // The message goes in through a template and is encoded when the template is
                // resolved; the host comes from the vendor_api entry named 556 in the config.
                WebTarget webTarget = CLIENT.target("http://" + AppConstants.getConfigString("vendor_api/id[@name='556']/@host") + GATEWAY_URL).queryParam("msg", "{msg}").resolveTemplate("msg", String.valueOf(msg));

                WebTarget msisdnParam = webTarget.queryParam("MSISDN", DATA_POSTED.get("msisdn"));
                WebTarget senderParam = msisdnParam.queryParam("s", DATA_POSTED.get("sender_id"));
                WebTarget langParam = senderParam.queryParam("lang", lang);
                // The URI is captured before the request so the stats record exactly what was
                // called.
                URI uri = langParam.getUri();
                Invocation.Builder invocationBuilder = langParam.request();
                // Latency covers only the GET round trip, not reading the body.
                long startTime = System.currentTimeMillis();
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;
                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();

                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("uri", uri.toString());
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));
                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);

                response.close();

                // parseVendorApiResponse returns true on every path, so any HTTP exchange that
                // completes counts as sent, whatever its status or body.
                return parseVendorApiResponse(responseStatus, responseText);
            } catch (ProcessingException e) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUN_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                return false;
            }
        }

        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            // Fields the vendor does not report are filled with the literal null text, so the
            // saved record always has every key.
            API_CALL_STATS.put("msg_count", NULLSTR);
            API_CALL_STATS.put("api_call_status", responseText);
            API_CALL_STATS.put("msg_id", NULLSTR);
            API_CALL_STATS.put("price", NULLSTR);
            API_CALL_STATS.put("balance", NULLSTR);
            // Success means a body of exactly SUCCESS and status 200; for example, status 200 with
            // body FAILED stores FAILED as the error text. A null body never matches.
            if ((responseText == null ? API_SUCCESS_CALL_STATUS_VAL == null : responseText.equals(API_SUCCESS_CALL_STATUS_VAL)) && ("200").equals(responseStatus.toString())) {
                API_CALL_STATS.put("api_call_error_text", NULLSTR);
            } else {
                API_CALL_STATS.put("api_call_error_text", responseText);
            }
            // Records the reference id, as both key and value, in the shared map before the
            // delivery report goes out.
            refIdMap.put(DATA_POSTED.get("ref_id"), DATA_POSTED.get("ref_id"));
            callDlrApi();
            return true;
        }

        private void callDlrApi() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            Map<String, String> INSTANT_DLR_STATS = new HashMap<>();
            // Both status and error_code take the raw vendor response text.
            INSTANT_DLR_STATS.put("status", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("gateway_id", GATEWAY_ID);
            INSTANT_DLR_STATS.put("ref_id", API_CALL_STATS.get("ref_id"));
            INSTANT_DLR_STATS.put("error_code", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("dlr_type", "DLR");
            INSTANT_DLR_STATS.put("delivery_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            try {
                JSONObject jobj = new JSONObject(INSTANT_DLR_STATS);
                String encrypted = Utilities.encrypt(jobj.toString());
                // A new channel is opened for one publish and then closed; redeclaring with the
                // same arguments leaves the existing exchange, queue and binding as they are. Any
                // failure here is only logged and never changes the outcome of the vendor call.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);
                // getBytes uses the platform default charset.
                channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                encrypted = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_INSTANT_DLR_DATA:" + ex.getMessage());
            }
        }

        private boolean saveRequestData() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            try {
                // Serializes the current call statistics; the boolean result decides in
                // handleDelivery between an ack and a nack without requeue.
                JSONObject jobj = new JSONObject(API_CALL_STATS);
                String encrypted = Utilities.encrypt(jobj.toString());
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsDataExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, AppConstants.getSmsDataExchangeName(), GATEWAY_ID);
                channel.basicPublish(AppConstants.getSmsDataExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                encrypted = null;
            } catch (Exception ex) {
                // Any failure, whether in encryption, channel setup or publishing, returns false.
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_SMS_DATA:" + ex.getMessage());
                return false;
            }

            return true;
        }
    }

}
