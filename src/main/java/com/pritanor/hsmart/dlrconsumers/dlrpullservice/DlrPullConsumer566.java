/*
 * Consumes encrypted delivery-report pull requests from a RabbitMQ queue for gateway 566, asks a
 * vendor SOAP status service about each message, and on a success code publishes an encrypted
 * status record to a receiver exchange. main starts thread-count workers, and each worker loads
 * the app config, declares and binds its queue, and registers a consumer. handleDelivery decrypts
 * each body into JSON and passes it to invokeApiCall, whose boolean decides between ack and
 * nack-with-requeue. AppConstants.loadAppConfig runs before any RabbitMQ connection or exchange
 * and queue names are read from AppConstants.
 */
package com.pritanor.hsmart.dlrconsumers.dlrpullservice;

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
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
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

public class DlrPullConsumer566 {

    /**
     * Worker count comes from the thread-count system property, so -Dthread-count=4 starts four
     * workers and an absent property gives 1; a non-numeric value throws NumberFormatException
     * while the class initialises.
     */
    private static final int COUNTERS = System.getProperty("thread-count") != null ? Integer.parseInt(System.getProperty("thread-count")) : 1;

    public DlrPullConsumer566() {
    }

    public static void main(String[] args) throws Exception {
        // Each worker's run returns once its consumer is registered; deliveries are then
        // dispatched by the RabbitMQ client, not by this pool.
        ExecutorService executor = Executors.newCachedThreadPool();
        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new DlrPullConsumer566Runnable(Integer.toString(i));
            executor.execute(worker);
        }
    }

    /**
     * Each instance owns its own HTTP client and, in run, its own consuming channel, so the
     * workers share nothing but the queue they compete on and the AppConstants connection.
     */
    public static class DlrPullConsumer566Runnable implements Runnable {

        private final String threadId;
        private ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        private Client CLIENT = null;
        private static final String VENDOR_DLR_PULL_SERVICE_URL = "https://api.ems.ph/index.php";
        /**
         * The vendor's numeric code is compared as text, so a code of 1000 is the only one treated
         * as success.
         */
        private static final String API_SUCCESS_CALL_STATUS_VAL = "1000";
        /**
         * Used as the queue-name suffix, the routing key on both exchanges and the gatewayId log
         * context, and it matches the id in the credential config paths.
         */
        private static final String GATEWAY_ID = "566";

        public DlrPullConsumer566Runnable(String id) {
            /*Client configuration*/
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            // Both timeouts are 10 seconds; a connect or read timeout reaches invokeApiCall as a
            // ProcessingException, and the message is then requeued.
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
            // This plain client is kept only if building the TLS context below fails; otherwise it
            // is replaced.
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the JVM's default key and trust
                // stores.
                sc.init(null, null, new SecureRandom());
                CLIENT = ClientBuilder.newBuilder().withConfig(CLIENT_CONFIG).sslContext(sc).build();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            threadId = id;
        }

        @Override
        public void run() {
            // ThreadContext is per thread, so the key is set here for this thread's logs and set
            // again on the delivery thread.
            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                //read and set app constant values to the constant variables to be used in the application 
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            try {
                // The listener only logs: a hard error is a connection shutdown, whose reason is
                // logged unless the application closed it, and any other shutdown is a channel
                // shutdown.
                AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {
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
                // This channel is captured by the consumer and used for every ack and nack on this
                // worker's deliveries.
                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrPullServiceExchangeName(), "direct");
                // The queue is durable, non-exclusive and not auto-deleted, and every worker
                // declares the same one with the same arguments, so the workers compete for its
                // messages; only messages routed with key 566 reach it.
                channel.queueDeclare(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, AppConstants.getDlrPullServiceExchangeName(), GATEWAY_ID);
                // Up to 1000 unacknowledged deliveries may be outstanding on this channel at once.
                channel.basicQos(1000);
                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");
                // Create a consumer 
                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        // The decrypted JSON must hold pull_id and ref_id; if decryption or
                        // parsing throws, this method neither acks nor nacks the delivery.
                        String payload = new String(body, "UTF-8");
                        payload = Utilities.decrypt(payload);
                        JSONObject DATA_POSTED = new JSONObject(payload);
                        logger.info("START+++++++++++++++");
                        logger.info("PAYLOAD:" + payload);
                        boolean isApiExecutionSuccess = true;
                        long deliveryTag = envelope.getDeliveryTag();
                        // true acks this one delivery; false nacks it with requeue set to true, so
                        // the message goes back on the queue and can be delivered again.
                        if (invokeApiCall(DATA_POSTED)) {
                            channel.basicAck(deliveryTag, false);
                        } else {
                            channel.basicNack(deliveryTag, false, isApiExecutionSuccess);
                        }
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");
                        DATA_POSTED = null;
                    }
                };
                // Start listening on the queue
                String cTag = channel.basicConsume(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                // Only IOException from the setup is caught; run then ends, and this worker
                // consumes nothing.
                logger.error("RMQ_ERROR:" + e.getMessage());
            }
        }

        /**
         * Returns true when the message should be acked, which is when the vendor answers with a
         * non-success code or when it answers 1000 and the status record is published. Returns
         * false, so that the message is requeued, when the HTTP call, the response parsing or the
         * publish fails.
         */
        private boolean invokeApiCall(JSONObject DATA_POSTED) {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            try {
                WebTarget webTarget = CLIENT.target(VENDOR_DLR_PULL_SERVICE_URL);
                // The pull_id is passed through XML.escape so characters such as & or < cannot
                // break the envelope; username and password are read from config under the entry
                // for id 566.
                String payload = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><SOAP-ENV:Envelope SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:ems\"><SOAP-ENV:Body><GetSMSStatus xmlns=\"\"><username xmlns=\"\">" + AppConstants.getConfigString("vendor_api/id[@name='566']/@username") + "</username><password xmlns=\"\">" + AppConstants.getConfigString("vendor_api/id[@name='566']/@password") + "</password><messageId xmlns=\"\">" + XML.escape(DATA_POSTED.get("pull_id").toString()) + "</messageId></GetSMSStatus></SOAP-ENV:Body></SOAP-ENV:Envelope>";
                InputStream iStream = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8.name()));
                URI u = webTarget.getUri();
                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|URI:" + u.toString());
                Invocation.Builder invocationBuilder = webTarget.request(MediaType.TEXT_XML);
                invocationBuilder.header("content-type", MediaType.TEXT_XML);
                invocationBuilder.header("Content-length", payload.length());
                invocationBuilder.header("Connection", "Close"); //close the connection after each response
                // Latency covers only the POST and does not include reading the response body.
                Long startTime = System.currentTimeMillis();
                Response response = invocationBuilder.post(Entity.entity(iStream, MediaType.TEXT_XML));
                Long elapsedTime = System.currentTimeMillis() - startTime;
                // The body is read before close(), because close releases the response and its
                // entity can no longer be read.
                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();
                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|LATENCY:" + elapsedTime + "ms");
                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|HTTP_STATUS:" + responseStatus);
                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|RESPONSE_TEXT:" + responseText);
                response.close();
                // The expected path is SOAP-ENV:Envelope, then SOAP-ENV:Body, then
                // GetSMSStatusResponse, then code; if any key is missing, a JSONException goes to
                // the generic catch and false is returned. For example, a code element of 1000
                // yields the integer 1000, which matches the success value.
                JSONObject jsonObj = XML.toJSONObject(responseText.trim());
                JSONObject envObj = jsonObj.getJSONObject("SOAP-ENV:Envelope");
                JSONObject bodyObj = envObj.getJSONObject("SOAP-ENV:Body");
                JSONObject responseObj = bodyObj.getJSONObject("GetSMSStatusResponse");
                Integer code = responseObj.getInt("code");
                if (API_SUCCESS_CALL_STATUS_VAL.equals(code.toString())) {
                    // The record holds the vendor code as status, the gateway id, the fixed type
                    // DLR and the pull_id as messageId.
                    final Map<String, String> DLR_STATS = new HashMap<>();
                    logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|SENDING_VENDOR_DLR");
                    DLR_STATS.put("status", code.toString());
                    DLR_STATS.put("gateway_id", GATEWAY_ID);
                    DLR_STATS.put("dlr_type", "DLR");
                    DLR_STATS.put("messageId", DATA_POSTED.get("pull_id").toString());
                    try {
                        JSONObject jobj = new JSONObject(DLR_STATS);
                        String encryptedDlr = Utilities.encrypt(jobj.toString());
                        // Each success opens a new channel, declares and binds the receiver queue
                        // for this gateway, publishes with routing key 566 and closes the channel;
                        // the encrypted text is encoded with the platform default charset.
                        Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                        channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
                        channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                        channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);
                        channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, encryptedDlr.getBytes());
                        channel.close();
                        logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|VENDOR_DLR_DATA:" + encryptedDlr);
                        encryptedDlr = null;
                        return true;
                    } catch (Exception ex) {
                        // The error is logged and execution falls through to return false, so the
                        // message is requeued and the vendor will be queried again on redelivery.
                        logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|ERROR_PUBLISHING_VENDOR_DLR_DATA:" + ex.getMessage());
                    }
                } else {
                    return true; //failure response from vendor: the message is still acknowledged
                }
                return false;

            } catch (ProcessingException e) {
                // Jersey wraps connection failures and timeouts in ProcessingException.
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false; //the vendor call failed, so the message is put back to the queue
            } catch (Exception ex) {
                // This catch also covers JSON and XML parsing errors from the response, and the
                // error is logged twice, once through each logging API.
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUNC_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
    }
}
