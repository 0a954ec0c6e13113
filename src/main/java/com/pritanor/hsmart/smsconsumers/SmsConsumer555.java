/*
 * Runs ten RabbitMQ consumers on the gateway '555' receiver queue and turns each queued SMS
 * request into an HTTP GET to the vendor API. Each runnable owns its own connection, channel, HTTP
 * client and two maps: DATA_POSTED holds the parsed request and API_CALL_STATS collects results
 * for one delivery at a time. The maps are cleared after the delivery is acked or nacked. A vendor
 * reply other than status "0" with HTTP 200 triggers an instant failure DLR call. After a
 * completed call, the encrypted stats are published to the SMS data queue, and the outcome decides
 * ack or nack.
 */
package com.pritanor.hsmart.smsconsumers;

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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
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

/**
 * Consumes SMS requests for gateway '555' from RabbitMQ and forwards them to the vendor API.
 */
public class SmsConsumer555 {

    /**
     * Number of consumer runnables started; each opens its own connection and consumer, so they
     * compete for messages on the same queue.
     */
    private static final int COUNTERS = 10;

    public static void main(String[] args) throws Exception {
        // A cached pool makes a new thread whenever none is idle, so all ten runnables start at
        // once.
        ExecutorService executor = Executors.newCachedThreadPool();

        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new SmsConsumer555Runnable(Integer.toString(i));

            executor.execute(worker);
        }
    }

    /**
     * Runs once per worker: it declares the topology, registers a consumer and returns, after
     * which deliveries arrive on the RabbitMQ client's dispatch threads.
     */
    public static class SmsConsumer555Runnable implements Runnable {
        private static final String GATEWAY_ID = "555";
        private static final String GATEWAY_URL = "http://smsgw.example:8085/OTPmobile/msg_send.php";
        /**
         * Vendor status code that, together with HTTP 200, counts as success in
         * parseVendorApiResponse.
         */
        private static final String API_SUCCESS_CALL_STATUS_VAL = "0";
        /**
         * Per-delivery results written by invokeApiCall and parseVendorApiResponse, read by
         * callDlrApi and saveRequestData, and cleared at the end of handleDelivery.
         */
        private final Map<String, String> API_CALL_STATS = new HashMap<>();
        /**
         * Key/value pairs parsed from the current message; keys read are ref_id, gateway_id,
         * message, msisdn and sender_id.
         */
        private final Map<String, String> DATA_POSTED = new HashMap<>();
        /**
         * Encrypted "ref_id_gateway_id" of the current message; for ref_id "A1" and gateway_id
         * "555" the encrypted text is "A1_555".
         */
        private String encRefId = null;
        private final ClientConfig CLIENT_CONFIG =
                new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        /**
         * One JAX-RS client per runnable, using the Grizzly connector, reused for both the vendor
         * call and the DLR call.
         */
        private final Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

        private final String threadId;

        public SmsConsumer555Runnable(String id) {
            this.threadId = id;
        }

        @Override
        public void run() {
            System.setProperty("smsconsumer_logfile_555", "555_sms_consumer");

            final org.slf4j.Logger logger;
            // Tags log lines from this thread with the worker number; handleDelivery puts it again
            // because it runs on a different thread.
            ThreadContext.put("threadId", this.threadId);

            try {
                // A configuration load failure is only logged; the method goes on and reads
                // whatever AppConstants then returns.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }

            final String QUEUE_NAME = AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID;
            final String EXCHANGE_NAME = AppConstants.getSmsReceiverExchangeName();
            final String ROUTING_KEY = GATEWAY_ID;

            logger = LoggerFactory.getLogger(getClass());

            try {
                Connection connection = AppConstants.getRabbitMqObject().newConnection();

                // Connection-level hard errors log the AMQP reason only when the broker or network
                // closed the connection, not the application itself; other shutdowns log a fixed
                // line.
                connection.addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        if (cause.isHardError()) {
                            // connection error
                            Connection conn = (Connection) cause.getReference();
                            if (!cause.isInitiatedByApplication()) {
                                Method reason = cause.getReason();
                                logger.info("REASON:"+reason.toString());
                            }
                        } else {
                            // channel error
                            Channel ch = (Channel) cause.getReference();
                            logger.info("NO HARDSHUTDOWN");
                        }
                    }
                });

                Channel channel = connection.createChannel();

                // Declarations are idempotent, so all ten workers can repeat them; the queue is
                // durable, non-exclusive and not auto-deleted, and is bound with the gateway id as
                // routing key.
                channel.exchangeDeclare(EXCHANGE_NAME, "direct");
                channel.queueDeclare(QUEUE_NAME, true, false, false, null);
                channel.queueBind(QUEUE_NAME, EXCHANGE_NAME, GATEWAY_ID);
                // Lets the broker push up to 1000 unacknowledged messages to this channel before
                // waiting for acks.
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages from gateway "+GATEWAY_ID+". To exit press CTRL+C");

                // The client dispatches one channel's deliveries one at a time, which is what lets
                // a single pair of maps per runnable hold the state of the current message.
                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag,
                                               Envelope envelope,
                                               AMQP.BasicProperties properties,
                                               byte[] body) throws IOException {

                        ThreadContext.put("threadId", threadId);

                        String message = new String(body, "UTF-8");

                        // payload is a list of key/value groups
                        String[] payloadParts = message.split(AppConstants.getPayloadGroupSeparator());
                        // Each group is split on the key/value separator; the first piece is the
                        // key and the second the value, and a repeated key keeps its last value.
                        for (String payloadPart : payloadParts) {
                            String[] s = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(s[0], s[1]);
                        }

                        logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|START+++++++++++++++");
                        logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|PAYLOAD:"+message);

                        long deliveryTag = envelope.getDeliveryTag();

                        // Because parseVendorApiResponse returns true even for a vendor rejection,
                        // requeueing happens only when an exception stops invokeApiCall; a
                        // rejected SMS is still recorded and acked.
                        if (invokeApiCall()) {
                            if (saveRequestData()) {
                                channel.basicAck(deliveryTag, false);
                            } else {
                                // the SMS has gone out: it is not requeued, which would send it again
                                channel.basicNack(deliveryTag, false, false);
                            }
                        } else {
                            // Requeued with requeue=true, so the message is delivered again,
                            // possibly to another worker.
                            channel.basicNack(deliveryTag, false, true);
                        }

                        logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|END-----------------");

                        API_CALL_STATS.clear();
                        DATA_POSTED.clear();
                        payloadParts = null;
                    }
                };

                // autoAck is false: each message stays unacked until one of the basicAck/basicNack
                // calls above.
                String cTag = channel.basicConsume(QUEUE_NAME, false, consumer);
                logger.info("CONSUMER TAG : "+cTag);
            } catch (IOException | TimeoutException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }
        }

        /**
         * Builds the vendor GET from DATA_POSTED and configured credentials, records latency and
         * the masked URI in API_CALL_STATS, and delegates the success decision to
         * parseVendorApiResponse; any exception yields false.
         */
        private boolean invokeApiCall() {
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            ThreadContext.put("threadId", threadId);

            try {
                encRefId = Utilities.encrypt(DATA_POSTED.get("ref_id")+"_"+DATA_POSTED.get("gateway_id"));

                // the queued text is URL-encoded (PublishSms); queryParam encodes the plain text
                WebTarget webTarget = CLIENT.target(GATEWAY_URL).queryParam("m", "{m}").resolveTemplate("m", URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8"));

                WebTarget urlPath = webTarget.queryParam("u", AppConstants.getConfigString("vendor_api/id[@name='555']/@username"));
                urlPath = urlPath.queryParam("p", AppConstants.getConfigString("vendor_api/id[@name='555']/@password"));
                urlPath = urlPath.queryParam("r", encRefId);
                urlPath = urlPath.queryParam("g", GATEWAY_ID);
                urlPath = urlPath.queryParam("d", DATA_POSTED.get("msisdn"));
                urlPath = urlPath.queryParam("s", DATA_POSTED.get("sender_id"));

                URI u = urlPath.getUri();

                Invocation.Builder invocationBuilder = urlPath.request();

                long startTime = System.currentTimeMillis();
                // The GET blocks this dispatch thread until the vendor replies or the client fails
                // with ProcessingException.
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;

                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();

                // mask the password before logging and recording the URI
                String loggedUri = u.toString().replaceAll("([?&]p=)[^&]*", "$1****");

                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|ENC_TEXT:"+encRefId);
                // LENGTH is the length of the decoded query of the unmasked URI, password
                // included.
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|URI:"+loggedUri+"|LENGTH:"+u.getQuery().length());
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|LATENCY:"+elapsedTime+"ms");

                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("enc_text", encRefId);
                API_CALL_STATS.put("uri", loggedUri);
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));

                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|HTTP_STATUS:"+responseStatus);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|RESPONSE_TEXT:"+responseText);

                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);

                // Stats must be filled before this call, because a failure path inside it reads
                // them to send the DLR.
                return parseVendorApiResponse(responseStatus, responseText);
            } catch (ProcessingException e) {
                logger.error("REF_ID: "+DATA_POSTED.get("ref_id")+"|VENDOR_API_CALL_ERROR:" + e.getMessage() +
                        Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                logger.error("REF_ID: "+ DATA_POSTED.get("ref_id") +"|INVOKE_FUN_ERROR: " + ex.getMessage() +
                        Arrays.toString(ex.getStackTrace()));
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        /**
         * Parses a vendor response of the form "status-msgId".
         *
         * @param responseStatus HTTP status of the vendor call
         * @param responseText body of the vendor response
         * @return always true
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            ThreadContext.put("threadId", threadId);

            final String nullStr = "NULL";

            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|MSG_COUNT:"+nullStr);
            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|MSG_ID:"+nullStr);
            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|PRICE:"+nullStr);
            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|BALANCE:"+nullStr);

            // "0-12345" gives status "0" and msg_id "12345"; "0-ab-cd" keeps only "ab"; an empty
            // body gives status "" and msg_id "NULL".
            String[] s = responseText.split("-");
            API_CALL_STATS.put("api_call_status", s[0]);
            // a reply without its "-msgId" part (an error page, say) has no message id
            API_CALL_STATS.put("msg_id", s.length > 1 ? s[1] : nullStr);
            API_CALL_STATS.put("msg_count", nullStr);
            API_CALL_STATS.put("price", nullStr);
            API_CALL_STATS.put("balance", nullStr);

            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_STATUS:"+s[0]);

            // Success needs both vendor status "0" and HTTP 200; a status "0" body with HTTP 500
            // is a failure.
            if (s[0].equals(API_SUCCESS_CALL_STATUS_VAL) &&
                    "200".equals(responseStatus.toString())) {
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_ERROR_TEXT:"+nullStr);
                API_CALL_STATS.put("api_call_error_text", nullStr);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_SUCCESS");
            } else {
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_ERROR_TEXT:"+s[0]);
                API_CALL_STATS.put("api_call_error_text", s[0]);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_FAIL");

                // publish an instant failure DLR
                callDlrApi();
            }

            return true;
        }

        /**
         * Reports a vendor rejection to the DLR receiver as an "instant-API" DLR; every exception
         * is logged and swallowed, so a failed DLR never changes the ack decision.
         */
        private void callDlrApi() {
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            ThreadContext.put("threadId", threadId);

            logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|SENDING_INSTANT_DLR");

            try {
                WebTarget webTarget = CLIENT.target(AppConstants.getHttpProtocol() + "://" +
                                                    AppConstants.getDlrrecvServerHost() + ":" +
                                                    AppConstants.getDlrrecvServerPort()+"/publishDlr");

                // The DLR is keyed by the encrypted ref id sent to the vendor, and the plain
                // ref_id goes as transaction_id.
                WebTarget urlPath = webTarget.queryParam("ref_id", API_CALL_STATS.get("enc_text"));
                urlPath = urlPath.queryParam("status", API_CALL_STATS.get("api_call_status"));
                urlPath = urlPath.queryParam("gateway_id", GATEWAY_ID);
                urlPath = urlPath.queryParam("transaction_id", API_CALL_STATS.get("ref_id"));
                // The vendor status string is used both as status and as error code.
                urlPath = urlPath.queryParam("error_code", API_CALL_STATS.get("api_call_status"));
                urlPath = urlPath.queryParam("dlr_type", "instant-API");

                // Local time of the JVM's default time zone, such as "2000-01-31 13:05:09"; a new
                // formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
                String dlrTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                urlPath = urlPath.queryParam("delivery_time", dlrTime);

                URI u = urlPath.getUri();

                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|INSTANT_DLR_URL:"+u.toString());

                Invocation.Builder invocationBuilder = urlPath.request();

                long startTime = System.currentTimeMillis();
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;

                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();

                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|INSTANT_DLR_CALL_STATUS:"+
                                responseText+
                                "|HTTP_STATUS:"+responseStatus+
                                "|DELAY:"+elapsedTime+"ms");

            } catch (Exception ex) {
                logger.error("REF_ID:"+API_CALL_STATS.get("ref_id")+"|ERROR_CALLING_DLR_API:"+ex);
            }
        }

        /**
         * Publishes the encrypted call stats to the SMS data queue.
         *
         * @return false when they could not be published
         */
        private boolean saveRequestData() {
            // Any exception, from encryption, connecting or publishing, makes this return false,
            // and the caller then drops the message without requeueing it.
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            ThreadContext.put("threadId", threadId);

            try {
                // Serializes everything gathered for this message, including the masked URI and
                // the vendor response text.
                JSONObject jobj = new JSONObject(API_CALL_STATS);

                String encrypted = Utilities.encrypt(jobj.toString());

                final String QUEUE_NAME = AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID;
                final String EXCHANGE_NAME = AppConstants.getSmsDataExchangeName();
                final String ROUTING_KEY = GATEWAY_ID;

                // Each call opens and closes a separate connection, so one message costs one
                // connection setup on top of the consumer's connection.
                try (Connection connection = AppConstants.getRabbitMqObject().newConnection()) {

                    Channel channel = connection.createChannel();

                    channel.exchangeDeclare(EXCHANGE_NAME, "direct");

                    channel.queueDeclare(QUEUE_NAME, true, false, false, null);

                    // The routing key equals the binding key, so the direct exchange routes the
                    // stats only to this gateway's data queue.
                    channel.queueBind(QUEUE_NAME, EXCHANGE_NAME, GATEWAY_ID);
                    // getBytes uses the platform default charset, while incoming bodies are
                    // decoded as UTF-8.
                    channel.basicPublish(EXCHANGE_NAME, ROUTING_KEY, null, encrypted.getBytes());

                    channel.close();
                }

                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|DB_DATA:"+encrypted);

                encrypted = null;
            } catch (Exception ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                return false;
            }

            return true;
        }
    }
}
