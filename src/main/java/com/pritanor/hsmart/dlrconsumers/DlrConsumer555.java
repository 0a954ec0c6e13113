/*
 * Runs five parallel RabbitMQ consumers for the delivery reports of gateway 555. Each worker
 * parses a message of key-value pairs, converts its delivery time between the Jakarta and Kolkata
 * zones, and maps the vendor status to a DM status through the DlrStatusMap table. It then reports
 * the result to the DM return API with an HTTP GET. On a 200 answer an encrypted record of the
 * report goes to a per-gateway data queue and the message is acknowledged; otherwise it is
 * negatively acknowledged, and the requeue flag set inside invokeApiCall decides whether the
 * broker redelivers it.
 */
package com.pritanor.hsmart.dlrconsumers;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.pritanor.hsmart.hibernate.HibernateUtil;
import com.pritanor.hsmart.hibernate.entities.DlrStatusMap;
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
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class DlrConsumer555 {

    /**
     * Number of workers started; each opens its own connection and consumer on the same queue, so
     * the broker spreads deliveries across them.
     */
    private static final int COUNTERS = 5;

    public static void main(String[] args) throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        for (int i = 1; i <= COUNTERS; i++) {
            // Ids "1" to "5" become each worker's threadId log context value.
            Runnable worker = new DlrConsumer555Runnable(Integer.toString(i));
            executor.execute(worker);
        }
    }

    /**
     * One consumer worker; its HTTP client and requeue flag are instance fields, so workers share
     * only the static constants.
     */
    public static class DlrConsumer555Runnable implements Runnable {

        private final String threadId;

        public DlrConsumer555Runnable(String id) {
            this.threadId = id;
        }
        /**
         * Jersey client on the Grizzly connector, built once per worker and reused for every DM
         * call that worker makes.
         */
        private final ClientConfig CLIENT_CONFIG
                = new ClientConfig()
                        .connectorProvider(new GrizzlyConnectorProvider());
        private final Client CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
        private static final String GATEWAY_ID = "555";
        private static final String VENDOR_DLR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
        /**
         * Jakarta is UTC+7 and Kolkata UTC+5:30, so every conversion below shifts the clock by one
         * hour thirty.
         */
        private static final String VENDOR_TIME_ZONE = "Asia/Jakarta";
        private static final String INDIAN_TIME_ZONE = "Asia/Kolkata";
        private static final String EXPECTED_DLR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
        /**
         * Used both when a message has no status and as the fallback lookup when no mapping row
         * matches the received status.
         */
        private static final String DEFAULT_VENDOR_STATUS = "6";
        private static final String STATUS_FIELD_NAME = "status";
        private static final String DLR_TIME_FIELD_NAME = "delivery_time";
        private static final String DEFAULT_DLR_TIME_FIELD_NAME = "delivery_time";
        private static final String DEFAULT_DLR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
        /**
         * Reset and set inside invokeApiCall, then read by handleDelivery right after it returns;
         * this works because the client hands one channel's deliveries to the consumer one after
         * another, so no other message changes it in between.
         */
        private boolean requeue = true;

        @Override
        public void run() {
            // All five workers set the same value here.
            System.setProperty("dlrconsumer_logfile_555", GATEWAY_ID + "_dlr_consumer");
            // ThreadContext is per thread, which is why the callbacks below put threadId again:
            // they run on the RabbitMQ client's threads, not on this one.
            ThreadContext.put("threadId", threadId);
            try {
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                // A config load failure is only logged; the worker goes on with whatever
                // AppConstants then returns.
                Logger.getLogger(this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }
            final String queueName = AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID;
            final String exchangeName = AppConstants.getDlrReceiverExchangeName();
            final String routingKey = GATEWAY_ID;
            final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

            try {
                // The listener below only logs the shutdown cause; it does not open a new
                // connection or consumer.
                final Connection connection = AppConstants.getRabbitMqObject().newConnection();
                connection.addShutdownListener(new ShutdownListener() {

                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        ThreadContext.put("threadId", threadId);
                        // A hard error means the whole connection closed; the broker's reason is
                        // logged only when the application did not start the close itself.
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

                // Declarations repeat on every worker start; the queue is durable, non-exclusive
                // and not auto-deleted, and is bound with the gateway id, so only messages routed
                // with "555" reach it.
                channel.exchangeDeclare(exchangeName, "direct");
                channel.queueDeclare(queueName, true, false, false, null);
                channel.queueBind(queueName, exchangeName, GATEWAY_ID);
                /**
                 * This limits the number of unacknowledged messages on a channel 
                 (or connection) when consuming
                 */
                channel.basicQos(1000);
                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                Consumer consumer = new DefaultConsumer(channel) {

                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("threadId", threadId);
                        Map<String, String> dataToPost = new HashMap<>();
                        // Payload bytes are decoded as UTF-8.
                        String payload = new String(body, "UTF-8");
                        logger.info("REF_ID:" + dataToPost.get("ref_id") + "|START+++++++++++++++");
                        logger.info("REF_ID:" + dataToPost.get("ref_id") + "|PAYLOAD:" + payload);
                        // String.split treats both separators as regular expressions. With "&" and
                        // "=" as separators, "ref_id=7&status=" gives ref_id mapped to 7 and
                        // status mapped to null, because split drops the trailing empty value.
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
                        for (String payloadPart : payloadParts) {
                            String[] s = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            // A repeated key overwrites the earlier value; a part with no
                            // separator, or with more than one, is stored under its text before
                            // the first separator with a null value.
                            if (s.length == 2) {
                                dataToPost.put(s[0], s[1]);
                            } else {
                                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|EMPTY_PARAM:" + s[0]);
                                dataToPost.put(s[0], null);
                            }
                        }
                        // The consumer is registered with autoAck off, so every message must be
                        // acked or nacked here; a nack with requeue false removes it from the
                        // queue.
                        final long deliveryTag = envelope.getDeliveryTag();
                        if (invokeApiCall(dataToPost)) {
                            channel.basicAck(deliveryTag, false);
                        } else {
                            channel.basicNack(deliveryTag, false, requeue);
                        }
                        logger.info("REF_ID:" + dataToPost.get("ref_id") + "|END-----------------");
                        dataToPost.clear();
                        payloadParts = null;
                    }
                };
                // run returns once the consumer is registered; later deliveries arrive on the
                // client's threads and use this channel.
                String cTag = channel.basicConsume(queueName, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException | TimeoutException e) {
                logger.error("RMQ_ERROR:" + e.getMessage());
            }
        }

        /**
         * Looks up the DM mapping for a vendor status and status type, returning a map with "id"
         * and "dm_status", an empty map when neither query finds a row, or null when Hibernate
         * fails.
         */
        private Map<String, String> getDmStatusDetails(String vendorStatus, String statusType) {
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            ThreadContext.put("threadId", threadId);
            // Retrieve sessionFactory from Util

            SessionFactory factory = HibernateUtil.getSessionFactory();
            //get session from factory
            Session session = factory.openSession();

            Transaction tx = null;
            List statusResult = null;
            Map<String, String> data = new HashMap<>();

            try {
                // Parameter names here match the entity properties queried, with the gateway fixed
                // to this class's GATEWAY_ID.
                String hql = "FROM DlrStatusMap WHERE status = :status AND gateway_id = :gateway_id AND type = :statusType";
                tx = session.beginTransaction();
                Query query = session.createQuery(hql);
                query.setParameter("status", vendorStatus);
                query.setParameter("gateway_id", GATEWAY_ID);
                query.setParameter("statusType", statusType);

                statusResult = query.list();

                // The fallback ignores the status type and looks up the default status "6" for
                // this gateway.
                if (statusResult.isEmpty()) {
                    statusResult = null;
                    String hql2 = "FROM DlrStatusMap WHERE status = :status AND gateway_id = :gateway_id";
                    Query query2 = session.createQuery(hql2);
                    query2.setParameter("status", DEFAULT_VENDOR_STATUS);
                    query2.setParameter("gateway_id", GATEWAY_ID);

                    statusResult = query2.list();
                }
                // Each row overwrites both keys, so with several matching rows the last one
                // returned wins.
                for (Iterator iterator = statusResult.iterator(); iterator.hasNext();) {
                    DlrStatusMap map = (DlrStatusMap) iterator.next();
                    data.put("id", map.getId().toString());
                    data.put("dm_status", map.getDmStatusMapped());
                }
                tx.commit();
                return data;
            } catch (HibernateException e) {
                if (tx != null) {
                    tx.rollback();
                }
                e.printStackTrace();
            } finally {
                // The session is closed on every path, including the early return of data.
                session.close();
            }
            return null;
        }

        /**
         * Converts a "yyyy-MM-dd HH:mm:ss" time between zones and returns both forms under
         * "istZoneTime" and "vendorZoneTime".
         */
        private Map<String, String> getISTDlrTime(String vendorDlrTime, String statusType) {
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            ThreadContext.put("threadId", threadId);
            Map<String, String> data = new HashMap<>();
            LocalDateTime ldt = null;
            // Only statusType "DLR" reads the input as Jakarta time; any other type reads it as
            // Kolkata time.
            if ("DLR".equals(statusType)) {
                //convert from vendor time zone to IST time zone
                logger.info("TIMEZONE_CONVERSION_SCHEME:" + VENDOR_TIME_ZONE + " TO " + INDIAN_TIME_ZONE);
                //LocalDateTime from String
                ldt = LocalDateTime.parse(vendorDlrTime, DateTimeFormatter.ofPattern(VENDOR_DLR_TIME_FORMAT));

                //Get ZoneId
                ZoneId vendorZoneId = ZoneId.of(VENDOR_TIME_ZONE);
                //ZonedDateTime from LocalDateTime and vendor ZoneId
                ZonedDateTime vendorZonedDateTime = ldt.atZone(vendorZoneId);

                //to Indian time
                ZoneId kolkataZoneId = ZoneId.of(INDIAN_TIME_ZONE);
                // Worked example: 12:00:00 in Jakarta is the same instant as 10:30:00 in Kolkata,
                // so istZoneTime holds 10:30:00 and vendorZoneTime 12:00:00.
                ZonedDateTime kolkataDateTime = vendorZonedDateTime.withZoneSameInstant(kolkataZoneId);

                DateTimeFormatter format = DateTimeFormatter.ofPattern(EXPECTED_DLR_TIME_FORMAT);
                data.put("istZoneTime", format.format(kolkataDateTime));
                data.put("vendorZoneTime", format.format(vendorZonedDateTime));
                return data;
            } else {
                // time from IST time zone to vendor time zone
                logger.info("TIMEZONE_CONVERSION_SCHEME:" + INDIAN_TIME_ZONE + " TO " + VENDOR_TIME_ZONE);
                //LocalDateTime from String
                ldt = LocalDateTime.parse(vendorDlrTime, DateTimeFormatter.ofPattern(DEFAULT_DLR_TIME_FORMAT));

                ZoneId kolkataZoneId = ZoneId.of(INDIAN_TIME_ZONE);
                ZonedDateTime kolkataZonedDateTime = ldt.atZone(kolkataZoneId);

                //to vendor time
                ZoneId vendorZoneId = ZoneId.of(VENDOR_TIME_ZONE);
                // Worked example: 10:30:00 in Kolkata becomes 12:00:00 in Jakarta; the date rolls
                // back or forward when the shift crosses midnight.
                ZonedDateTime vendorDateTime = kolkataZonedDateTime.withZoneSameInstant(vendorZoneId);
                DateTimeFormatter format = DateTimeFormatter.ofPattern(EXPECTED_DLR_TIME_FORMAT);
                // Both branches fill the same two keys, so callers read them without knowing which
                // branch ran.
                data.put("istZoneTime", format.format(kolkataZonedDateTime));
                data.put("vendorZoneTime", format.format(vendorDateTime));
                return data;
            }
        }

        /**
         * Returns true only when DM answered 200 and the data record was published. On false,
         * requeue is true for HTTP 5xx, HTTP client failures and data-publish failures, and false
         * for other statuses and any other exception.
         */
        private boolean invokeApiCall(Map<String, String> dataToPost) {
            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            ThreadContext.put("threadId", threadId);
            // each message decides its own requeue behaviour
            requeue = true;
            try {
                String statusType = "DLR";
                if (dataToPost.get("dlr_type") != null) {
                    // A value such as "X-DLR" yields "DLR"; a value without a hyphen makes d[1]
                    // throw, which ends in the final catch with the message dropped.
                    String[] d = dataToPost.get("dlr_type").split("-");
                    statusType = d[1];
                }
                Map<String, String> dlrTimeIST = null;
                // LocalDateTime.now() uses the JVM's default zone, yet getISTDlrTime then reads
                // that text as Jakarta or Kolkata time according to statusType.
                if (null != dataToPost.get(DLR_TIME_FIELD_NAME)) {
                    dlrTimeIST = getISTDlrTime(dataToPost.get(DLR_TIME_FIELD_NAME), statusType);
                } else {
                    // no time in the DLR: the time of its arrival, in the default format
                    dlrTimeIST = getISTDlrTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern(DEFAULT_DLR_TIME_FORMAT)), statusType);
                }
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|IST_DLR_TIME:" + dlrTimeIST.get("istZoneTime"));
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|VENDOR_DLR_TIME:" + dlrTimeIST.get("vendorZoneTime"));

                Map<String, String> dmData = null;
                if (dataToPost.get(STATUS_FIELD_NAME) == null) {
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|EMPTY_STATUS,SETTING TO DEFAULT");
                    //fetch dlr status details from DlrStatusMap
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|FETCHING_DM_MAP_DATA_FOR_DEFAULT");
                    // A missing status and an unmapped status both end up on the default status
                    // "6", the first directly and the second through getDmStatusDetails' fallback.
                    dmData = getDmStatusDetails(DEFAULT_VENDOR_STATUS, statusType);
                } else {
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|STATUS_VAL_RECD:" + dataToPost.get(STATUS_FIELD_NAME));
                    //fetch dlr status details from DlrStatusMap
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|FETCHING_DM_MAP_DATA");
                    dmData = getDmStatusDetails(dataToPost.get(STATUS_FIELD_NAME), statusType);
                }
                // If getDmStatusDetails returned null, this line throws NullPointerException and
                // the message is dropped by the final catch.
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|PK_ID_MAPPED:" + dmData.get("id"));
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DM_STATUS:" + dmData.get("dm_status"));

                // Both status and error_code carry the mapped DM status, delivery_time carries the
                // Kolkata time, and gateway_id comes from the payload, not from GATEWAY_ID.
                WebTarget webTarget = CLIENT.target(AppConstants.getDmDlrReturnApi());
                WebTarget dlrTimeParam = webTarget.queryParam("delivery_time", dlrTimeIST.get("istZoneTime"));
                WebTarget statusParam = dlrTimeParam.queryParam("status", dmData.get("dm_status"));
                WebTarget gatewayIdParam = statusParam.queryParam("gateway_id", dataToPost.get("gateway_id"));
                WebTarget txnIdParam = gatewayIdParam.queryParam("transaction_id", dataToPost.get("ref_id"));
                WebTarget errorParam = txnIdParam.queryParam("error_code", dmData.get("dm_status"));

                URI u = errorParam.getUri();
                //WebTarget with query parameter
                Invocation.Builder invocationBuilder
                        = errorParam.request();
                long startTime = System.currentTimeMillis();
                // The GET is synchronous, so this channel handles its next delivery only after DM
                // answers.
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;
                // The body is read before the status check, so it is logged whatever the status.
                String responseText = response.readEntity(String.class);
                Integer responseStatus = response.getStatus();
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|RESPONSE_TEXT:" + responseText);
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|URI:" + u.toString() + "|LENGTH:" + u.getQuery().length());
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");
                // Worked example: a 404 answer sets requeue false and the message is dropped; a
                // 503 sets it true and the broker redelivers it.
                if (responseStatus != 200) {
                    // DM did not take the DLR: retried when DM failed, dropped when DM refused it
                    requeue = responseStatus >= 500;
                    return false;
                }

                try {
                    JSONObject json = new JSONObject(dataToPost);
                    // The response_text field holds the parsed incoming fields as JSON indented by
                    // two spaces, not the body DM sent back.
                    String encrypted = Utilities.encrypt("ref_id" + AppConstants.getPayloadKVSeparator()
                            + dataToPost.get("ref_id") + AppConstants.getPayloadGroupSeparator()
                            + "expected_dlr_time_format" + AppConstants.getPayloadKVSeparator()
                            + EXPECTED_DLR_TIME_FORMAT + AppConstants.getPayloadGroupSeparator()
                            + "dlr_timestamp" + AppConstants.getPayloadKVSeparator()
                            + dlrTimeIST.get("istZoneTime") + AppConstants.getPayloadGroupSeparator()
                            + "dm_map_id" + AppConstants.getPayloadKVSeparator()
                            + dmData.get("id") + AppConstants.getPayloadGroupSeparator()
                            + "response_text" + AppConstants.getPayloadKVSeparator()
                            + json.toString(2) + AppConstants.getPayloadGroupSeparator()
                            + "vendor_dlr_time" + AppConstants.getPayloadKVSeparator()
                            + dlrTimeIST.get("vendorZoneTime"));
                    final String QUEUE_NAME_D = AppConstants.getDlrDataQueuePrefix() + GATEWAY_ID;
                    final String EXCHANGE_NAME_D = AppConstants.getDlrDataExchangeName();
                    final String ROUTING_KEY_D = GATEWAY_ID;
                    // A new connection is opened for each published record and closed by the
                    // try-with-resources.
                    try (Connection connection = AppConstants.getRabbitMqObject().newConnection()) {
                        final Channel channel = connection.createChannel();
                        channel.exchangeDeclare(EXCHANGE_NAME_D, "direct");
                        channel.queueDeclare(QUEUE_NAME_D, true, false, false, null);
                        channel.queueBind(QUEUE_NAME_D, EXCHANGE_NAME_D, GATEWAY_ID);
                        // Bytes use the platform default charset, and null properties publish the
                        // record without a persistent delivery mode.
                        channel.basicPublish(EXCHANGE_NAME_D, GATEWAY_ID, null, encrypted.getBytes());
                        channel.close();
                    }
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DB_DATA:" + encrypted);
                    encrypted = null;
                    json = null;
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                    return false;
                }
                return true;
            } catch (ProcessingException e) {
                logger.error("ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                // the same message would fail again: it is dropped, not requeued
                requeue = false;
            }
            return false;
        }
    }
}
