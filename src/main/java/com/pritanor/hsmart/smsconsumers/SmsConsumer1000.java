/*
 * Consumes SMS send requests for gateway 557 from a durable RabbitMQ queue, sends each one to an
 * external SMS REST endpoint over HTTPS, and stores the outcome through Hibernate. handleDelivery
 * parses each message into a key/value map and passes it to invokeApiCall, which sends the request
 * and hands the JSON reply to parseVendorApiResponse; a rejected message also triggers callDlrApi
 * before saveRequestData persists the result. These steps pass the outcome through the static
 * API_CALL_STATS map and encRefId, so callDlrApi and saveRequestData see correct data only when
 * run after invokeApiCall within the same delivery.
 */
package com.pritanor.hsmart.smsconsumers;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.pritanor.hsmart.hibernate.HibernateUtil;
import com.pritanor.hsmart.hibernate.entities.SmsRequestData;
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
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConsumer1000 {

    /**
     * Serves as the routing key, the queue-name suffix, the gateway id stored with each saved
     * record, and the DLR callback host lookup key.
     */
    private static final String GATEWAY_ID = "557";
    private static final String GATEWAY_URL = "https://rest.nexmo.com/sms/json";
    /**
     * Per-delivery scratch record that invokeApiCall and parseVendorApiResponse fill and that
     * callDlrApi and saveRequestData read; handleDelivery clears it after each message.
     */
    private static final Map<String, String> API_CALL_STATS = new HashMap<>();
    /**
     * The value the first entry of the reply's messages array must carry in its status field for a
     * send to count as accepted.
     */
    private static final String API_SUCCESS_CALL_STATUS_VAL = "0";
    /**
     * Encrypted reference for the current delivery, used both as the request's ref_id and inside
     * the callback URL so a later delivery report can be matched.
     */
    private static String encRefId = null;

    public static void main(String[] args) throws Exception {

        System.setProperty("smsconsumer_logfile", "557_sms_consumer.log");

        // Configuration must be loaded before any AppConstants getter below is used.
        AppConstants.loadAppConfig();
        // Queue name is the configured prefix followed by "557", giving one queue per gateway.
        final String queueName = AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID;
        final String exchangeName = AppConstants.getSmsReceiverExchangeName();
        final String routingKey = GATEWAY_ID;
        final Logger logger = LoggerFactory.getLogger(SmsConsumer1000.class);

        try {
            Connection connection = AppConstants.getRabbitMqObject().newConnection();
            // A hard error is connection-level; its reason is logged only when the broker or
            // network, not this program, closed it. Channel-level shutdowns are only logged.
            connection.addShutdownListener(new ShutdownListener() {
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
            final Channel channel = connection.createChannel();
            // A direct exchange routes on exact key match, so binding with GATEWAY_ID delivers
            // only messages published with key "557" to this queue.
            channel.exchangeDeclare(exchangeName, "direct");
            // Durable, non-exclusive and not auto-deleted, so queued requests survive broker
            // restarts and consumer exits.
            channel.queueDeclare(queueName, true, false, false, null);
            channel.queueBind(queueName, exchangeName, GATEWAY_ID);

            // Lets the broker push up to 1000 unacknowledged messages to this consumer at once.
            channel.basicQos(1000);

            logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");
            Consumer consumer = new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope,
                        AMQP.BasicProperties properties, byte[] body) throws IOException {
                    Map<String, String> dataToPost = new HashMap<>();
                    String payload = new String(body, "UTF-8");
                    // String.split treats both separators as regular expressions; a part with no
                    // key/value separator yields a one-element array, and kv[1] then throws.
                    String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
                    try {
                        for (String payloadPart : payloadParts) {
                            String[] kv = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            dataToPost.put(kv[0], kv[1]);
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // a payload part without its value: the request can't be sent and is dropped
                        logger.error("INVALID_PAYLOAD:" + payload);
                        channel.basicNack(envelope.getDeliveryTag(), false, false);
                        return;
                    }

                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|START+++++++++++++++");
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|PAYLOAD:" + payload);
                    long deliveryTag = envelope.getDeliveryTag();

                    // invokeApiCall returns false only when an exception occurred; a rejection by
                    // the vendor still returns true, is saved, and is acked.
                    if (invokeApiCall(dataToPost)) {
                        if (saveRequestData()) {
                            channel.basicAck(deliveryTag, false);
                        } else {
                            // the SMS has gone out: it is not requeued, which would send it again
                            channel.basicNack(deliveryTag, false, false);
                        }
                    } else {
                        // Requeued so the send is retried, which happens on network errors,
                        // unparsable replies, or a failing instant-DLR call.
                        channel.basicNack(deliveryTag, false, true);
                    }
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|END-----------------");

                    // Clearing here keeps values from this message from reaching the next
                    // delivery's record.
                    API_CALL_STATS.clear();
                    dataToPost.clear();
                    payloadParts = null;
                }

            };
            // Auto-ack is off, so every message stays unacknowledged until one of the basicAck or
            // basicNack calls above settles it.
            String cTag = channel.basicConsume(queueName, false, consumer);

            logger.info("CONSUMER TAG : " + cTag);
        } catch (IOException | TimeoutException e) {
            logger.error("RMQ_ERROR:" + e.getMessage());
        }
    }

    private static boolean invokeApiCall(Map<String, String> dataToPost) {
        Logger logger = LoggerFactory.getLogger(SmsConsumer1000.class);
        try {
            // Example: ref_id "42" with gateway_id "557" encrypts the string "42_557".
            encRefId = Utilities.encrypt(dataToPost.get("ref_id") + "_" + dataToPost.get("gateway_id") + "");

            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the JVM's default ones.
            sc.init(null, null, new java.security.SecureRandom());

            Client client = ClientBuilder.newBuilder()
                    .sslContext(sc)
                    .build();
            WebTarget webTarget = client.target(GATEWAY_URL);

            webTarget = webTarget.queryParam("api_key", AppConstants.getConfigString("vendor_api/id[@name='557']/@username"));
            webTarget = webTarget.queryParam("api_secret", AppConstants.getConfigString("vendor_api/id[@name='557']/@password"));
            webTarget = webTarget.queryParam("ref_id", encRefId);
            webTarget = webTarget.queryParam("from", dataToPost.get("sender_id"));
            webTarget = webTarget.queryParam("to", dataToPost.get("msisdn"));
            // the queued text is URL-encoded (PublishSms); queryParam encodes the plain text
            webTarget = webTarget.queryParam("text", "{text}").resolveTemplate("text", URLDecoder.decode(dataToPost.get("message"), "UTF-8"));
            webTarget = webTarget.queryParam("status-report-req", "1");
            // The whole callback URL, with its own ref_id query, becomes one encoded query value;
            // the endpoint calls it back with delivery reports.
            webTarget = webTarget.queryParam("callback", AppConstants.getHttpProtocol() + "://" + AppConstants.getDlrCallBackHost(GATEWAY_ID) + ":" + AppConstants.getDlrrecvServerPort() + "/publishDlr?ref_id=" + encRefId);

            // Captured before sending so the exact request URI can be logged and saved.
            URI u = webTarget.getUri();

            Invocation.Builder invocationBuilder = webTarget.request();
            
            // Latency covers only the GET round trip, not reading the body.
            long startTime = System.currentTimeMillis();

            Response response = invocationBuilder
                    .get();
            
            long elapsedTime = System.currentTimeMillis() - startTime;

            // The entity is read before close, since a closed response can no longer be read.
            String responseText = response.readEntity(String.class);

            Integer responseStatus = response.getStatus();

            response.close();
            client.close();

            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|ENC_TEXT:" + encRefId);
            // Example: "...&api_secret=abc&ref_id=x" becomes "...&api_secret=****&ref_id=x"; this
            // masked form is both logged and stored.
            String loggedUri = u.toString().replaceAll("api_secret=[^&]*", "api_secret=****");
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|URI:" + loggedUri + "|LENGTH:" + u.getQuery().length());

            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");

            API_CALL_STATS.put("ref_id", dataToPost.get("ref_id"));
            API_CALL_STATS.put("gateway_id", dataToPost.get("gateway_id"));
            API_CALL_STATS.put("enc_text", encRefId);
            API_CALL_STATS.put("uri", loggedUri);
            API_CALL_STATS.put("latency", String.valueOf(elapsedTime));

            return parseVendorApiResponse(responseStatus, responseText, dataToPost);
        } catch (ProcessingException e) {
            logger.error("ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(SmsConsumer1000.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    private static boolean parseVendorApiResponse(final Integer responseStatus, final String responseText, Map<String, String> dataPosted) {
        Logger logger = LoggerFactory.getLogger(SmsConsumer1000.class);
        String nullStr = "NULL";
        // Throws if the body is not a JSON object, and the next two lines throw if there is no
        // messages array or it is empty; only the first message is examined.
        JSONObject jsonObj = new JSONObject(responseText);
        JSONArray messagesJsonArray = jsonObj.getJSONArray("messages");
        JSONObject messageJsonObj = messagesJsonArray.getJSONObject(0);

        logger.info("REF_ID:" + dataPosted.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
        logger.info("REF_ID:" + dataPosted.get("ref_id") + "|RESPONSE_TEXT:" + responseText);
        logger.info("REF_ID:" + dataPosted.get("ref_id") + "|MSG_COUNT:" + jsonObj.get("message-count"));
        logger.info("REF_ID:" + dataPosted.get("ref_id") + "|API_CALL_STATUS:" + messageJsonObj.getString("status"));

        API_CALL_STATS.put("http_status", responseStatus.toString());
        API_CALL_STATS.put("response_text", responseText);
        API_CALL_STATS.put("msg_count", jsonObj.getString("message-count"));
        API_CALL_STATS.put("api_call_status", messageJsonObj.getString("status"));

        // Both conditions must hold: status "0" with HTTP 200 is a success, while status "0" with
        // HTTP 500, or any other status with HTTP 200, takes the failure branch.
        if ((messageJsonObj.getString("status") == null ? API_SUCCESS_CALL_STATUS_VAL == null : messageJsonObj.getString("status").equals(API_SUCCESS_CALL_STATUS_VAL)) && "200".equals(responseStatus.toString())) {
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|MSG_ID:" + messageJsonObj.get("message-id"));
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|PRICE:" + messageJsonObj.get("message-price"));
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|BALANCE:" + messageJsonObj.get("remaining-balance"));
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|API_CALL_STATUS:" + messageJsonObj.getString("status"));
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|API_CALL_ERROR_TEXT:" + nullStr);

            // getString throws if any of these keys is absent, which makes invokeApiCall return
            // false and the delivery requeue.
            API_CALL_STATS.put("msg_id", messageJsonObj.getString("message-id"));
            API_CALL_STATS.put("price", messageJsonObj.getString("message-price"));
            API_CALL_STATS.put("balance", messageJsonObj.getString("remaining-balance"));
            API_CALL_STATS.put("api_call_error_text", nullStr);

            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|API_CALL_SUCCESS");
        } else {
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|MSG_ID:" + nullStr);
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|PRICE:" + nullStr);
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|BALANCE:" + nullStr);
            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|API_CALL_ERROR_TEXT:" + messageJsonObj.getString("error-text"));

            API_CALL_STATS.put("msg_id", nullStr);
            API_CALL_STATS.put("price", nullStr);
            API_CALL_STATS.put("balance", nullStr);
            API_CALL_STATS.put("api_call_error_text", messageJsonObj.getString("error-text"));

            logger.info("REF_ID:" + dataPosted.get("ref_id") + "|API_CALL_FAIL");
            
            // call instant dlr     
            callDlrApi();
        }
        // True for both accepted and rejected sends; false only arises in invokeApiCall's catch
        // blocks.
        return true;
    }

    private static void callDlrApi() {
        Logger logger = LoggerFactory.getLogger(SmsConsumer1000.class);
        logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|SENDING_INSTANT_DLR" );
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.register(MultiPartFeature.class);
        clientConfig.connectorProvider(new GrizzlyConnectorProvider());
        Client client = ClientBuilder.newClient(clientConfig);
        // Targets the configured DLR receiver host, which may differ from the callback host given
        // to the vendor.
        WebTarget webTarget = client.target(AppConstants.getHttpProtocol() + "://" + AppConstants.getDlrrecvServerHost() + ":" + AppConstants.getDlrrecvServerPort() + "/publishDlr");
        webTarget = webTarget.queryParam("ref_id", API_CALL_STATS.get("enc_text"));
        webTarget = webTarget.queryParam("status", API_CALL_STATS.get("api_call_status"));
        webTarget = webTarget.queryParam("err-code", API_CALL_STATS.get("api_call_error_text"));
        webTarget = webTarget.queryParam("dlr_type", "instant");
        Date d = new Date();
        // Ten digits: two-digit year, month, day, 24-hour hour and minute in the JVM's default
        // time zone.
        String dlrTime = new SimpleDateFormat("yyMMddHHmm").format(d);
        webTarget = webTarget.queryParam("scts", dlrTime);
        URI u = webTarget.getUri();
        logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_URL:" + u.toString());
        Invocation.Builder invocationBuilder = webTarget.request();
        long startTime = System.currentTimeMillis();
        // Exceptions here propagate through parseVendorApiResponse into invokeApiCall's catch, so
        // a failed instant DLR requeues the delivery.
        Response response = invocationBuilder.get();
        long elapsedTime = System.currentTimeMillis() - startTime;
        String responseText = response.readEntity(String.class);
        Integer responseStatus = response.getStatus();
        logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|INSTANT_DLR_CALL_STATUS:" + responseText + "|HTTP_STATUS:" + responseStatus + "|DELAY:" + elapsedTime + "ms");
        response.close();
        client.close();
    }

    private static boolean saveRequestData() {
        Logger logger = LoggerFactory.getLogger(SmsConsumer1000.class);
        logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DB operation started");
        SessionFactory factory = HibernateUtil.getSessionFactory();
        // The try-with-resources closes the session on exit.
        try (Session session = factory.getCurrentSession()) {
            session.getTransaction().begin();
            SmsRequestData req = new SmsRequestData();

            // Every field comes from API_CALL_STATS, so this must run after invokeApiCall within
            // the same delivery, before the map is cleared.
            req.setRefId(API_CALL_STATS.get("ref_id"));
            req.setGatewayId(GATEWAY_ID);
            req.setUri(API_CALL_STATS.get("uri"));
            req.setHttpStatus(API_CALL_STATS.get("http_status"));
            req.setResponseText(API_CALL_STATS.get("response_text"));
            req.setLatency(API_CALL_STATS.get("latency"));
            req.setApiCallStatus(API_CALL_STATS.get("api_call_status"));
            req.setMsgCount(API_CALL_STATS.get("msg_count"));
            req.setMsgId(API_CALL_STATS.get("msg_id"));
            req.setPrice(API_CALL_STATS.get("price"));
            req.setBalance(API_CALL_STATS.get("balance"));
            req.setApiCallErrorText(API_CALL_STATS.get("api_call_error_text"));
            Date now = new Date();
            req.setCreatedTime(now);

            session.save(req);

            session.getTransaction().commit();
            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DATA_SAVED");
        } catch (Exception e) {
            logger.info("REF_ID:" + API_CALL_STATS.get("ref_id") + "|DB_ERROR:" + e.getMessage());
            return false;
        }
        return true;
    }
}
