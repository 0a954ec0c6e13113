/*
 * Runs a set number of worker threads that take encrypted SMS result records from one gateway's
 * RabbitMQ queue and store each one as a row through Hibernate. main reads the thread count and
 * gateway id from system properties and gives each worker to a thread pool. Each worker loads
 * config, adds a shutdown listener to the connection from AppConstants, declares and binds the
 * queue, then starts a manual-ack consumer. Each delivery is decrypted, parsed as JSON and saved
 * in a transaction, and it is acked only after the commit.
 */
package com.pritanor.hsmart.dataconsumers;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.pritanor.hsmart.hibernate.HibernateUtil;
import com.pritanor.hsmart.hibernate.entities.SmsRequestData;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.Method;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.persistence.PersistenceException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.ThreadContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsDataConsumer {

    /**
     * Defaults to one worker when thread-count is not set; a non-numeric value throws
     * NumberFormatException while the class initialises, so main never runs.
     */
    private static final int COUNTERS = (System.getProperty("thread-count") == null) ? 1 : Integer.parseInt(System.getProperty("thread-count"));
    /**
     * gateway_id is required, because parsing a missing value throws. Parsing and then calling
     * toString normalises the id: "007" becomes "7", and that string forms the queue name and
     * routing key.
     */
    private static final int GID = Integer.parseInt(System.getProperty("gateway_id"));

    public static void main(String[] args) throws Exception {

        ExecutorService executor = Executors.newCachedThreadPool();
        // Worker numbers run from 1 to COUNTERS inclusive, so -Dthread-count=4 starts workers 1,
        // 2, 3 and 4.
        for (int i = 1; i <= COUNTERS; i++) {

            Runnable worker = new SmsDataConsumerRunnable(Integer.toString(i), Integer.toString(GID));
            executor.execute(worker);
        }
    }

    public static class SmsDataConsumerRunnable implements Runnable {

        private final String threadId;
        private final String GATEWAY_ID;

        public SmsDataConsumerRunnable(String threadNumber, String gatewayId) {
            this.threadId = threadNumber;
            this.GATEWAY_ID = gatewayId;

        }

        @Override
        public void run() {

            final Logger logger = LoggerFactory.getLogger(getClass());
            // The log context is per thread, so the listener and handleDelivery set it again
            // because they run on client threads.
            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                // A config failure is only logged and the worker carries on, so the AppConstants
                // getters below run with whatever config was loaded.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }

            //creating rmq connection
            try {

                AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {
                    public void shutdownCompleted(ShutdownSignalException cause) {

                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        // For a hard error the reference is the Connection, otherwise it is the
                        // Channel. The reason is logged only when the application did not start
                        // the shutdown.
                        if (cause.isHardError()) {

                            com.rabbitmq.client.Connection conn = (com.rabbitmq.client.Connection) cause.getReference();
                            if (!cause.isInitiatedByApplication()) {

                                Method reason = cause.getReason();
                                logger.info("REASON:" + reason.toString());
                            }

                        } else {

                            com.rabbitmq.client.Channel ch = (com.rabbitmq.client.Channel) cause.getReference();
                            logger.info("NO HARDSHUTDOWN");

                        }
                    }
                });

                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsDataExchangeName(), "direct");
                // The queue is durable, non-exclusive and not auto-deleted. Every worker declares
                // the same name, so the workers compete for its messages.
                channel.queueDeclare(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, true, false, false, null);
                // The binding key equals the gateway id, so the direct exchange routes only
                // messages published with exactly that key to this queue.
                channel.queueBind(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, AppConstants.getSmsDataExchangeName(), GATEWAY_ID);
                // Caps this channel's unacknowledged deliveries at 1000.
                channel.basicQos(1000);

                logger.info(" [*] Waiting for messages  To exit press CTRL+C");
                final Consumer consumer = new DefaultConsumer(channel) {
                    public void handleDelivery(String consumerTag,
                            Envelope envelope,
                            AMQP.BasicProperties properties,
                            byte[] body) throws IOException {

                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        try {
                            // Malformed JSON makes the JSONObject constructor throw a
                            // RuntimeException, which reaches the outer catch and drops the
                            // message.
                            String payload = Utilities.decrypt(new String(body, "UTF-8"));
                            long deliveryTag = envelope.getDeliveryTag();
                            JSONObject dataToPost = new JSONObject(payload);

                            // opt returns null instead of throwing, so this line logs even when
                            // ref_id is absent.
                            logger.info("REF_ID:" + dataToPost.opt("ref_id") + "|DB_OPERATION_START");

                            SessionFactory factory = HibernateUtil.getSessionFactory();
                            try ( Session session = factory.getCurrentSession()) {

                                session.getTransaction().begin();

                                SmsRequestData req = new SmsRequestData();
                                // get throws JSONException for a missing key, for example no
                                // "price". That exception is not a PersistenceException, so the
                                // inner catch nacks the message without requeue.
                                req.setRefId(dataToPost.get("ref_id").toString());
                                req.setGatewayId(dataToPost.get("gateway_id").toString());
                                req.setUri(dataToPost.get("uri").toString());
                                req.setHttpStatus(dataToPost.get("http_status").toString());
                                req.setResponseText(dataToPost.get("response_text").toString());
                                req.setLatency(dataToPost.get("latency").toString());
                                req.setApiCallStatus(dataToPost.get("api_call_status").toString());
                                req.setMsgCount(dataToPost.get("msg_count").toString());
                                req.setMsgId(dataToPost.get("msg_id").toString());
                                req.setPrice(dataToPost.get("price").toString());
                                req.setBalance(dataToPost.get("balance").toString());
                                req.setApiCallErrorText(dataToPost.get("api_call_error_text").toString());
                                Date now = new Date();
                                req.setCreatedTime(now);

                                session.save(req);
                                session.getTransaction().commit();

                                // The ack comes after the commit, so a failure before this point
                                // leaves the message unacked and RabbitMQ can redeliver it.
                                channel.basicAck(deliveryTag, false);
                                logger.info("REF_ID:" + dataToPost.get("ref_id") + "|DATA_SAVED");

                            } catch (Exception e) {

                                // a database failure may pass and is retried; a message that can't be saved is dropped
                                channel.basicNack(deliveryTag, false, e instanceof PersistenceException);
                                logger.info("REF_ID:" + dataToPost.opt("ref_id") + "|DB_ERROR:" + e.getMessage());
                            }
                        } catch (RuntimeException ex) {
                            // a message that can't be read is dropped, not left unacknowledged
                            logger.error("INVALID_PAYLOAD:" + ex.getMessage());
                            channel.basicNack(envelope.getDeliveryTag(), false, false);
                        }

                    }
                };

                // With autoAck false, only the handler's basicAck or basicNack settles each
                // message.
                String cTag = channel.basicConsume(AppConstants.getSmsDataQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {

                // A failure while declaring or subscribing is only logged. This worker then ends
                // without consuming anything.
                logger.info("RMQ_ERROR:" + e.getMessage());
            }
        }
    }

}
