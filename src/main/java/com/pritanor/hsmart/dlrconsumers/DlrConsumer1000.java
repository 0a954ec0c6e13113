/*
 * Consumes delivery reports for one gateway from a RabbitMQ queue, forwards each to an HTTP return
 * API and stores a record of it. handleDelivery turns the payload into a key/value map and hands
 * it to invokeApiCall. invokeApiCall converts the vendor time from Singapore to Kolkata time, maps
 * the vendor status through the DlrStatusMap table via getDmStatusDetails, sends a GET request and
 * saves a DlrResponseData row. The static requeue flag is set inside invokeApiCall and read by
 * handleDelivery straight after the call returns, to choose between ack, nack with requeue and
 * nack with drop.
 */
package com.pritanor.hsmart.dlrconsumers;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.hibernate.HibernateUtil;
import com.pritanor.hsmart.hibernate.entities.DlrResponseData;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.persistence.PersistenceException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlrConsumer1000 {

    /**
     * Serves as the queue-name suffix, the binding routing key and the gateway_id filter in the
     * status-map query.
     */
    private static final String GATEWAY_ID = "557";
    /**
     * Ten digits, two-digit year first, with no seconds, so the converted time always ends in
     * ":00".
     */
    private static final String VENDOR_DLR_TIME_FORMAT = "yyMMddHHmm";
    private static final String VENDOR_TIME_ZONE = "Asia/Singapore";
    private static final String EXPECTED_DLR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEFAULT_VENDOR_STATUS = "unknown";
    /**
     * Holds the requeue decision of the last invokeApiCall; it is only meaningful when that call
     * returned false.
     */
    private static boolean requeue = true;

    public static void main(String[] args) throws Exception {

        // Set before the first logger is obtained, so the value is in place when logging starts;
        // here it reads 557_dlr_consumer.log.
        System.setProperty("dlrconsumer_logfile", GATEWAY_ID + "_dlr_consumer.log");
        AppConstants.loadAppConfig();

        final String queueName = AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID;
        String exchangeName = AppConstants.getDlrReceiverExchangeName();
        String routingKey = GATEWAY_ID;

        final Logger logger = LoggerFactory.getLogger(DlrConsumer1000.class);

        try {
            Connection connection = AppConstants.getRabbitMqObject().newConnection();
            // On a hard error the reference is the Connection and the AMQP reason is logged only
            // when the broker closed it; otherwise the reference is a Channel.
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
            channel.exchangeDeclare(exchangeName, "direct");
            // Durable, non-exclusive and not auto-deleted, so undelivered reports survive a
            // consumer restart.
            channel.queueDeclare(queueName, true, false, false, null);
            channel.queueBind(queueName, exchangeName, GATEWAY_ID);
            // Lets the broker push up to 1000 unacknowledged messages to this consumer before
            // waiting for acks.
            channel.basicQos(1000);
            logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

            Consumer consumer = new DefaultConsumer(channel) {

                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    Map<String, String> dataToPost = new HashMap<>();
                    String payload = new String(body, "UTF-8");
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|START+++++++++++++++");
                    logger.info("REF_ID:" + dataToPost.get("ref_id") + "|PAYLOAD:" + payload);
                    // Separators come from configuration and are used as regular expressions by
                    // String.split.
                    String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());

                    for (String payloadPart : payloadParts) {
                        String[] s = payloadPart.split(AppConstants.getPayloadKVSeparator());

                        // A part with nothing after the separator splits to one element, because
                        // split drops trailing empty strings, so its key maps to null; a part with
                        // two or more separators also maps to null.
                        if (s.length == 2) {
                            dataToPost.put(s[0], s[1]);
                        } else {
                            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|EMPTY_PARAM:" + s[0]);
                            dataToPost.put(s[0], null);
                        }
                    }

                    long deliveryTag = envelope.getDeliveryTag();
                    // Every message is either acked or nacked here; a nack uses the requeue value
                    // that invokeApiCall has just set.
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
            // autoAck is false, so messages stay unacknowledged until handleDelivery acks or nacks
            // them; main returns after this and deliveries run on the client's consumer threads.
            String cTag = channel.basicConsume(queueName, false, consumer);
            logger.info("CONSUMER TAG : " + cTag);
        } catch (IOException | TimeoutException e) {
            logger.error("RMQ_ERROR:" + e.getMessage());
        }
    }

    /**
     * Looks up the mapped status for the vendor status and this gateway; with several matching
     * rows the last one wins, no rows gives an empty map, and a HibernateException gives null.
     */
    private static Map<String, String> getDmStatusDetails(String vendorStatus) {

        final Logger logger = LoggerFactory.getLogger(DlrConsumer1000.class);
        SessionFactory factory = HibernateUtil.getSessionFactory();
        Session session = factory.openSession();
        Transaction tx = null;
        Map<String, String> data = new HashMap<>();

        try {
            String hql = "FROM DlrStatusMap WHERE status = :status AND gateway_id = :gateway_id";
            tx = session.beginTransaction();
            Query query = session.createQuery(hql);
            query.setParameter("status", vendorStatus);
            query.setParameter("gateway_id", GATEWAY_ID);
            List statusResult = query.list();
            Iterator iterator = statusResult.iterator();
            while (iterator.hasNext()) {
                DlrStatusMap map = (DlrStatusMap) iterator.next();
                data.put("id", map.getId().toString());
                data.put("dm_status", map.getDmStatusMapped());
            }
            tx.commit();
        } catch (HibernateException e) {
            if (tx != null) {
                tx.rollback();
            }
            e.printStackTrace();
            // Null here makes dmData.get throw in invokeApiCall, which lands in its general catch
            // and drops the message.
            return null;
        } finally {
            session.close();
        }
        return data;
    }

    /**
     * Converts a vendor timestamp to Kolkata time, or formats the current time when the value is
     * absent.
     */
    private static String getISTDlrTime(String vendorDlrTime) {
        

        if (vendorDlrTime != null) {
            
            // A value that does not match the ten-digit pattern throws DateTimeParseException,
            // which invokeApiCall catches as a general failure and does not requeue.
            LocalDateTime ldt = LocalDateTime.parse(vendorDlrTime, DateTimeFormatter.ofPattern(VENDOR_DLR_TIME_FORMAT));

            ZoneId singaporeZoneId = ZoneId.of(VENDOR_TIME_ZONE);

            //pass LocalDateTime and ZoneID  
            ZonedDateTime asiaZonedDateTime = ldt.atZone(singaporeZoneId);
            ZoneId kolkataZoneId = ZoneId.of("Asia/Kolkata");
            // Singapore is UTC+8 and Kolkata UTC+5:30, so a vendor time ending in 1030 becomes
            // 08:00:00, and a time before 02:30 moves to the previous day.
            ZonedDateTime kolkataDateTime = asiaZonedDateTime.withZoneSameInstant(kolkataZoneId);
            //formatting the Kolkata date-time in the expected format

            DateTimeFormatter format = DateTimeFormatter.ofPattern(EXPECTED_DLR_TIME_FORMAT);
            return (format.format(kolkataDateTime));
        } else {
            // No conversion happens on this path: the time is formatted in the JVM's default time
            // zone.
            Date now = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat(EXPECTED_DLR_TIME_FORMAT);
            return formatter.format(now);
        }
    }

    /**
     * Returns true only when the API answered 200 and the row was saved; on false it also sets
     * requeue for the caller.
     */
    private static boolean invokeApiCall(Map<String, String> dataToPost) {

        final Logger logger = LoggerFactory.getLogger(DlrConsumer1000.class);
        // each message decides its own requeue behaviour
        requeue = true;
        try {

            String dlrTimeIST = getISTDlrTime(dataToPost.get("scts"));
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|IST_DLR_TIME:" + dlrTimeIST);
            Map<String, String> dmData = null;
            // A status key that was absent or had no value is looked up as "unknown" in the status
            // map.
            if (dataToPost.get("status") == null) {
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|EMPTY_STATUS,SETTING TO DEFAULT");
                dmData = getDmStatusDetails(DEFAULT_VENDOR_STATUS);
            } else {
                dmData = getDmStatusDetails(dataToPost.get("status"));
            }
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|PK_ID_MAPPED:" + dmData.get("id"));
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DM_STATUS:" + dmData.get("dm_status"));
            // A fresh Grizzly-backed client is built and closed for every message.
            ClientConfig clientConfig = new ClientConfig();
            clientConfig.connectorProvider(new GrizzlyConnectorProvider());
            Client client = ClientBuilder.newClient(clientConfig);
            WebTarget webTarget = client.target(AppConstants.getDmDlrReturnApi());
            // Each queryParam call returns a new WebTarget, so the chain builds the URI step by
            // step; error_code gets the same mapped status as status.
            WebTarget dlrTimeParam = webTarget.queryParam("delivery_time", dlrTimeIST);
            WebTarget statusParam = dlrTimeParam.queryParam("status", dmData.get("dm_status"));
            WebTarget gatewayIdParam = statusParam.queryParam("gateway_id", dataToPost.get("gateway_id"));
            WebTarget txnIdParam = gatewayIdParam.queryParam("transaction_id", dataToPost.get("ref_id"));
            WebTarget errorParam = txnIdParam.queryParam("error_code", dmData.get("dm_status"));
            URI u = errorParam.getUri();
            Invocation.Builder invocationBuilder = errorParam.request();
            long startTime = System.currentTimeMillis();
            Response response = invocationBuilder.get();
            long elapsedTime = System.currentTimeMillis() - startTime;
            // The body is read before the status check so it is logged even for failed calls.
            String responseText = response.readEntity(String.class);
            Integer responseStatus = response.getStatus();
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|HTTP_STATUS:" + responseStatus);
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|RESPONSE_TEXT:" + responseText);
            response.close();
            client.close();
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|URI:" + u.toString() + "|LENGTH:" + u.getQuery().length());
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|LATENCY:" + elapsedTime + "ms");
            // For example 503 requeues the message, while 404 or 302 drops it.
            if (responseStatus != 200) {
                // DM did not take the DLR: retried when DM failed, dropped when DM refused it
                requeue = responseStatus >= 500;
                return false;
            }
            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DB operation started");
        
               
            SessionFactory factory = HibernateUtil.getSessionFactory();

            // The session is closed by try-with-resources whether the save commits or throws.
            try (Session session = factory.getCurrentSession()) {
                session.getTransaction().begin();
                DlrResponseData res = new DlrResponseData();
                res.setRefId(dataToPost.get("ref_id"));
                DateFormat dateFormat = new SimpleDateFormat(EXPECTED_DLR_TIME_FORMAT);
                // Reads the Kolkata wall-clock text back into a Date using the JVM's default time
                // zone.
                Date inputDate = dateFormat.parse(dlrTimeIST);
                res.setDlrTime(inputDate);
                res.setStatusMapId(dmData.get("id"));
                Date now = new Date();
                res.setCreatedTime(now);
                session.save(res);
                session.getTransaction().commit();
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DATA_SAVED");
            }catch (Exception e) {
                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DB_ERROR:"+e.getMessage());
                // a database failure may pass and is retried; a DLR that can't be saved is dropped
                requeue = e instanceof PersistenceException;
                return false;
            }
        } catch (ProcessingException e) {
            logger.error("ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
            return false;
        } catch (Exception ex) {
            // Covers parse errors, the null status map and other runtime failures, all of which
            // drop the message.
            java.util.logging.Logger.getLogger(DlrConsumer1000.class.getName()).log(Level.SEVERE, null, ex);
            // the same message would fail again: it is dropped, not requeued
            requeue = false;
            return false;
        }
        return true;
    }
}
