/*
 * Runs one or more RabbitMQ consumers that take SMS requests for gateway 566, post each one to the
 * vendor as a SOAP SendSMS request over HTTPS, and pass the result on to further queues. main
 * starts COUNTERS runnables. Each run() loads the configuration, binds the gateway queue and
 * registers a consumer. That consumer's handleDelivery parses the payload into DATA_POSTED, calls
 * invokeApiCall and then saveRequestData, and acks or nacks the message. parseVendorApiResponse
 * records the vendor message id in a Hazelcast map and feeds the pull-service queue on success, or
 * publishes an instant delivery report on failure. DATA_POSTED and API_CALL_STATS are per-instance
 * state that is cleared after every delivery.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.LoggerFactory;

public class SmsConsumer566 {

    /**
     * Read once when the class loads; with no thread-count system property one consumer is
     * started, and a non-numeric value makes Integer.parseInt throw, so the class fails to
     * initialise.
     */
    private static final int COUNTERS = (System.getProperty("thread-count") == null) ? 1 : Integer.parseInt(System.getProperty("thread-count"));

    /**
     * Each runnable builds its own HTTP client and RabbitMQ channel, so with -Dthread-count=3
     * there are three independent consumers on the same queue, named "1" to "3". The executor is
     * never shut down, and its threads end once run() returns.
     */
    public static void main(String[] args) throws Exception {
        Runnable worker = null;
        final ExecutorService executor = Executors.newCachedThreadPool();
        String threadName = null;
        for (int i = 1; i <= COUNTERS; i++) {
            threadName = Integer.toString(i);
            worker = new SmsConsumer566Runnable(threadName);
            executor.execute(worker);//calling execute method of ExecutorService  
        }
    }

    /**
     * One instance per consumer thread; its two maps carry the state of the message being handled
     * between handleDelivery and the helper methods.
     */
    public static class SmsConsumer566Runnable implements Runnable {

        private static final String GATEWAY_ID = "566";
        private static final String GATEWAY_URL = "https://sms-gateway.example:443/api/index.php";
        /**
         * Compared as text with the integer "code" element of the vendor reply; only an exact
         * match counts as a sent message.
         */
        private static final String API_SUCCESS_CALL_STATUS_VAL = "1000";

        /**
         * Collects the outcome of the current vendor call (status, latency, message id, price and
         * so on); it is serialised by saveRequestData and cleared after each delivery.
         */
        private Map<String, String> API_CALL_STATS = new HashMap<String, String>();
        /**
         * Key/value fields parsed from the current queue message, such as ref_id, msisdn,
         * sender_id and message.
         */
        private Map<String, String> DATA_POSTED = new HashMap<String, String>();
        private final String threadId;
        /**
         * Literal text "null", written into logs and stats wherever a vendor value is absent.
         */
        private static final String NULLSTR = "null";

        private final ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        private Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
        /**
         * Static, so every runnable in the JVM shares it; each run() reassigns it to the same
         * Hazelcast map, "566_REF_ID_MAP".
         */
        private static IMap<String, String> refIdMap = null;

        public SmsConsumer566Runnable(final String threadId) {
            // Both timeouts are in milliseconds, so a connect or a read that hangs for more than
            // 10 s ends in a ProcessingException inside invokeApiCall.
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
            // Rebuilt here because the client created in the field initializer came from the
            // config before the timeouts were set; if TLS setup below fails, this client is the
            // one kept.
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

            try {
                SSLContext sc = SSLContext.getInstance("TLS");

                // Default trust managers: the vendor's certificate chain is validated
                sc.init(null, null, new SecureRandom());

                // Default host name check, with the configured connector and timeouts
                CLIENT = ClientBuilder.newBuilder().withConfig(CLIENT_CONFIG)
                        .sslContext(sc).build();

            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            this.threadId = threadId;
        }

        @Override
        public void run() {
            // Log4j's ThreadContext is per thread, so each method that logs sets gatewayId again;
            // handleDelivery and its helpers run on the RabbitMQ client's dispatch thread, not on
            // this one.
            ThreadContext.put("gatewayId", GATEWAY_ID);

            try {
                // A configuration failure is only logged, and execution carries on with whatever
                // AppConstants then holds.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID+"_REF_ID_MAP");
            try {
                // On a hard error the shutdown reference is the Connection and the reason is
                // logged only when the application did not close it; otherwise the reference is a
                // Channel and only a fixed line is logged.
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
                // Declaring the exchange, durable queue and binding is idempotent and makes the
                // route exist before consuming; messages published with routing key "566" reach
                // this queue.
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);
                // Allows up to 1000 unacknowledged messages to be delivered to this consumer at
                // once, since acks are manual (autoAck false below).
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                final Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope,
                                               AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        // The payload is split with String.split, so both separators from
                        // AppConstants are treated as regular expressions. With separators "&" and
                        // "=", "ref_id=7&msisdn=123" yields ref_id→7 and msisdn→123. A repeated
                        // key keeps its last value, and a part without the key/value separator
                        // throws ArrayIndexOutOfBoundsException.
                        String payload = new String(body, "UTF-8");
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
                        String[] s;

                        for (String payloadPart : payloadParts) {
                            s = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(s[0], s[1]);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);
                        long deliveryTag = envelope.getDeliveryTag();
                        
                        // invokeApiCall returns false only when the HTTP call or the parsing of
                        // the reply throws. A vendor error code still returns true, so that
                        // message is acked after its stats are saved.
                        if (invokeApiCall()) {
                            
                            if (saveRequestData()) {
                                channel.basicAck(deliveryTag, false);
                            } else {
                                // the SMS has gone out: it is not requeued, which would send it again
                                channel.basicNack(deliveryTag, false, false);
                            }
                        } else {
                            // Requeued so that the message is delivered again after a timeout,
                            // connection failure or unparseable reply.
                            channel.basicNack(deliveryTag, false, true);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");
                        // Both maps are instance fields reused for every delivery; without
                        // clearing them, keys from one message, such as a ref_id the next payload
                        // lacks, would carry over into the next message's logs and stats.
                        API_CALL_STATS.clear();
                        DATA_POSTED.clear();
                        payloadParts = null;

                    }
                };
                // autoAck false, so each message stays unacknowledged until handleDelivery acks or
                // nacks it. run() returns right after this, while consumption continues on the
                // client's threads.
                String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }
        }

        // Escapes XML special characters so that posted values cannot break the SOAP envelope
        private static String escapeXml(String value) {
            // Missing fields become the text "null" in the SOAP body instead of raising an
            // exception.
            if (value == null) {
                return NULLSTR;
            }
            return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
        }

        /**
         * Builds the SOAP body from DATA_POSTED and the configured credentials, posts it, and
         * records URI, latency, HTTP status and body in API_CALL_STATS. Any exception, including
         * one from parseVendorApiResponse, is logged and turns into false.
         */
        private boolean invokeApiCall() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            try {

                WebTarget webTarget = CLIENT
                        .target(GATEWAY_URL + "?t=1");
                String API_USERNAME = AppConstants.getConfigString("vendor_api/id[@name='566']/@username");
                String API_PASSWORD = AppConstants.getConfigString("vendor_api/id[@name='566']/@password");
                
                String payload = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><SOAP-ENV:Envelope SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:ems\"><SOAP-ENV:Body><SendSMS xmlns=\"\"><username xmlns=\"\">" + API_USERNAME + "</username><password xmlns=\"\">" + API_PASSWORD + "</password><source xmlns=\"\">"
                + escapeXml(DATA_POSTED.get("sender_id")) + "</source><destination xmlns=\"\">" + escapeXml(DATA_POSTED.get("msisdn")) + "</destination><message xmlns=\"\">"
                +  escapeXml(URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8")) + "</message></SendSMS></SOAP-ENV:Body></SOAP-ENV:Envelope>";
                
                InputStream iStream = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8.name()));
                URI u = webTarget.getUri();
                // The password is masked by plain text replacement before the URI and body are
                // logged.
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|URI:" + u.toString() + payload.replace(API_PASSWORD, "****") + "|LENGTH:" + u.getQuery().length());
                Invocation.Builder invocationBuilder = webTarget.request(MediaType.TEXT_XML);
                invocationBuilder.header("Content-type", "text/xml");
                // The length is the UTF-8 byte count, which matches the bytes in iStream; for
                // example "é" counts as 2.
                invocationBuilder.header("Content-length", payload.getBytes(StandardCharsets.UTF_8).length);
                invocationBuilder.header("Connection", "Close");
                long startTime = System.currentTimeMillis();
                Response response = invocationBuilder.post(Entity.entity(iStream, MediaType.TEXT_XML));

                long elapsedTime = System.currentTimeMillis() - startTime;
                // The HTTP status is only recorded, and success is decided from the SOAP "code"
                // element alone, so a non-2xx reply with a parseable body is handled like any
                // other.
                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");
                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("uri", u.toString() + payload.replace(API_PASSWORD, "****"));
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|RESPONSE_TEXT:" + responseText);
                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);
                // The entity has already been read into responseText, so closing here releases the
                // connection before parsing.
                response.close();
                return parseVendorApiResponse(responseStatus, responseText);

            } catch (ProcessingException e) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));

            } catch (Exception ex) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUN_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
            }
            return false;
        }

        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            
            // XML.toJSONObject keeps namespace prefixes in the keys, so the path is
            // "SOAP-ENV:Envelope" → "SOAP-ENV:Body" → "SendSMSResponse". A missing element or a
            // non-numeric code throws JSONException, which invokeApiCall catches and turns into a
            // requeue.
            JSONObject jsonObj = XML.toJSONObject(responseText.trim());
            JSONObject envObj = jsonObj.getJSONObject("SOAP-ENV:Envelope");
            JSONObject bodyObj = envObj.getJSONObject("SOAP-ENV:Body");
            JSONObject responseObj = bodyObj.getJSONObject("SendSMSResponse");
              
            // getInt also accepts a numeric string, so both <code>1000</code> and a JSON number
            // give 1000 and match the success constant.
            Integer code = responseObj.getInt("code");
               
            if (API_SUCCESS_CALL_STATUS_VAL.equals(code.toString())) {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + code);
                API_CALL_STATS.put("api_call_status", code.toString());
                // On success, messageId, price and balance must all be present and numeric,
                // otherwise the getters throw and the message is requeued even though the vendor
                // accepted it.
                Integer msgId = responseObj.getInt("messageId");
                Double price = responseObj.getDouble("price");
                Integer balance = responseObj.getInt("balance");
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + msgId);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + price);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + balance);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + NULLSTR);
                API_CALL_STATS.put("msg_id", msgId.toString());
                API_CALL_STATS.put("price", price.toString());
                API_CALL_STATS.put("balance", balance.toString());
                API_CALL_STATS.put("msg_count", NULLSTR);
                API_CALL_STATS.put("api_call_error_text", NULLSTR);
                //get the msg id and put it in the hazelcast value by making msgId as the key and ref_id as the value
                 refIdMap.put(msgId.toString(),DATA_POSTED.get("ref_id"));
                 forwardToDlrPullServiceQueue();
            } else {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_FAILED");
                // The error text joins code and codeMessage, so code 1005 with codeMessage "X"
                // gives "1005_X".
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + code + "_" + responseObj.getString("codeMessage"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + code);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + "null");
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + "null");
                
                API_CALL_STATS.put("msg_count", NULLSTR);
                API_CALL_STATS.put("api_call_status", code.toString());
                API_CALL_STATS.put("price", "null");
                API_CALL_STATS.put("balance", "null");
                API_CALL_STATS.put("api_call_error_text", code + "_" + responseObj.getString("codeMessage"));
                
                API_CALL_STATS.put("msg_id", NULLSTR);
                callDlrApi();
            }
            // Reached on both branches, so true here means only that the reply was parsed.
            return true;
        }

        /**
         * Publishes an immediate delivery report for a rejected message; "status" and "error_code"
         * both carry the vendor code, and "delivery_time" is the local time at publishing.
         * Failures are only logged and do not change the ack decision.
         */
        private void callDlrApi() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            Map<String, String> INSTANT_DLR_STATS = new HashMap<>();
            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|SENDING_INSTANT_DLR");
            INSTANT_DLR_STATS.put("status", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("gateway_id", GATEWAY_ID);
            INSTANT_DLR_STATS.put("ref_id", API_CALL_STATS.get("ref_id"));
            INSTANT_DLR_STATS.put("error_code", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("dlr_type", "API");
            INSTANT_DLR_STATS.put("delivery_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            try {
                JSONObject jobj = new JSONObject(INSTANT_DLR_STATS);
                String encrypted = Utilities.encrypt(jobj.toString());

                // A new channel is opened, used for one publish and closed. Declaring the
                // exchange, queue and binding first makes sure a bound queue exists, because a
                // direct exchange drops messages that match no binding.
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);
                channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_DATA:" + encrypted);
                encrypted = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_INSTANT_DLR_DATA:" + ex.getMessage());
            }
        }

        /**
         * Serialises API_CALL_STATS to JSON, encrypts it and publishes it to the SMS-data queue
         * for gateway 566. Returning false makes handleDelivery nack without requeue, so the
         * already sent SMS is not sent again.
         */
        private boolean saveRequestData() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            try {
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
                return false;
            }
            return true;
        }
        
        /**
         * Publishes ref_id together with the vendor message id as "pull_id" to the DLR
         * pull-service queue; it is called only after a successful send, once msg_id is in
         * API_CALL_STATS. Errors are logged and otherwise ignored.
         */
        private void forwardToDlrPullServiceQueue() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|PUBLISHING_IN_DLRPULLSERVICE");
            try {
                Map<String, String> temp = new HashMap<>();
                temp.put("ref_id", API_CALL_STATS.get("ref_id"));
                temp.put("pull_id", API_CALL_STATS.get("msg_id"));
                JSONObject jobj = new JSONObject(temp);
                String encrypted = Utilities.encrypt(jobj.toString());
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrPullServiceExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, AppConstants.getDlrPullServiceExchangeName(), GATEWAY_ID);
                channel.basicPublish(AppConstants.getDlrPullServiceExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
                channel.close();
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DLRPULLSERVICE_DATA:" + encrypted);
                encrypted = null;
            } catch (Exception ex) {
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_PUBLISHING_DLRPULLSERVICE_DATA:" + ex.getMessage());
            }
        }
    }
}
