/*
 * Runs one or more worker threads that each take SMS requests for gateway 559 from a RabbitMQ
 * queue, send each one to the vendor's HTTP endpoint as a GET with query parameters, and pass on
 * the result. For each delivery, handleDelivery parses the payload into DATA_POSTED, and
 * invokeApiCall sends the request and fills API_CALL_STATS. parseVendorApiResponse then reads the
 * reply, stores a vendor-id to ref-id entry in a shared Hazelcast map, and on rejection publishes
 * an instant delivery report through callDlrApi. Finally saveRequestData publishes the stats to a
 * data queue. The two per-worker maps are cleared after each delivery, so these steps must run in
 * this order within one delivery.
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SmsConsumer559 {

    /**
     * Worker count comes from the system property thread-count and defaults to 1; for example,
     * -Dthread-count=4 starts four workers with ids "1" to "4". A non-numeric value makes parseInt
     * throw when the class is initialised.
     */
    private static final int COUNTERS = System.getProperty("thread-count") != null ? Integer.parseInt(System.getProperty("thread-count")) : 1;

    public SmsConsumer559() {
    }

    public static void main(String[] args) throws Exception {
        // Each worker's run registers a consumer and returns, and deliveries then arrive on the
        // RabbitMQ client's own threads, so the pool threads are held only during setup.
        ExecutorService executor = Executors.newCachedThreadPool();
        for (int i = 1; i <= COUNTERS; i++) {

            Runnable worker = new SmsConsumer559Runnable(Integer.toString(i));
            executor.execute(worker);
        }
    }

    public static class SmsConsumer559Runnable implements Runnable {

        /**
         * Used as the queue-name suffix, the routing key, the Hazelcast map prefix and the
         * gatewayId logging context.
         */
        private static final String GATEWAY_ID = "559";
        private final String GATEWAY_URL = "http://sms-gateway.example/Jumper/Receive.ashx";

        /**
         * The reply's Status value that, together with HTTP 200, counts as accepted.
         */
        private final String API_SUCCESS_CALL_STATUS_VAL = "1";

        /**
         * Per-delivery record filled by invokeApiCall and parseVendorApiResponse, read by
         * callDlrApi and published as JSON by saveRequestData; cleared at the end of
         * handleDelivery.
         */
        private Map<String, String> API_CALL_STATS = new HashMap<>();

        /**
         * Key/value fields of the payload being handled; a later group with the same key
         * overwrites an earlier one.
         */
        private Map<String, String> DATA_POSTED = new HashMap<>();

        private final String threadId;

        private static final String NULLSTR = "null";

        /**
         * The Grizzly connector backs the JAX-RS client that sends the vendor GET.
         */
        private final ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        private Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

        /**
         * Static, so all workers share one reference; each run assigns it the same named map.
         */
        private static IMap<String, String> refIdMap = null;

        public SmsConsumer559Runnable(String id) {
            CLIENT_CONFIG.property("jersey.config.client.connectTimeout", 10000);
            CLIENT_CONFIG.property("jersey.config.client.readTimeout", 10000);
            // The client is created again after both timeouts of 10000 ms (10 seconds) are set, so
            // the one used for calls is built from the configuration that holds them.
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
            this.threadId = id;
        }

        @Override
        public void run() {

            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                // A configuration failure is only logged and run goes on, so the later
                // AppConstants calls work with whatever configuration is loaded.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }

            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID + "_REF_ID_MAP");

            try {

                // Each worker adds its own listener to the shared connection; it only logs, and
                // the reason is logged only for hard errors the application did not start.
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
                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();

                // Declares the direct exchange and a durable queue, prefix plus "559", bound with
                // routing key "559", so messages routed "559" reach this queue; repeating the same
                // declarations from each worker is allowed.
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);

                // Up to 1000 deliveries may be unacknowledged on this channel at a time.
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                Consumer consumer = new DefaultConsumer(channel) {

                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);

                        // The payload is split into groups and each group into key and value;
                        // String.split treats both separators as regular expressions. Each group
                        // is expected to hold the key-value separator, with the key before it and
                        // the value after it.
                        String payload = new String(body, "UTF-8");
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
                        for (String payloadPart : payloadParts) {
                            String[] keyValue = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(keyValue[0], keyValue[1]);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);

                        final long deliveryTag = envelope.getDeliveryTag();

                        // Acked only when the vendor call completes and the stats are published; a
                        // vendor rejection still counts as a completed call here.
                        if (invokeApiCall()) {
                            if (saveRequestData()) {
                                channel.basicAck(deliveryTag, false);
                            } else {
                                // the SMS has gone out: it is not requeued, which would send it again
                                channel.basicNack(deliveryTag, false, false);
                            }
                        } else {
                            // The call threw, so the message is requeued and will be delivered
                            // again.
                            channel.basicNack(deliveryTag, false, true);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");

                        // Clearing both maps keeps the next delivery from seeing this one's
                        // fields.
                        API_CALL_STATS.clear();
                        DATA_POSTED.clear();
                        payloadParts = null;
                    }
                };
                // autoAck is false, so each message stays unacknowledged until handleDelivery acks
                // or nacks it.
                String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }
        }

        /**
         * Returns false only when building, sending or reading the request throws; otherwise it
         * returns the result of parseVendorApiResponse. The stats it records are read later by
         * saveRequestData.
         */
        private boolean invokeApiCall() {

            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            WebTarget webTarget;

            try {
                webTarget = CLIENT.target(GATEWAY_URL);
                // the queued text is URL-encoded (PublishSms); queryParam encodes the plain text
                webTarget = webTarget.queryParam("message", "{message}").resolveTemplate("message", URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8"));
                // Vendor credentials are read from the configuration entry for vendor id 559.
                webTarget = webTarget.queryParam("userid", AppConstants.getConfigString("vendor_api/id[@name='559']/@username"));
                webTarget = webTarget.queryParam("password", AppConstants.getConfigString("vendor_api/id[@name='559']/@password"));
                webTarget = webTarget.queryParam("sender", DATA_POSTED.get("sender_id"));
                webTarget = webTarget.queryParam("msisdn", DATA_POSTED.get("msisdn"));
                // The remaining parameters are fixed values sent with every request.
                webTarget = webTarget.queryParam("division", "Marketing");
                webTarget = webTarget.queryParam("batchname", "Sendwise");
                webTarget = webTarget.queryParam("uploadby", "Sendwise");
                webTarget = webTarget.queryParam("channel", "1");

                // The URI is captured before the request so that it can be logged and stored.
                java.net.URI uri = webTarget.getUri();

                Invocation.Builder invocationBuilder = webTarget.request();

                long startTime = System.currentTimeMillis();
                // Latency covers the whole GET, connecting included, within the 10-second connect
                // and read timeouts.
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;

                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();

                // the password is masked before the URI is logged and recorded
                String loggedUri = uri.toString().replaceAll("password=[^&]*", "password=****");
                // LENGTH is the length of the URI's decoded query component.
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|URI:" + loggedUri + "|LENGTH:" + uri.getQuery().length());

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");

                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                // gateway_id here comes from the payload, not from GATEWAY_ID.
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("uri", loggedUri);
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|RESPONSE_TEXT:" + responseText);

                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);

                return parseVendorApiResponse(responseStatus, responseText);
            } catch (ProcessingException e) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|" + "VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|" + "INVOKE_FUN_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                return false;
            }
        }

        /**
         * Reads the reply as form-encoded pairs; for example, "Status=1&MessageId=abc" with HTTP
         * 200 gives Status "1" and MessageId "abc" and counts as accepted. Every path that
         * completes returns true, so a rejected message is still saved and acked. A decoding
         * exception reaches invokeApiCall's catch, which returns false.
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) throws UnsupportedEncodingException {

            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            //parse responseText
            Map<String, String> queryPairs = new LinkedHashMap<>();
            String query = responseText;
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // idx > 0 skips pieces with no '=' or with an empty key.
                if (idx > 0) {
                    queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
            // a reply without a Status (an error page, say): the reply itself is the status
            queryPairs.putIfAbsent("Status", responseText);

            // This gateway reports no balance, message count or price, so all three are recorded
            // as the string "null".
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + NULLSTR);
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + NULLSTR);
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + NULLSTR);

            API_CALL_STATS.put("balance", NULLSTR);
            API_CALL_STATS.put("msg_count", NULLSTR);
            API_CALL_STATS.put("price", NULLSTR);

            // The HTTP status is compared as text, so only exactly 200 passes.
            if (responseText != null && queryPairs.get("Status").equals(API_SUCCESS_CALL_STATUS_VAL) && "200".equals(responseStatus.toString())) {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + queryPairs.get("Status"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + queryPairs.get("MessageId"));

                API_CALL_STATS.put("api_call_status", queryPairs.get("Status"));
                API_CALL_STATS.put("api_call_error_text", NULLSTR);
                API_CALL_STATS.put("msg_id", queryPairs.get("MessageId"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|" + "API_CALL_SUCCESS");

                // Maps the vendor's message id to the ref id so a later lookup by the vendor id
                // finds the request.
                refIdMap.put(queryPairs.get("MessageId"), DATA_POSTED.get("ref_id"));
            } else {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + queryPairs.get("Status"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + queryPairs.get("Status"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + NULLSTR);

                API_CALL_STATS.put("api_call_status", queryPairs.get("Status"));
                API_CALL_STATS.put("api_call_error_text", queryPairs.get("Status"));
                API_CALL_STATS.put("msg_id", NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_FAIL");

                // With no vendor id on failure, the ref id is stored under itself.
                refIdMap.put(DATA_POSTED.get("ref_id"), DATA_POSTED.get("ref_id"));

                // Runs after api_call_status is stored, since callDlrApi copies it from
                // API_CALL_STATS.
                callDlrApi();
            }
            queryPairs = null;
            pairs = null;

            return true;
        }

        private void callDlrApi() {

            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            Map<String, String> INSTANT_DLR_STATS = new HashMap<>();
            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|SENDING_INSTANT_DLR");

            // status and error_code both carry the vendor's Status value, and the delivery time is
            // the local time in yyyy-MM-dd HH:mm:ss.
            INSTANT_DLR_STATS.put("status", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("gateway_id", GATEWAY_ID);
            INSTANT_DLR_STATS.put("ref_id", API_CALL_STATS.get("ref_id"));
            INSTANT_DLR_STATS.put("error_code", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("dlr_type", "API");
            INSTANT_DLR_STATS.put("delivery_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            try {

                JSONObject jobj = new JSONObject(INSTANT_DLR_STATS);

                // The JSON string is encrypted before publishing; getBytes uses the platform
                // default charset.
                String encrypted = Utilities.encrypt(jobj.toString());

                // A new channel is opened and declared for each report, then closed after
                // publishing.
                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();

                channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);

                channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_DATA:" + encrypted);

                encrypted = null;
            } catch (Exception ex) {
                // A publishing failure is only logged; it does not change whether handleDelivery
                // acks the message.
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_INSTANT_DLR_DATA:" + ex.getMessage());
            }
        }

        /**
         * Publishes API_CALL_STATS, encrypted as JSON, to the data queue for this gateway. Any
         * exception makes it return false, and handleDelivery then nacks the message without
         * requeueing it.
         */
        private boolean saveRequestData() {

            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            try {

                JSONObject jobj = new JSONObject(API_CALL_STATS);

                String encrypted = Utilities.encrypt(jobj.toString());

                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();

                channel.exchangeDeclare(AppConstants.getSmsDataExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, AppConstants.getSmsDataExchangeName(), GATEWAY_ID);

                channel.basicPublish(AppConstants.getSmsDataExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DB_DATA:" + encrypted);

                encrypted = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_SMS_DATA:" + ex.getMessage());
                return false;
            }

            return true;
        }
    }

}
