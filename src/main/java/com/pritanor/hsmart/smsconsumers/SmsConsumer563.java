/*
 * Reads SMS send requests for gateway 563 from a durable RabbitMQ queue, sends each one to the
 * vendor's HTTP API through a Jersey client, and publishes the outcome to other queues. main
 * starts COUNTERS workers; each builds its own HTTP client, loads the configuration and registers
 * a manual-ack consumer. For each delivery, the payload is parsed into DATA_POSTED, and
 * invokeApiCall sends the request and fills API_CALL_STATS. parseVendorApiResponse then routes the
 * ref_id either to the DLR pull service queue or to an instant DLR, and saveRequestData publishes
 * the collected stats. The two maps are per-worker state shared by these methods and emptied after
 * every delivery.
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
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Entry point that only launches workers; all consumer logic lives in the nested runnable.
 */
public class SmsConsumer563 {
    /**
     * Worker count comes from the thread-count system property, and defaults to 1 when it is
     * unset; for example, -Dthread-count=4 gives four workers. A non-numeric value makes
     * Integer.parseInt throw while the class initialises.
     */
    private static final int COUNTERS
            = System.getProperty("thread-count") != null
            ? Integer.parseInt(System.getProperty("thread-count"))
            : 1;

    public static void main(String args[]) throws Exception {
        // main returns right after submitting; each worker's run also returns once its consumer is
        // registered, and deliveries then arrive on threads owned by the RabbitMQ client.
        ExecutorService executor = Executors.newCachedThreadPool();

        for (int i = 1; i <= COUNTERS; i++) {
            // Workers get ids "1" up to COUNTERS as strings.
            Runnable worker = new SmsConsumer563Runnable(Integer.toString(i));
            executor.execute(worker);
        }
    }

    /**
     * One independent consumer: its own HTTP client, its own RabbitMQ channel and its own
     * per-message maps, with only refIdMap shared across workers.
     */
    public static class SmsConsumer563Runnable implements Runnable {

        private static final String GATEWAY_ID = "563";
        private static final String GATEWAY_URL = "https://www.ismartsms.net/iBulkSMS/HttpWS/SMSDynamicRefAPI.aspx";
        private static final String API_SUCCESS_CALL_STATUS_VAL = "1";
        /**
         * Result of the current vendor call, later encrypted and published whole by
         * saveRequestData; also the source of ref_id for callDlrApi and
         * forwardToDlrPullServiceQueue.
         */
        private Map<String, String> API_CALL_STATS = new HashMap<>();
        /**
         * Key/value pairs of the message currently being handled; it supplies the query parameters
         * in invokeApiCall.
         */
        private Map<String, String> DATA_POSTED = new HashMap<>();
        private final String threadId;
        private static final String NULLSTR = "null";
        private final ClientConfig CLIENT_CONFIG = new ClientConfig()
                .connectorProvider(new GrizzlyConnectorProvider());
        private Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
        /**
         * Static, so every worker's run assigns the same map name and all workers write into one
         * Hazelcast map.
         */
        private static IMap<String, String> refIdMap = null;

        public SmsConsumer563Runnable(String id) {
            // Both timeouts are 10000 ms, so a silent vendor makes get() fail with a
            // ProcessingException after about ten seconds.
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // default trust managers and host name check: the vendor's certificate is verified
                sc.init(null, null, new SecureRandom());

                // Replaces the client built just above with one that also uses the TLS context,
                // keeping the same timeouts and Grizzly connector.
                CLIENT = ClientBuilder.newBuilder().withConfig(CLIENT_CONFIG).sslContext(sc).build();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // If TLS setup fails, CLIENT stays as the timeout-configured client from the line
                // above it.
                e.printStackTrace();
            }

            threadId = id;
        }

        @Override
        public void run() {
            // ThreadContext is per thread, which is why each callback and helper puts gatewayId
            // again: deliveries run on client threads, not on this one.
            ThreadContext.put("gatewayId", GATEWAY_ID);

            // A configuration load failure is only logged; the worker carries on with whatever
            // AppConstants then returns.
            try {
                //load main properties
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(this
                        .getClass()
                        .getSimpleName())
                        .log(Level.SEVERE, null, ex);
            }

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            //assign hazelcast maps
            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID + "_REF_ID_MAP");

            try {

                // Each worker adds its own listener to the shared connection, so with several
                // workers a shutdown is logged once per worker.
                AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        // A hard error closes the whole connection and its reference is the
                        // Connection; otherwise the reference is the closed Channel.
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

                // One channel per worker; the RabbitMQ Java client dispatches a channel's
                // deliveries one at a time, so this worker's maps are not used by two messages at
                // once.
                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                //exchange configuration
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");

                //queue configuration
                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                // The direct exchange routes messages whose routing key is exactly "563" into this
                // gateway's queue.
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);

                // Allows up to 1000 unacknowledged deliveries to be prefetched on this channel.
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                final Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope,
                                               AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        String payload = new String(body, "UTF-8");
                        // Both separators are used as regular expressions by String.split. With
                        // "=" as the key/value separator, "a=b=c" stores a→b and drops c, and a
                        // later duplicate key overwrites an earlier one. A group such as "k=" or
                        // "k" splits to one element, so keyval[1] throws out of handleDelivery
                        // before any ack or nack.
                        String arr[] = payload.split(AppConstants.getPayloadGroupSeparator());
                        for (String tmp : arr) {
                            String keyval[] = tmp.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(keyval[0], keyval[1]);
                        }
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);

                        // The vendor call returns false only when something inside invokeApiCall
                        // throws, and such messages are requeued. After a completed call, the
                        // message is acked once the stats are published, or else dropped without
                        // requeue.
                        long deliveryTag = envelope.getDeliveryTag();

                        //process further only if API call to original API handler is succesfull
                        if (invokeApiCall()) {
                            //save sms data for processing
                            if (saveRequestData()) {
                                //acknowledge after saving sms data
                                channel.basicAck(deliveryTag, false);
                            } else {
                                //the SMS has gone out: it is not requeued, which would send it again
                                channel.basicNack(deliveryTag, false, false);
                            }
                        } else {
                            //requeue the message in case of error
                            channel.basicNack(deliveryTag, false, true);
                        }

                        // Logged after the ack or nack, so the END line marks that the delivery's
                        // outcome has already been sent to the broker.
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");

                        //clear objects
                        API_CALL_STATS.clear();
                        // Both maps must be emptied here, because a key absent from the next
                        // payload would otherwise keep this message's value.
                        DATA_POSTED.clear();
                        arr = null;
                    }
                };

                // autoAck is false, so every delivery stays unacknowledged until the basicAck or
                // basicNack in handleDelivery.
                String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }

        }

        /**
         * This function sends sms through GATEWAY
         *
         * @return the result of parsing the vendor response, false if the call failed
         */
        private boolean invokeApiCall() {
            //set application specific parameters in thread context
            ThreadContext.put("gatewayId", GATEWAY_ID);

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            try {
                //GATEWAY SPECIFIC
                WebTarget webTarget = CLIENT.target(GATEWAY_URL + "?Message=" + DATA_POSTED.get("message"));

                // queryParam URL-encodes each value; the credentials are read from the
                // configuration entry for gateway 563.
                WebTarget usernameWebTarget = webTarget.queryParam("UserId", AppConstants.getConfigString("vendor_api/id[@name='563']/@username"));
                WebTarget passwordWebTarget = usernameWebTarget.queryParam("Password", AppConstants.getConfigString("vendor_api/id[@name='563']/@password"));
                WebTarget mobileNumberWebTarget = passwordWebTarget.queryParam("MobileNo", DATA_POSTED.get("msisdn"));
                WebTarget senderIdWebTarget = mobileNumberWebTarget.queryParam("Header", DATA_POSTED.get("sender_id"));
                WebTarget refIdWebTarget = senderIdWebTarget.queryParam("referenceIds", DATA_POSTED.get("ref_id"));
                // message_type "1" sends Lang=0; any other value, including a missing one, sends
                // Lang=64.
                WebTarget langWebTarget = refIdWebTarget.queryParam("Lang", "1".equals(DATA_POSTED.get("message_type")) ? "0" : "64");
                URI uri = langWebTarget.getUri();
                //mask the password before logging and recording the request
                String loggableUri = uri.toString().replaceAll("Password=[^&]*", "Password=****");
                // LENGTH is the length of the decoded query string, not of the full URI.
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|URI:" + loggableUri
                        + "|LENGTH:" + uri.getQuery().length());

                Invocation.Builder invocationBuilder = langWebTarget.request();

                // Latency covers only the get() call; reading the body afterwards is not timed.
                long startTime = System.currentTimeMillis();

                Response response = invocationBuilder.get();

                long elapsedTime = System.currentTimeMillis() - startTime;

                //API CALL MADE!

                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();     // Get response status

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");
                // gateway_id comes from the payload here, while the DLR messages use the
                // GATEWAY_ID constant.
                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("uri", loggableUri);
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|RESPONSE_TEXT:" + responseText);
                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);
                //close the connection to release the resources back to the pool!
                response.close();

                // The body is read and the response closed before parsing, so parsing works only
                // on the copied status and text.
                return parseVendorApiResponse(responseStatus, responseText);
            } catch (ProcessingException e) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:"
                        + e.getMessage() + Arrays.toString(e.getStackTrace()));
                // ProcessingException covers connect or read timeouts and I/O failures of the
                // request, which make the message requeue.
                return false;
            } catch (Exception ex) {
                // Any other exception, including one thrown later in parseVendorApiResponse or by
                // the Hazelcast put, also ends in false and a requeue, possibly after the SMS was
                // sent.
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUNC_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                Logger.getLogger(this
                        .getClass()
                        .getSimpleName())
                        .log(Level.SEVERE, null, ex);
            }
            return false;
        }

        /**
         * This function decides response on the basis of vendor API response
         *
         * @param responseStatus HTTP status of the vendor response
         * @param responseText body of the vendor response
         * @return always true
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {
            ThreadContext.put("gatewayId", GATEWAY_ID);

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            // This vendor reports no error text, message id, count, price or balance, so those
            // fields carry the literal string "null" into the stats.
            String apiCallErrorText = NULLSTR;
            String msgIdVal = NULLSTR;
            String msgCountVal = NULLSTR;
            //GATEWAY SPECIFIC
            //the response body is the call status itself
            String callStatusVal = responseText;
            String priceVal = NULLSTR;
            String balanceVal = NULLSTR;

            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + apiCallErrorText);
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + msgIdVal);
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + msgCountVal);
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + priceVal);
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + balanceVal);
            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + callStatusVal);

            API_CALL_STATS.put("api_call_error_text", apiCallErrorText);
            API_CALL_STATS.put("msg_id", msgIdVal);
            API_CALL_STATS.put("msg_count", msgCountVal);
            API_CALL_STATS.put("api_call_status", callStatusVal);
            API_CALL_STATS.put("price", priceVal);
            API_CALL_STATS.put("balance", balanceVal);

            // Success needs the body to be exactly "1" and HTTP 200; for example, a body of "1"
            // with status 500, or "1\n" with 200, takes the failed branch. Unboxing responseStatus
            // keeps the comparison numeric.
            if (API_SUCCESS_CALL_STATUS_VAL.equals(callStatusVal)
                    && responseStatus == Response.Status.OK.getStatusCode()) {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_SUCCESS");
                //send data to DLRPULLSERVICE
                forwardToDlrPullServiceQueue();
            } else {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_FAILED");
                callDlrApi();
            }

            // Runs for both branches, so every completed vendor call records its ref_id, mapped to
            // itself, in the shared map.
            refIdMap.put(DATA_POSTED.get("ref_id"), DATA_POSTED.get("ref_id"));

            // Returning true whatever the vendor said means failed sends are still acked, not
            // retried, and are reported through the instant DLR.
            return true;
        }

        /**
         * Publishes an immediate delivery report for a rejected send to the DLR receiver queue,
         * reading the ref_id and status from API_CALL_STATS, so it must run after invokeApiCall
         * has filled them.
         */
        private void callDlrApi() {
            ThreadContext.put("gatewayId", GATEWAY_ID);

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            //send DLR
            Map<String, String> INSTANT_DLR_STATS = new HashMap<>();

            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|SENDING_INSTANT_DLR");
            // status and error_code both carry the raw vendor response body.
            INSTANT_DLR_STATS.put("status", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("gateway_id", GATEWAY_ID);
            INSTANT_DLR_STATS.put("ref_id", API_CALL_STATS.get("ref_id"));
            INSTANT_DLR_STATS.put("error_code", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("dlr_type", "API");
            // Timestamp in the JVM's default time zone, at send time rather than at any
            // vendor-reported time.
            INSTANT_DLR_STATS.put("delivery_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date()));

            try {
                JSONObject jobj = new JSONObject(INSTANT_DLR_STATS);
                String enc = Utilities.encrypt(jobj.toString());

                // Each publish opens a fresh channel, declares and binds its queue so the route
                // exists even before any DLR consumer starts, and closes the channel afterwards.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");

                channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID,
                        AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);

                // getBytes uses the platform default charset for the encrypted text.
                channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, enc.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_DATA:" + enc);
                enc = null;
            } catch (Exception ex) {
                // Publish failures are only logged; the caller cannot tell, and the SMS message is
                // still acked.
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id")
                        + "|ERROR_PUBLISHING_INSTANT_DLR_DATA:" + ex.getMessage());
            }
        }

        /**
         * Its result alone decides between ack and nack without requeue for the incoming message;
         * any exception while encrypting or publishing the stats gives false.
         */
        private boolean saveRequestData() {
            ThreadContext.put("gatewayId", GATEWAY_ID);

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            try {
                // Serialises every collected stat, including the masked URI and the full response
                // text.
                JSONObject jobj = new JSONObject(API_CALL_STATS);
                String enc = Utilities.encrypt(jobj.toString());

                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsDataExchangeName(), "direct");

                channel.queueDeclare(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID,
                        AppConstants.getSmsDataExchangeName(), GATEWAY_ID);

                channel.basicPublish(AppConstants.getSmsDataExchangeName(), GATEWAY_ID, null, enc.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DB_DATA:" + enc);
                enc = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id")
                        + "|ERROR_PUBLISHING_SMS_DATA:" + ex.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Queues a successfully accepted ref_id so the DLR pull service can later fetch its
         * delivery status; failures here are only logged.
         */
        private void forwardToDlrPullServiceQueue() {
            ThreadContext.put("gatewayId", GATEWAY_ID);

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id")
                    + "|PUBLISHING_IN_DLRPULLSERVICE");
            try {
                Map<String, String> temp = new HashMap<>();
                // Only the ref_id is forwarded; the other stats travel separately through
                // saveRequestData.
                temp.put("ref_id", API_CALL_STATS.get("ref_id"));
                JSONObject jobj = new JSONObject(temp);
                String enc = Utilities.encrypt(jobj.toString());
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrPullServiceExchangeName(), "direct");

                channel.queueDeclare(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID,
                        AppConstants.getDlrPullServiceExchangeName(), GATEWAY_ID);

                channel.basicPublish(AppConstants.getDlrPullServiceExchangeName(), GATEWAY_ID, null, enc.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DLRPULLSERVICE_DATA:" + enc);
                enc = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id")
                        + "|ERROR_PUBLISHING_DLRPULLSERVICE_DATA:" + ex.getMessage());
            }
        }

    }

}
