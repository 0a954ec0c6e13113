/*
 * Runs ten RabbitMQ consumers that take queued SMS requests for one gateway, send each to a vendor
 * HTTP API, and pass the resulting call record on to a data queue. Each worker opens its own
 * connection and channel, binds its gateway queue, and registers a consumer whose handleDelivery
 * drives the steps. These are parsing the payload into DATA_POSTED, calling invokeApiCall (which
 * fills API_CALL_STATS through parseVendorApiResponse and may post an instant DLR), then
 * saveRequestData. The outcome decides ack or nack. Both maps are per-worker fields reused by
 * every delivery and cleared at its end.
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
import java.security.SecureRandom;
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

import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SmsConsumer558 {

    /**
     * Number of worker runnables started, and the source of their thread ids "1" to "10".
     */
    private final static int COUNTERS = 10;

    public static void main(final String[] argv) throws Exception {

        ExecutorService executor = Executors.newCachedThreadPool();

        for (int i = 1; i <= COUNTERS; i++) {

            // Each worker gets its own connection, channel and consumer, so the ten compete for
            // messages on the same queue.
            Runnable worker = new SmsConsumer558Runnable(Integer.toString(i));

            executor.execute(worker);
        }
    }

    public static class SmsConsumer558Runnable implements Runnable {

        /**
         * Used as the queue-name suffix, the binding and publish routing key, the config selector
         * in the vendor credentials path and the gateway_id sent with instant DLRs.
         */
        private final String GATEWAY_ID = "558";
        private final String GATEWAY_URL = "https://kudisms.net/netcore";
        private final String API_SUCCESS_CALL_STATUS_VAL = "OK";
        /**
         * Call record for the current message: filled by invokeApiCall and parseVendorApiResponse,
         * read by callDlrApi and saveRequestData, cleared after each delivery.
         */
        private Map<String, String> API_CALL_STATS = new HashMap<>();
        /**
         * Key-value pairs parsed from the current message body, such as ref_id, gateway_id,
         * message, sender_id and msisdn.
         */
        private Map<String, String> DATA_POSTED = new HashMap<>();
        private String encRefId = null;
        private final String threadId;
        /**
         * The literal text "null" is stored in the call record and logs where a field has no
         * value.
         */
        private static final String NULLSTR = "null";
        private final ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        /**
         * Shared client used only for instant DLR calls.
         */
        private final Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);

        public SmsConsumer558Runnable(String threadId) {
            this.threadId = threadId;
        }

        @Override
        public void run() {

            // This is a JVM-wide property, so all ten workers write the same value to it.
            System.setProperty("smsconsumer_logfile_558", "558_sms_consumer");

            // Tags log lines from this worker's thread with its id.
            ThreadContext.put("threadId", this.threadId);

            try {
                // A load failure is only logged; the worker goes on with whatever configuration
                // AppConstants already holds.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }

            String queueName = (AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID);
            String exchangeName = AppConstants.getSmsReceiverExchangeName();
            String routingKey = GATEWAY_ID;

            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            try {

                final Connection connection = AppConstants.getRabbitMqObject().newConnection();

                connection.addShutdownListener(new ShutdownListener() {
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        // A hard error is connection-level and the reference is the Connection.
                        // The reason is logged only when the broker or network, not the
                        // application, closed it. Otherwise the reference is a Channel.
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

                Channel channel = connection.createChannel();

                channel.exchangeDeclare(exchangeName, "direct");

                // Durable, non-exclusive and not auto-deleted, so the queue and its messages
                // outlive this consumer.
                channel.queueDeclare(queueName, true, false, false, null);

                // The direct exchange routes only messages whose routing key equals the gateway id
                // to this queue.
                channel.queueBind(queueName, exchangeName, GATEWAY_ID);

                // Caps unacknowledged deliveries held by this consumer at 1000; each one stays
                // outstanding until the ack or nack below.
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                Consumer consumer = new DefaultConsumer(channel) {

                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

                        // Deliveries arrive on the client's dispatch thread, not the pool thread
                        // that ran run(), so the log context is set again.
                        ThreadContext.put("threadId", threadId);

                        String payload = new String(body, "UTF-8");

                        // Each group must hold the key-value separator, because keyValue[1]
                        // requires a second field. A repeated key keeps its last value.
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());

                        for (String payloadPart : payloadParts) {
                            String[] keyValue = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            DATA_POSTED.put(keyValue[0], keyValue[1]);
                        }

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");

                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);

                        long deliveryTag = envelope.getDeliveryTag();

                        // Vendor call failed or threw, so the message is requeued for another try.
                        if (invokeApiCall()) {

                            // Reached when the vendor answered, even with a rejection. The record
                            // is then saved, and the message is acked only if the save succeeded.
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

                        // The maps are reused by the next delivery, so they must be emptied here.
                        // This relies on one channel's deliveries being handled one at a time.
                        API_CALL_STATS.clear();
                        DATA_POSTED.clear();
                        payloadParts = null;

                    }
                };

                // With autoAck false, every delivery must be acked or nacked explicitly. run()
                // returns after registering, and consuming continues on the connection's threads.
                String cTag = channel.basicConsume(queueName, false, consumer);

                logger.info("CONSUMER TAG : "+cTag);

            } catch (IOException | TimeoutException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }
        }

        /**
         * Returns true when the vendor replied and the reply was parsed, and false on transport
         * errors or any exception. A false result makes the caller requeue the message.
         */
        private boolean invokeApiCall() {
            
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            ThreadContext.put("threadId", threadId);

            try {
                // Example: ref_id "A1" and gateway_id "558" encrypt the text "A1_558". The result
                // is sent to the vendor as ref_id and kept as enc_text for the DLR.
                encRefId = Utilities.encrypt(DATA_POSTED.get("ref_id") + "_" + DATA_POSTED.get("gateway_id"));

                SSLContext sc = SSLContext.getInstance("TLS");
                // default trust managers: certificates are validated against the JVM trust store
                sc.init(null, null, new SecureRandom());
                // A new client is built for each message with this TLS context.
                Client client = ClientBuilder.newBuilder().sslContext(sc).build();
                // the queued text is URL-encoded (PublishSms); queryParam encodes the plain text
                WebTarget webTarget = client.target(GATEWAY_URL).queryParam("message", "{message}").resolveTemplate("message", URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8"));
                // Credentials come from the vendor_api entry whose name attribute is this
                // gateway's id.
                WebTarget apiKeyParam = webTarget.queryParam("username", AppConstants.getConfigString("vendor_api/id[@name='558']/@username"));
                WebTarget apiSecretParam = apiKeyParam.queryParam("password", AppConstants.getConfigString("vendor_api/id[@name='558']/@password"));
                WebTarget refIdParam = apiSecretParam.queryParam("ref_id", encRefId);
                WebTarget fromParam = refIdParam.queryParam("sender", DATA_POSTED.get("sender_id"));
                WebTarget toParam = fromParam.queryParam("mobiles", DATA_POSTED.get("msisdn"));
                URI u = toParam.getUri();
                Invocation.Builder invocationBuilder = toParam.request();

                // Latency covers only the request and its status line, not reading the response
                // body below.
                long startTime = System.currentTimeMillis();
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;
                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();

                // the password is masked before the URI is written to the log and the call record
                URI loggedUri = UriBuilder.fromUri(u).replaceQueryParam("password", "****").build();

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|ENC_TEXT:" + encRefId);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|URI:" + loggedUri.toString() + "|LENGTH:" + u.getQuery().length());
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");

                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("enc_text", encRefId);
                API_CALL_STATS.put("uri", loggedUri.toString());
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));

                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|RESPONSE_TEXT:" + responseText);
                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);

                // A JSON parse error or missing field in the reply throws here and is caught
                // below, so the message is requeued.
                return parseVendorApiResponse(responseStatus, responseText);

            } catch (ProcessingException e) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|VENDOR_API_CALL_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|INVOKE_FUN_ERROR: " + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }

            return false;
        }

        /**
         * Writes the vendor's answer into the call record and returns true for both accepted and
         * rejected sends; only exceptions end the call early.
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            // Throws if the body is not a JSON object, for example an HTML error page.
            JSONObject jsonObj = new JSONObject(responseText);

            logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|BALANCE:" + NULLSTR);

            API_CALL_STATS.put("balance", NULLSTR);

            // Success needs both a "status" key and HTTP 200. A 200 without "status", or any other
            // code, takes the rejection branch, which then needs "errno" and "error".
            if (jsonObj.has("status") && ("200".equals(responseStatus.toString()))) {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + jsonObj.getString("status"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + jsonObj.get("count"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + jsonObj.get("price"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + jsonObj.getString("kudi_id"));

                API_CALL_STATS.put("api_call_status", jsonObj.getString("status"));
                // The count and price must be JSON integers here, or getInt throws and the message
                // is requeued.
                API_CALL_STATS.put("msg_count", Integer.toString(jsonObj.getInt("count")));
                API_CALL_STATS.put("price", Integer.toString(jsonObj.getInt("price")));
                API_CALL_STATS.put("api_call_error_text", NULLSTR);
                API_CALL_STATS.put("msg_id", jsonObj.getString("kudi_id"));
                
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_SUCCESS");
            } else {
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_STATUS:" + jsonObj.getString("errno"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_COUNT:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PRICE:" + NULLSTR);
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_ERROR_TEXT:" + jsonObj.getString("error"));
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MSG_ID:" + NULLSTR);

                API_CALL_STATS.put("api_call_status", jsonObj.getString("errno"));
                API_CALL_STATS.put("msg_count", NULLSTR);
                API_CALL_STATS.put("price", NULLSTR);
                API_CALL_STATS.put("api_call_error_text", jsonObj.getString("error"));
                API_CALL_STATS.put("msg_id", NULLSTR);
                
                logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|API_CALL_FAIL");
                
                // publish an instant failure DLR to the DLR receiver
                this.callDlrApi();
            }

            return true;
        }

        /**
         * Sends the rejection straight to the DLR receiver so a delivery status exists without
         * waiting for the vendor. Failures are logged and never change the ack decision.
         */
        private void callDlrApi() {
        
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            ThreadContext.put("threadId", threadId);
            
            logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|SENDING_INSTANT_DLR");
            
            try {
                
                WebTarget webTarget = this.CLIENT.target(AppConstants.getHttpProtocol() + "://"
                        + AppConstants.getDlrrecvServerHost() + ":"
                        + AppConstants.getDlrrecvServerPort() + "/publishDlr");
                
                WebTarget refParam = webTarget.queryParam("ref_id", API_CALL_STATS.get("enc_text"));
                // The vendor's errno is sent as both the status and the error code.
                WebTarget statusParam = refParam.queryParam("status", API_CALL_STATS.get("api_call_status"));
                WebTarget gatewayIdParam = statusParam.queryParam("gateway_id", this.GATEWAY_ID);
                // The plain ref_id goes out as transaction_id, while ref_id carries the encrypted
                // form.
                WebTarget txnIdParam = gatewayIdParam.queryParam("transaction_id", API_CALL_STATS.get("ref_id"));
                WebTarget errorParam = txnIdParam.queryParam("error_code", API_CALL_STATS.get("api_call_status"));
                WebTarget dlrTypeParam = errorParam.queryParam("dlr_type", "instant-API");
                // Uses the JVM's default time zone; for example, a rejection at 14:05:09 on a
                // given day gives "yyyy-MM-dd 14:05:09" filled with that date.
                String dlrTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                WebTarget dlrTimeParam = dlrTypeParam.queryParam("delivery_time", dlrTime);
                URI u = dlrTimeParam.getUri();
                
                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|INSTANT_DLR_URL:"+u.toString());
                Invocation.Builder invocationBuilder = dlrTimeParam.request();
                long startTime = System.currentTimeMillis();
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;
                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();
                
                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_CALL_STATUS:" + responseText+"|HTTP_STATUS:"+responseStatus+"|DELAY:"+elapsedTime+"ms");
                
            } catch (Exception ex) {
                logger.error("REF_ID:" + API_CALL_STATS.get("ref_id") + "|ERROR_CALLING_DLR_API:" + ex);
            }
        }
        
        /**
         * Serialises the call record to JSON, encrypts it and publishes it to the gateway's data
         * queue. A false result makes the caller nack without requeue.
         */
        private boolean saveRequestData() {

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            ThreadContext.put("threadId", threadId);

            try {

                JSONObject jobj = new JSONObject(API_CALL_STATS);
                String encryptedData = Utilities.encrypt(jobj.toString());
                String queueName = (AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID);
                String exchangeName = AppConstants.getSmsDataExchangeName();
                String routingKey = GATEWAY_ID;

                // A new connection is opened and closed for every message; try-with-resources
                // closes it even when publishing throws.
                try (Connection connection = AppConstants.getRabbitMqObject().newConnection()) {
                    Channel channel = connection.createChannel();

                    // Declaring the exchange, queue and binding before publishing makes sure the
                    // message has a queue to land in even on first use.
                    channel.exchangeDeclare(exchangeName, "direct");

                    channel.queueDeclare(queueName, true, false, false, null);

                    channel.queueBind(queueName, exchangeName, GATEWAY_ID);

                    // With null properties, no delivery mode is set. getBytes uses the platform
                    // default charset.
                    channel.basicPublish(exchangeName, GATEWAY_ID, null, encryptedData.getBytes());

                    channel.close();
                }

                logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DB_DATA:" + encryptedData);

                encryptedData = null;

            } catch (Exception ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                return false;
            }

            return true;
        }

    }
}
