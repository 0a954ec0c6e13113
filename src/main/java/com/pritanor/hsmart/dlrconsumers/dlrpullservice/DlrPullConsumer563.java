/*
 * Consumes delivery-report lookup requests for gateway 563 from a RabbitMQ queue, asks the
 * vendor's SOAP report service for each message's delivery status, and publishes any status found
 * to a delivery-receiver queue. main starts a number of worker runnables; each one loads the
 * shared configuration, declares and binds its input queue, then registers a consumer whose
 * callback runs invokeApiCall and, on a usable answer, parseVendorApiResponse. A request is
 * acknowledged only when a status was actually forwarded. Any other outcome negatively
 * acknowledges it with requeue, so the same reference is polled again later.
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
import java.math.BigInteger;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.LoggerFactory;

public class DlrPullConsumer563 {

    /**
     * Worker count comes from the JVM system property thread-count and defaults to 1 when the
     * property is absent. A non-numeric value makes parseInt throw during class initialisation,
     * before any worker starts.
     */
    private static final int COUNTERS = System.getProperty("thread-count") != null ? Integer.parseInt(System.getProperty("thread-count")) : 1;

    public static void main(String[] args) throws Exception {

        // Workers are numbered from 1 to COUNTERS and each is submitted to a cached pool, so every
        // worker gets its own thread. Each registers its own consumer on the same queue.
        ExecutorService executor = Executors.newCachedThreadPool();

        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new DlrPullConsumer563Runnable(Integer.toString(i));
            executor.execute(worker);
        }

    }

    /**
     * Holds one HTTP client per worker. run() does the queue setup and callback registration once,
     * and the callback then drives invokeApiCall and parseVendorApiResponse for every delivery.
     */
    public static class DlrPullConsumer563Runnable implements Runnable {

        private final String threadId;
        private ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        private Client CLIENT = null;
        private static final String VENDOR_DLR_PULL_SERVICE_URL = "https://ismartsms.net/iBulkSMS/WebService/IBulkSMSReport.asmx";
        private static final String API_SUCCESS_CALL_STATUS_VAL = "1";
        private static final String GATEWAY_ID = "563";

        public DlrPullConsumer563Runnable(String threadId) {

            // Both timeouts are 10000 ms, so a stalled vendor call ends in a ProcessingException.
            // invokeApiCall turns that into a requeue.
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

            try {

                // A TLS context initialised with null key and trust managers uses the JSSE
                // defaults. If creating it fails, the plain client built just above is kept, so
                // the worker still has a usable CLIENT.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                CLIENT = ClientBuilder.newBuilder().withConfig(CLIENT_CONFIG).sslContext(sc).build();

            } catch (NoSuchAlgorithmException | KeyManagementException e) {

                e.printStackTrace();

            }

            this.threadId = threadId;

        }

        @Override
        public void run() {
            // The log4j thread context tags every log line from this thread with the gateway id.
            // The callback and both helper methods set it again, since deliveries may run on
            // threads other than this one.
            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                // A configuration load failure is only logged. Execution continues, and the queue
                // setup below then depends on whatever AppConstants already holds.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }

            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            try {

                // For hard, connection-level errors not caused by the application itself, the
                // listener logs the shutdown reason. Channel-level shutdowns only log a marker
                // line.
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

                Channel channel = AppConstants.getRabbitMqConnection().createChannel();

                channel.exchangeDeclare(AppConstants.getDlrPullServiceExchangeName(), "direct");

                // The durable queue is named from the configured prefix plus the gateway id and
                // bound to the direct exchange with the gateway id as routing key. It therefore
                // receives only requests routed to gateway 563.
                channel.queueDeclare(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, true, false, false, null);

                channel.queueBind(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, AppConstants.getDlrPullServiceExchangeName(), GATEWAY_ID);

                // Up to 1000 unacknowledged messages may be outstanding on this channel. This is
                // possible because the consumer below uses manual acknowledgement.
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                Consumer consumer = new DefaultConsumer(channel) {

                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        // The message body is an encrypted UTF-8 string. It is decrypted, then
                        // parsed as a JSON object that must carry ref_id.
                        String payload = Utilities.decrypt(new String(body, "UTF-8"));
                        JSONObject DATA_POSTED = new JSONObject(payload);
                        logger.info("START+++++++++++++++");
                        logger.info("PAYLOAD:" + payload);
                        long deliveryTag = envelope.getDeliveryTag();
                        // Ack and nack affect this single delivery only, since multiple is false.
                        // Nack with requeue=true puts the request back on the queue, which is how
                        // a reference without a final status gets polled again.
                        if (invokeApiCall(DATA_POSTED)) {
                            channel.basicAck(deliveryTag, false);
                        } else {
                            channel.basicNack(deliveryTag, false, true);
                        }
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");

                        DATA_POSTED = null;

                    }
                };

                // autoAck is false, so messages stay unacknowledged until handleDelivery acks or
                // nacks them.
                String cTag = channel.basicConsume(AppConstants.getDlrPullServiceQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);

            } catch (IOException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }

        }

        /**
         * Returns true only when parseVendorApiResponse managed to publish a delivery status.
         * Transport failures, parse failures and any other exception all yield false, so the
         * caller requeues the message.
         */
        private boolean invokeApiCall(JSONObject DATA_POSTED) {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            try {
                // A fixed 5 second pause before every vendor call spaces out requests. Because
                // failed lookups are requeued, it also throttles the retry loop for the same
                // reference.
                Thread.sleep(5000);
                WebTarget webTarget = CLIENT.target(VENDOR_DLR_PULL_SERVICE_URL);
                // Builds a SOAP 1.1 GetSMSByReferenceIdsReport request. The user id and password
                // come from the vendor_api configuration entry for gateway 563, and ref_id is
                // XML-escaped so characters such as < or & cannot break the envelope.
                String payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetSMSByReferenceIdsReport xmlns=\"http://tempuri.org/\"><UserID>" + AppConstants.getConfigString("vendor_api/id[@name='563']/@username") + "</UserID><Password>" + AppConstants.getConfigString("vendor_api/id[@name='563']/@password") + "</Password><ReferenceIds>" + XML.escape(DATA_POSTED.get("ref_id").toString()) + "</ReferenceIds></GetSMSByReferenceIdsReport></soap:Body></soap:Envelope>";

                InputStream iStream = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8.name()));

                URI u = webTarget.getUri();

                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|URI:" + u.toString());

                Invocation.Builder invocationBuilder = webTarget.request(MediaType.TEXT_XML);
                invocationBuilder.header("content-type", "text/xml");
                invocationBuilder.header("Content-length", payload.length());
                // The soapaction header must match the operation named in the body for the SOAP
                // service to dispatch the request.
                invocationBuilder.header("soapaction", "http://tempuri.org/GetSMSByReferenceIdsReport");
                invocationBuilder.header("Connection", "Close");
                long startTime = System.currentTimeMillis();
                Response response = invocationBuilder.post(Entity.entity(iStream, MediaType.TEXT_XML));
                // Latency covers only the POST call, not reading the response body below.
                long elapsedTime = System.currentTimeMillis() - startTime;

                // The body is read before the response is closed. The HTTP status is only logged
                // and passed along, because the XML content decides the result.
                final String responseText = response.readEntity(String.class);
                final Integer responseStatus = response.getStatus();

                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|LATENCY:" + elapsedTime + "ms");

                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|HTTP_STATUS:" + responseStatus);
                logger.info("REF_ID:" + DATA_POSTED.getString("ref_id") + "|RESPONSE_TEXT:" + responseText);
                response.close();
                return parseVendorApiResponse(responseStatus, responseText);

            } catch (ProcessingException e) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUNC_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                Logger.getLogger(this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                return false;
            }

        }

        /**
         * Converts the SOAP XML reply to JSON and walks Envelope, Body, Response and Result. A
         * missing element or non-numeric ResponseCode throws here, before the inner try, and ends
         * up in invokeApiCall's catch as false.
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            JSONObject jsonObj = XML.toJSONObject(responseText.trim());
            JSONObject responseObj = jsonObj.getJSONObject("soap:Envelope").getJSONObject("soap:Body").getJSONObject("GetSMSByReferenceIdsReportResponse").getJSONObject("GetSMSByReferenceIdsReportResult");
            Integer code = responseObj.getInt("ResponseCode");
            // The code is compared as text with "1". For example, ResponseCode 1 becomes "1" and
            // continues, while 0 skips to the final return false.
            if (API_SUCCESS_CALL_STATUS_VAL.equals(code.toString())) {
                try{
                Object tmp = responseObj.getJSONObject("SMSSentList").get("SMSSent");
                String delStatus = null;
                String delTime = null;
                BigInteger refId = null;
                // org.json turns repeated SMSSent elements into a JSONArray and a single one into
                // a JSONObject, so both shapes are handled. From an array, only the first entry is
                // used, and an empty array counts as no result.
                if (tmp instanceof JSONArray) {
                    JSONArray smsListArray = responseObj.getJSONObject("SMSSentList").getJSONArray("SMSSent");
                    if (smsListArray.length() > 0) {
                        JSONObject smsListObj = smsListArray.getJSONObject(0);
                        delStatus = smsListObj.getString("DeliveryStatus");
                        logger.info("delStatus:" + delStatus);

                        delTime = smsListObj.getString("DeliveryDateTime");

                        // ReferenceId is read as a BigInteger, so long numeric ids keep every
                        // digit whether the converter produced a number or a string.
                        refId = smsListObj.getBigInteger("ReferenceId");
                        logger.info("REF_ID:" + refId + "|SMSList_ARRAY");
                    } else {
                        logger.info("INVALID_SMSList_ARRAY");
                        return false;
                    }

                } else {
                    logger.info("REF_ID:" + refId + "|SMSList_OBJECT");
                    delStatus = responseObj.getJSONObject("SMSSentList").getJSONObject("SMSSent").getString("DeliveryStatus");

                    delTime = responseObj.getJSONObject("SMSSentList").getJSONObject("SMSSent").getString("DeliveryDateTime");

                    refId = responseObj.getJSONObject("SMSSentList").getJSONObject("SMSSent").getBigInteger("ReferenceId");

                }
                // An empty or missing DeliveryStatus means the vendor has no report yet. Returning
                // false requeues the request for a later poll.
                if ("".equals(delStatus) || delStatus == null) {
                    logger.info("REF_ID:" + refId + "|NO_DLR_STATUS_RECVD");

                    return false;
                }
                // The forwarded record carries the status, the vendor's delivery time, this
                // gateway id and the reference id. error_code is always empty and dlr_type is
                // always "DLR".
                Map<String, String> DLR_STATS = new HashMap<>();
                logger.info("REF_ID:" + refId + "|SENDING_VENDOR_DLR");
                DLR_STATS.put("DeliveryStatus", delStatus);
                DLR_STATS.put("gateway_id", GATEWAY_ID);
                DLR_STATS.put("ref_id", refId.toString());
                DLR_STATS.put("error_code", "");
                DLR_STATS.put("dlr_type", "DLR");
                DLR_STATS.put("DeliveryDateTime", delTime);
                try {

                    JSONObject jobj = new JSONObject(DLR_STATS);
                    String encrypted = Utilities.encrypt(jobj.toString());
                    // A separate channel is opened for each publish, and the receiver exchange and
                    // queue are declared and bound before publishing. This makes the publish
                    // independent of whether a receiver has already created them.
                    Channel channel = AppConstants.getRabbitMqConnection().createChannel();

                    channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");

                    channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);

                    channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);

                    // The encrypted JSON is published with the gateway id as routing key, so it
                    // lands in the receiver queue bound above. true is returned only after the
                    // publish and the channel close have both succeeded.
                    channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null, encrypted.getBytes());

                    channel.close();
                    logger.info("REF_ID:" + refId + "|VENDOR_DLR_DATA:" + encrypted);
                    encrypted = null;
                    return true;
                } catch (Exception ex) {

                    // A publish failure is logged and falls through to return false, so the
                    // request is requeued and looked up again.
                    logger.info("REF_ID:" + refId + "|ERROR_PUBLISHING_VENDOR_DLR_DATA:" + ex.getMessage());
                }
                
                }catch(Exception ex){
                    // Any exception from reading SMSSentList or its fields, for example a reply
                    // without that element, is treated as "not yet available". The method then
                    // returns false.
                    logger.info("SMSlist is empty..retrying"+ex.getMessage());
                
                
                }

            }
            return false;
        }

    }

}
