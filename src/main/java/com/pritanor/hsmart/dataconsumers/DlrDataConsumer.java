/*
 * Starts a configurable number of workers, each pulling delivery-report messages for one gateway
 * from RabbitMQ and saving each one as a DlrResponseData row through Hibernate. Each worker opens
 * its own connection and channel, declares a direct exchange and a durable queue, binds them by
 * gateway id, and starts a manual-ack consumer. Every delivery is decrypted, split into key-value
 * pairs, mapped onto the entity and committed, and only then acknowledged. Failures are negatively
 * acknowledged: database errors are requeued and the rest are dropped. All workers use the same
 * gateway id and queue name, so they compete for one queue's messages.
 */
package com.pritanor.hsmart.dataconsumers;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.pritanor.hsmart.hibernate.HibernateUtil;
import com.pritanor.hsmart.hibernate.entities.DlrResponseData;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.persistence.PersistenceException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.ThreadContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlrDataConsumer {

    /**
     * Read once when the class loads; a missing or non-numeric property makes parseInt throw, so
     * the class fails to initialise.
     */
    private static final int COUNTERS = Integer.parseInt(System.getProperty("thread-count"));
    /**
     * Also read inside handleDelivery for the gateway-specific status mapping.
     */
    private static final int GID = Integer.parseInt(System.getProperty("gateway_id"));

    public static void main(String[] args) throws Exception {

        ExecutorService executor = Executors.newCachedThreadPool();
        // The loop is 1-based, so thread ids run from 1 to COUNTERS; a count of zero or less
        // starts no worker, and main returns as soon as the workers are submitted.
        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new DlrDataConsumer.DlrDataConsumerRunnable(Integer.toString(i), Integer.toString(GID));
            executor.execute(worker);
        }
    }

    public static class DlrDataConsumerRunnable implements Runnable {

        private final String threadId;
        private final String GATEWAY_ID;

        public DlrDataConsumerRunnable(String threadId, String gatewayId) {
            this.threadId = threadId;
            this.GATEWAY_ID = gatewayId;
        }

        public void run() {

            org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
            // ThreadContext is per thread, so this tags only this thread's logs; the callbacks
            // below run on the RabbitMQ client's own threads, which is why they set the key again.
            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                // A config load failure is only logged, and the worker still goes on to connect.
                java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
            try {

                // The queue name is the prefix followed by the gateway id, the same for every
                // worker.
                final String queueName = AppConstants.getDlrDataQueuePrefix() + GATEWAY_ID;
                String exchangeName = AppConstants.getDlrDataExchangeName();
                String routingKey = GATEWAY_ID;
                Connection connection = AppConstants.getRabbitMqObject().newConnection();
                // The listener only logs the shutdown and does nothing to restart consumption.
                connection.addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        if (cause.isHardError()) {
                            Connection conn = (Connection) cause.getReference();
                            // The close reason is logged only when the connection was not closed
                            // by this application.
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

                // These declarations are repeated by every worker; the broker accepts this as long
                // as the arguments match. With a direct exchange, a message reaches the queue only
                // if its routing key equals the gateway id.
                channel.exchangeDeclare(exchangeName, "direct");
                channel.queueDeclare(queueName, true, false, false, null);
                channel.queueBind(queueName, exchangeName, routingKey);
                // At most 1000 unacknowledged messages are sent to this consumer at once, so every
                // delivery must end in an ack or a nack or consumption stalls.
                channel.basicQos(1000);
                logger.info(" [*] Waiting for messages " + " To exit press CTRL+C");

                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        try {
                            Map<String, String> dataToPost = new HashMap<String, String>();
                            String payload = Utilities.decrypt(new String(body, "UTF-8"));
                        
                            // Both separators are regular expressions. With ";" and "=",
                            // "ref_id=A;x=b=c;junk" gives ref_id→A and x→"b=c", because the limit
                            // of 2 keeps later separators in the value; "junk" is skipped, and a
                            // repeated key keeps its last value.
                            String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
                            for (String payloadPart : payloadParts) {
                                String[] kv = payloadPart.split(AppConstants.getPayloadKVSeparator(), 2);
                                if (kv.length == 2) {
                                    dataToPost.put(kv[0], kv[1]);
                                }
                            }

                            long deliveryTag = envelope.getDeliveryTag();

                            logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DB_OPERATION_START");
                            SessionFactory factory = HibernateUtil.getSessionFactory();

                            // The session is closed by try-with-resources at the end of the block.
                            try (Session session = factory.getCurrentSession()) {
                                session.getTransaction().begin();
                                DlrResponseData res = new DlrResponseData();
                                res.setRefId(dataToPost.get("ref_id"));
                                // The date pattern comes from the message itself, and both
                                // timestamps must match it. A missing key or a parse failure
                                // throws into the catch below as a non-persistence error.
                                DateFormat dateFormat = new SimpleDateFormat(dataToPost.get("expected_dlr_time_format"));
                                Date inputDate = dateFormat.parse(dataToPost.get("dlr_timestamp"));
                                Date vendorDate = dateFormat.parse(dataToPost.get("vendor_dlr_time"));
                                res.setDlrTime(inputDate);
                                res.setVendorDlrTime(vendorDate);
                                res.setResponseText(dataToPost.get("response_text"));
                                System.out.println(dataToPost.get("dm_map_id").length());
                                // gateway 561: four-character map ids are stored as status map 119
                                if (GID == 561 && dataToPost.get("dm_map_id").length() == 4) {
                                    res.setStatusMapId("119");
                                } else {
                                    res.setStatusMapId(dataToPost.get("dm_map_id"));
                                }
                                Date now = new Date();
                                res.setCreatedTime(now);
                                session.save(res);
                                // The commit comes before the ack, so a message is acknowledged
                                // only after its row is stored; if the process stops between the
                                // two, the message is redelivered and saved again.
                                session.getTransaction().commit();
                                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DATA_SAVED");
                                channel.basicAck(deliveryTag, false);
                            } catch (Exception ex) {
                                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DB_ERROR:" + ex.getMessage());
                                // a database failure may pass and is retried; a message that can't be saved is dropped
                                channel.basicNack(deliveryTag, false, ex instanceof PersistenceException);
                            }
                            dataToPost = null;
                            payload = null;
                            payloadParts = null;
                        } catch (RuntimeException ex) {
                            // a message that can't be read is dropped, not left unacknowledged
                            logger.error("INVALID_PAYLOAD:" + ex.getMessage());
                            channel.basicNack(envelope.getDeliveryTag(), false, false);
                        }

                    }
                };
                // autoAck is false, so the acks above are the only acknowledgements. basicConsume
                // returns at once and run ends, while deliveries keep arriving on the client's
                // threads.
                String cTag = channel.basicConsume(queueName, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException | TimeoutException e) {
                // A connection or declaration failure is only logged, and this worker ends without
                // consuming.
                logger.info("RMQ_ERROR:" + e.getMessage());
            }
        }
    }
}
