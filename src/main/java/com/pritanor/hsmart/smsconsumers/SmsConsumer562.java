/*
 * Consumes SMS send requests for one gateway from a RabbitMQ queue, calls the vendor's HTTP API
 * once per request and republishes the outcome. main starts the workers, and each worker's run
 * declares and binds the queue and registers a consumer. For each delivery the consumer parses the
 * payload into DATA_POSTED and calls invokeApiCall, which fills API_CALL_STATS and hands the reply
 * to parseVendorApiResponse. It then calls saveRequestData and acks or nacks according to those
 * two results. Failed sends also get an instant delivery report through callDlrApi, and every
 * parsed reply leaves an entry in a Hazelcast map that all workers share.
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
import java.net.URLDecoder;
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
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SmsConsumer562 {

    /**
     * Read once, when the class loads, from the thread-count system property, and one worker runs
     * when the property is absent. For example, -Dthread-count=3 starts workers "1", "2" and "3".
     * A non-numeric value throws NumberFormatException during class initialization.
     */
    private static final int COUNTERS = System.getProperty("thread-count") != null ? Integer.parseInt(System.getProperty("thread-count")) : 1; //Thread Count
    /**
     * Used as the routing key on all three exchanges, as the suffix of every queue name, as the
     * prefix of the Hazelcast map name and as the gatewayId log context value.
     */
    private static final String GATEWAY_ID = "562";
    private static final String GATEWAY_URL = "https://smsblast.id/api/sendsingle.json";

    public static void main(String[] args) throws Exception {

        // Thread Pool
        ExecutorService executor = Executors.newCachedThreadPool();
        // Each worker opens its own channel and consumer on the same queue, so deliveries are
        // spread across COUNTERS consumers. main returns as soon as it has submitted them.
        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new SmsConsumer562.SmsConsumer562Runnable(Integer.toString(i));
            executor.execute(worker);
        }

    }

    /**
     * Each instance owns its HTTP client and the two per-delivery maps, and it serves exactly one
     * RabbitMQ consumer.
     */
    public static class SmsConsumer562Runnable implements Runnable {

        private static final String API_SUCCESS_CALL_STATUS_VAL = "SUCCESS"; // Status value the vendor returns for a successful call


        /**
         * Filled by invokeApiCall and parseVendorApiResponse, then read by callDlrApi and
         * serialized whole by saveRequestData. It is cleared after each delivery, so no field
         * carries over to the next message.
         */
        private Map<String, String> API_CALL_STATS = new HashMap<>();
        /**
         * Holds the key/value pairs parsed from the current payload, and a repeated key overwrites
         * its earlier value.
         */
        private Map<String, String> DATA_POSTED = new HashMap<>();

        private final String threadId;

        private static final String NULLSTR = "null";


        private final ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());

        private Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
        /**
         * Static, so all workers share one reference. run and every parse reassign it to the same
         * named map.
         */
        private static IMap<String, String> refIdMap = null; // Hazelcast In-Memory DataStructure to store the reference IDs

        public SmsConsumer562Runnable(String id) {

            // Set Client Configuration
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            // Values are in milliseconds. They must be set before the ClientBuilder calls below,
            // which take the configuration when the client is built. A connect or read timeout
            // surfaces as ProcessingException in invokeApiCall, and the message is then requeued.
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);

            // Set Client Configuration
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

            try {
                // Default trust managers and host name check: the vendor's certificate is verified
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Passing null for the key and trust managers selects the JVM defaults.
                sslContext.init(null, null, new SecureRandom());
                CLIENT = ClientBuilder.newBuilder().withConfig(CLIENT_CONFIG)
                        .sslContext(sslContext).build();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // On failure, CLIENT keeps the client built just above it.
                e.printStackTrace();
            }

            this.threadId = id;

        }

        @Override
        public void run() {

            // Set again in every method, because handleDelivery and the methods it calls run on
            // RabbitMQ's dispatch thread, not on this worker's thread.
            ThreadContext.put("gatewayId", GATEWAY_ID);

            try {
                // A configuration error is only logged, and run continues with whatever
                // configuration AppConstants holds.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                java.util.logging.Logger.getLogger(getClass().getSimpleName()).log(java.util.logging.Level.SEVERE, null, ex);
            }

            // Initiate Logging
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            // Entries map a vendor message ID to its reference ID on success, and a reference ID
            // to itself on failure.
            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID + "_REF_ID_MAP"); // Needed By DLR Logic to map message IDs to reference IDs
            try {

                // Add Shutdown Listener
                AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {

                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {

                        // A hard error means the whole connection closed; otherwise only a channel
                        // closed. The reason is logged only when this application did not start
                        // the shutdown.
                        if (cause.isHardError()) {

                            // Handle A Sudden Shutdown
                            Connection conn = (Connection) cause.getReference();
                            if (!cause.isInitiatedByApplication()) {
                                Method reason = cause.getReason();
                                logger.info("REASON:" + reason.toString());
                            }
                        } else {
                            Channel channel = (Channel) cause.getReference();
                            logger.info("NO HARDSHUTDOWN");
                        }
                    }

                });

                // Declaring the same exchange and queue with the same arguments is idempotent, so
                // every worker can repeat these steps. The queue is durable, non-exclusive and not
                // auto-deleted, and it is bound with the gateway ID as its routing key.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);

                // Set Consumer QoS
                channel.basicQos(1000);

                // Because of basicQos(1000), up to 1000 unacknowledged deliveries can be
                // prefetched to this channel while the handler works through them.
                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");
                // Deliveries on one channel are dispatched one after another, and the shared
                // DATA_POSTED and API_CALL_STATS maps rely on that order.
                Consumer consumer = new DefaultConsumer(channel) {

                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

                        ThreadContext.put("gatewayId", GATEWAY_ID);

                        // Fetch the data posted from payload into DATA_POSTED
                        String payload = new String(body, "UTF-8");
                        // String.split treats both separators as regular expressions. For example,
                        // with a group separator of "\|" and a key/value separator of "=", the
                        // payload "ref_id=7|msisdn=100|sender_id=X" yields three entries.
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());

                        for (String payloadPart : payloadParts) {
                            String[] kv = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(kv[0], kv[1]);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);

                        // Delivery tags belong to a channel, so the ack or nack below must go to
                        // this same channel.
                        long deliveryTag = envelope.getDeliveryTag();

                        // Call the API
                        if (invokeApiCall()) {
                            // Publish Request Data For Persistence
                            if (saveRequestData()) {
                                channel.basicAck(deliveryTag, false); // Acknowledge the message after successful parsing and publishing
                            } else {
                                channel.basicNack(deliveryTag, false, false); // Condition to nack the message, not requeued: the SMS has gone out and would be sent again
                            }
                        } else {
                            // invokeApiCall returns false only after catching an exception. Such
                            // exceptions include a reply that starts with "{" but is not valid
                            // JSON, and a SUCCESS reply without a msgid, so these replies are
                            // retried too.
                            channel.basicNack(deliveryTag, false, true); // Condition to nack the message and requeue back when the API call failed with an exception
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");

                        // Clean Up
                        API_CALL_STATS.clear();
                        // Clearing after the ack or nack means the next delivery starts with empty
                        // maps.
                        DATA_POSTED.clear();
                        payloadParts = null;

                    }
                };
                // With autoAck set to false, each delivery stays unacknowledged until
                // handleDelivery acks or nacks it. run returns after this call, and the consumer
                // stays registered on the channel.
                String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                // Only IOException is caught, so a failed declaration or consume ends this
                // worker's setup without a retry.
                logger.error("RMQ_ERROR:" + e.getMessage());
            }

        }

        private boolean invokeApiCall() {

            ThreadContext.put("gatewayId", GATEWAY_ID);

            final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(getClass());

            try {
                // Build the formatted URL
                // the queued text is URL-encoded (PublishSms); queryParam encodes the plain text
                WebTarget webTarget = CLIENT.target(GATEWAY_URL).queryParam("message", "{message}").resolveTemplate("message", URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8"));
                // Credentials are looked up in the configuration on every call, using the
                // gateway's configuration keys.
                webTarget = webTarget.queryParam("username", AppConstants.getConfigString("vendor_api/id[@name='562']/@username"));
                webTarget = webTarget.queryParam("password", AppConstants.getConfigString("vendor_api/id[@name='562']/@password"));
                webTarget = webTarget.queryParam("msisdn", DATA_POSTED.get("msisdn"));
                webTarget = webTarget.queryParam("sender", DATA_POSTED.get("sender_id"));

                URI uri = webTarget.getUri();
                // Only the logged and stored copy is masked; the request itself still sends the
                // real password. For example, "&password=abc&msisdn=1" becomes
                // "&password=*****&msisdn=1". LENGTH is the length of the encoded query.
                String loggedUri = uri.toString().replaceAll("password=[^&]*", "password=*****");
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|URI:" + loggedUri + "|LENGTH:" + uri.getQuery().length());

                Invocation.Builder invocationBuilder = webTarget.request();
                long startTime = System.currentTimeMillis();
                // Latency is measured around get() alone, so reading the body below is not
                // included.
                Response response = invocationBuilder.get(); // Invoke the API
                long elapsedTime = System.currentTimeMillis() - startTime;

                // Read the Response
                String responseText = response.readEntity(String.class);
                // Every HTTP status, including 4xx and 5xx, reaches the parser. Only connection
                // and protocol failures raise ProcessingException.
                Integer responseStatus = response.getStatus();

                // Put the response and URI to a HashMap
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");
                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                // This value comes from the payload, whereas callDlrApi uses the GATEWAY_ID
                // constant.
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("uri", loggedUri);
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));

                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|RESPONSE_TEXT:" + responseText);
                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);

                // The body has already been read into responseText, so closing here only releases
                // the response.
                response.close();

                // Parse the Vendor API Response and return the parseStatus
                return parseVendorApiResponse(responseStatus, responseText);

            } catch (ProcessingException e) {
                // Covers connection failures and timeouts, and returning false makes
                // handleDelivery requeue the message.
                LOGGER.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                // Any other exception, including a JSONException from the parser, also returns
                // false and leads to a requeue.
                LOGGER.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUNC_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                return false;
            }

        }

        /**
         * Returns true on every path that completes, and any exception propagates to
         * invokeApiCall. The branches below decide what goes into API_CALL_STATS and refIdMap.
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {

            ThreadContext.put("gatewayId", GATEWAY_ID);

            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID + "_REF_ID_MAP"); // Needed By DLR Logic to map message IDs to reference IDs

            final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(getClass());

            // A reply that is not JSON (an error page, say) has none of the fields below
            JSONObject jsonObj = responseText.trim().startsWith("{") ? new JSONObject(responseText) : new JSONObject();

            // Parse the Response - Unique for Each Gateway; without its fields, the HTTP status and the reply stand in

            String status = jsonObj.optString("status", null);

            // Falls back to the HTTP status when the reply has no code, or when its code is not a
            // number.
            Integer code = jsonObj.optInt("code", responseStatus);

            // Falls back to the raw reply body.
            String message = jsonObj.optString("message", responseText);

            // Example: a non-JSON reply with HTTP 500 has a null status, code 500 and the body as
            // its message, so it lands here with api_call_status "500". A non-JSON reply with HTTP
            // 200 goes to the else branch and fails the SUCCESS check there with code 200.
            if (!jsonObj.has("status") && !"200".equals(responseStatus.toString())) {

                // Perform the below steps incase API is not successful
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + NULLSTR);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + status);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + NULLSTR);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + NULLSTR);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + message);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + NULLSTR);

                API_CALL_STATS.put("msg_count", NULLSTR);
                // callDlrApi reads this value as both status and error_code, so it must be stored
                // before that call.
                API_CALL_STATS.put("api_call_status", code.toString());
                API_CALL_STATS.put("price", NULLSTR);
                API_CALL_STATS.put("balance", NULLSTR);
                API_CALL_STATS.put("api_call_error_text", message);
                API_CALL_STATS.put("msg_id", NULLSTR); // In this case vendor does not provide a msg id with the api response

                // Save reference id in Hazelcast In-Memory DataGrid
                refIdMap.put(DATA_POSTED.get("ref_id"), DATA_POSTED.get("ref_id"));

                // Handle Instant DLR For Failed API Calls
                callDlrApi();

            } else {

                // Reached when the reply has a status field, or when HTTP returned 200.
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + NULLSTR);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + code.toString());
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + NULLSTR);
                LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + NULLSTR);

                API_CALL_STATS.put("msg_count", NULLSTR);
                API_CALL_STATS.put("api_call_status", code.toString());
                API_CALL_STATS.put("price", NULLSTR);
                API_CALL_STATS.put("balance", NULLSTR);

                // The match is exact and case-sensitive, and a null status from a reply without
                // one also fails here.
                if (!API_SUCCESS_CALL_STATUS_VAL.equals(status)) {
                    // Print when API call is not success
                    LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_FAIL");
                    LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + message);
                    LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + NULLSTR);

                    API_CALL_STATS.put("api_call_error_text", message);
                    API_CALL_STATS.put("msg_id", NULLSTR); // In this case vendor does not provide a msg id with the api response

                    // Save reference id in Hazelcast In-Memory DataGrid
                    refIdMap.put(DATA_POSTED.get("ref_id"), DATA_POSTED.get("ref_id"));

                    // Handle Instant DLR For Failed API Calls
                    callDlrApi();
                } else {
                    // Print when API call is success
                    LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_SUCCESS");
                    LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + NULLSTR);
                    // getString throws JSONException when msgid is missing, and invokeApiCall
                    // turns that into a requeue.
                    LOGGER.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + jsonObj.getString("msgid"));

                    API_CALL_STATS.put("api_call_error_text", NULLSTR);
                    API_CALL_STATS.put("msg_id", jsonObj.getString("msgid"));

                    // Save msg id and reference id in Hazelcast In-Memory DataGrid
                    refIdMap.put(jsonObj.getString("msgid"), DATA_POSTED.get("ref_id"));

                }

            }

            // Failure reaches the caller only through an exception; every path that completes
            // returns true.
            return true;

        }

        /**
         * Builds its report from ref_id and api_call_status, so both must already be in
         * API_CALL_STATS when it runs.
         */
        private void callDlrApi() {

            ThreadContext.put("gatewayId", GATEWAY_ID);

            final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(getClass());

            // Publishes an instant DLR for API calls that were not successful
            Map<String, String> INSTANT_DLR_STATS = new HashMap<>();
            String encryptedData;

            LOGGER.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|SENDING_INSTANT_DLR");
            // Status and error_code both carry api_call_status, which is either the vendor's code
            // or the HTTP status, such as "500".
            INSTANT_DLR_STATS.put("status", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("gateway_id", GATEWAY_ID);
            INSTANT_DLR_STATS.put("ref_id", API_CALL_STATS.get("ref_id"));
            INSTANT_DLR_STATS.put("error_code", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("dlr_type", "API");
            // Uses the JVM's default time zone at second resolution, taken when the report is
            // built.
            INSTANT_DLR_STATS.put("delivery_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            try {
                // Publish the instant DLR data for further processing
                JSONObject jobj = new JSONObject(INSTANT_DLR_STATS);
                // Utilities.encrypt output is published as bytes in the platform default charset.
                encryptedData = Utilities.encrypt(jobj.toString());
                // A new channel is opened for each report and closed after publishing. Declaring
                // and binding the durable queue first means the report is routed to the queue even
                // when no consumer is attached yet.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);
                channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, encryptedData.getBytes());
                channel.close();
                LOGGER.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_DATA:" + encryptedData);
                encryptedData = null;
            } catch (Exception ex) {
                // Failures are only logged: there is no retry, and the delivery goes on to
                // saveRequestData.
                LOGGER.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_INSTANT_DLR_DATA:" + ex.getMessage());
            }

        }

        /**
         * A true result makes handleDelivery ack the message, and false makes it drop the message
         * without requeueing.
         */
        private boolean saveRequestData() {

            ThreadContext.put("gatewayId", GATEWAY_ID);

            final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(getClass());

            try {
                // Publish the Data for DB Persistance and Further Processing
                String encryptedData;
                // Serializes every entry now in API_CALL_STATS, which is the set written for this
                // delivery by invokeApiCall and parseVendorApiResponse.
                JSONObject jobj = new JSONObject(API_CALL_STATS);
                encryptedData = Utilities.encrypt(jobj.toString());
                // Uses the same channel-per-publish and declare-then-bind pattern as callDlrApi,
                // but with the SMS data exchange and queue.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsDataExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, AppConstants.getSmsDataExchangeName(), GATEWAY_ID);
                channel.basicPublish(AppConstants.getSmsDataExchangeName(), GATEWAY_ID, null, encryptedData.getBytes());
                channel.close();
                LOGGER.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DB_DATA:" + encryptedData);
                encryptedData = null;
            } catch (Exception ex) {
                LOGGER.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_SMS_DATA:" + ex.getMessage());
                // handleDelivery then nacks without requeueing, so this record is not published
                // again.
                return false;
            }

            return true;
        }

    }

}
