/*
 * Consumes SMS payloads from a per-gateway RabbitMQ queue and republishes each one to a second
 * "_after_multipart_check" queue. A message whose prefixed text is over the per-part limit for its
 * message type is sent as several numbered parts. main starts COUNTERS workers. Each worker
 * declares and binds the source queue, then registers a consumer whose handleDelivery parses the
 * body into DATA_POSTED, calls checkForMultipartSms, and then acks or requeues depending on its
 * result before clearing the map. checkForMultipartSms reads only DATA_POSTED, so it must run
 * after the map is filled and before it is cleared.
 */
package com.pritanor.hsmart.smsconsumers;

import com.pritanor.hsmart.AppConstants;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.Method;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.LoggerFactory;

public class SmsConsumer561MultipartCheck {

    /**
     * Worker count comes from the "thread-count" system property and defaults to 1; a non-numeric
     * value makes parseInt throw while the class initializes.
     */
    private final static int COUNTERS = (System.getProperty("thread-count") != null)
            ? Integer.parseInt(System.getProperty("thread-count")) : 1;

    public static void main(String[] args) throws Exception {
        // run returns soon after registering its consumer, because the RabbitMQ client delivers
        // messages on its own threads, so the pool threads do not stay busy.
        ExecutorService executor = Executors.newCachedThreadPool();
        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new SmsConsumer561MultipartCheckRunnable(Integer.toString(i));
            executor.execute(worker);
        }
    }

    public static class SmsConsumer561MultipartCheckRunnable implements Runnable {

        private static final String GATEWAY_ID = "561";
        /**
         * Holds the key-value fields of the delivery currently being handled. It belongs to one
         * worker instance and is shared between handleDelivery and checkForMultipartSms.
         */
        private Map<String, String> DATA_POSTED = new HashMap<>();
        private final String threadId;
        
        /**
         * Limits are compared with the prefixed text's length in UTF-16 chars: 153 applies to
         * message_type "1" and 67 to message_type "2".
         */
        private static final int MAX_LENGTH_PER_PART_ENGLISH = 153;
        private static final int MAX_LENGTH_PER_PART_NON_ENGLISH = 67;
        
        /**
         * Prepended to every decoded message before the length check, so its 7 characters count
         * toward the limit and appear in the first part.
         */
        private static final String MESSAGE_PREFIX = "RM0.00 ";

        public SmsConsumer561MultipartCheckRunnable(String id) {
            threadId = id;
        }

        @Override
        public void run() {
            // Tags log lines with the gateway id; it is set again in the callbacks because they
            // may run on other threads with their own context.
            ThreadContext.put("gatewayId", GATEWAY_ID);
            try {
                // A config load failure is only logged, and run carries on with whatever
                // AppConstants then returns.
                AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                Logger.getLogger(SmsConsumer561MultipartCheckRunnable.this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            try {
                // Logs the close reason for hard (connection-level) shutdowns not started by the
                // application, and a plain line for channel-level ones.
                AppConstants.getRabbitMqConnection().addShutdownListener((ShutdownSignalException cause) -> {
                    if (cause.isHardError()) {
                        Connection conn = (Connection) cause.getReference();
                        if (!cause.isInitiatedByApplication()) {
                            Method reason = cause.getReason();
                            //if reason is an AMQP close method, we can report its fields: reason.protocolClassId(); reason.protocolMethodId(); reason.protocolMethodName()
                            logger.info("REASON:" + reason.toString());
                        }
                    } else {
                        Channel ch = (Channel) cause.getReference();
                        logger.info("NO HARDSHUTDOWN");
                    }
                });
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                // Declarations are idempotent when arguments match, so every worker can declare
                // the same direct exchange and durable, non-exclusive, non-auto-delete queue.
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");

                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
                // The binding key is the gateway id, so only messages published with routing key
                // "561" reach this queue.
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);

                // Allows up to 1000 unacknowledged deliveries on this channel at once.
                channel.basicQos(1000);
                logger.info(" [*] Waiting for messages from gateway " + GATEWAY_ID + ". To exit press CTRL+C");

                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                            throws IOException {
                        ThreadContext.put("gatewayId", GATEWAY_ID);
                        // The body is read as UTF-8, split into groups, and each group is split
                        // into key and value; String.split treats both separators as regular
                        // expressions.
                        String payload = new String(body, "UTF-8");
                        String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
                        for (String payloadPart : payloadParts) {
                            String[] s = payloadPart.split(AppConstants.getPayloadKVSeparator());
                            // A group without the key-value separator has no s[1] and throws
                            // ArrayIndexOutOfBoundsException; a repeated key keeps its last value.
                            DATA_POSTED.put(s[0], s[1]);
                        }
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|START+++++++++++++++");
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PAYLOAD:" + payload);
                        // The delivery tag identifies this message for the ack or nack on the same
                        // channel.
                        long deliveryTag = envelope.getDeliveryTag();
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|CHECKING_FOR_MULTIPART");
                        boolean isMultipartSms = checkForMultipartSms();
                        // Ack only after the republish succeeded; otherwise basicNack with requeue
                        // true puts the message back in the queue for another delivery.
                        if (isMultipartSms) {
                            channel.basicAck(deliveryTag, false);
                        } else {
                            channel.basicNack(deliveryTag, false, true);
                        }
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|END-----------------");
                        // Clearing stops a later delivery that lacks a key from reading the
                        // previous message's value.
                        DATA_POSTED.clear();
                        payloadParts = null;
                    }
                };
                // autoAck is false, so each message stays unacknowledged until handleDelivery acks
                // or nacks it.
                String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
                logger.info("CONSUMER TAG : " + cTag);
            } catch (IOException e) {
                // A setup failure is logged and the worker ends without a consumer.
                logger.error("RMQ_ERROR:" + e.getMessage());
            }

        }

        /**
         * Returns true once every part, or the single payload, has been published and the channel
         * closed. Returns false on ProcessingException, IOException or TimeoutException. A new
         * channel is opened on each call.
         */
        private boolean checkForMultipartSms() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            try {
                String msgWithPrefix = MESSAGE_PREFIX + URLDecoder.decode(DATA_POSTED.get("message"), "UTF-8");
                
                // The length counts chars and drives the split; the UTF-8 byte count is only
                // logged.
                Integer lengthOfMsgWithPrefix = msgWithPrefix.length();
                byte[] bytesOfMsgWithPrefix = msgWithPrefix.getBytes("UTF-8");

                // Declares the downstream exchange and queue, both suffixed
                // "_after_multipart_check" and bound by the gateway id.
                final Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName() + "_after_multipart_check", "direct");

                channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID + "_after_multipart_check", true, false, false, null);
                channel.queueBind(AppConstants.getSmsReceiverQueuePrefix() + GATEWAY_ID + "_after_multipart_check", AppConstants.getSmsReceiverExchangeName() + "_after_multipart_check", GATEWAY_ID);

                //here check if message is multipart as per below so done : 
                //if message type is english and msg length is greater than 153
                //if message type is non english and msg length is greater than 67
                //and publish in same queue in multiple parts
                if ("1".equals(DATA_POSTED.get("message_type")) && lengthOfMsgWithPrefix > MAX_LENGTH_PER_PART_ENGLISH
                        || "2".equals(DATA_POSTED.get("message_type")) && lengthOfMsgWithPrefix > MAX_LENGTH_PER_PART_NON_ENGLISH) {
                    // Reached for type "1" over 153 chars or type "2" over 67; any other type
                    // takes the single path. For example, a 150-char type "1" text becomes 157
                    // with the prefix and is split in two.
                    logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|FOUND_MULTIPART_SMS");
                    logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PUBLISHING_IN_QUEUE_IN_PARTS");
                    //split message in parts of the max length for its type and add to queue
                    List<String> multiParts = splitMessageParts(msgWithPrefix,
                            ("1".equals(DATA_POSTED.get("message_type"))) ? MAX_LENGTH_PER_PART_ENGLISH : MAX_LENGTH_PER_PART_NON_ENGLISH);
                    // Logs char length, UTF-8 byte count, the number of parts and the parts
                    // themselves.
                    logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MESSAGE_STATS|LENGTH:" + lengthOfMsgWithPrefix
                            + "|BYTES:" + bytesOfMsgWithPrefix.length + "|PARTS_COUNT:" + multiParts.size()
                            + "|PARTS_MSGS:" + multiParts.toString());
                    Iterator<String> iterator = multiParts.iterator();
                    logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|PREPARING_MULTIPART_PAYLOAD");

                    int iteratorCount = 1;
                    // nextInt's upper bound is exclusive, so the value is 10 to 255 and always
                    // formats as two hex digits, 0a to ff; all parts of one message share it.
                    int randomNum = ThreadLocalRandom.current().nextInt(10, 256);
                    String hexNumber = String.format("%02x", randomNum);
                    while (iterator.hasNext()) {
                        // The first part keeps the incoming ref_id, which must parse as a long;
                        // each later part takes a fresh id from the shared counter.
                        Long REF_ID = null;
                        if (iteratorCount == 1) {
                            REF_ID = Long.parseLong(DATA_POSTED.get("ref_id"));
                        } else {
                            REF_ID = AppConstants.refIdCounter().getAndIncrement();
                        }
                        // part_identifier is "0500" followed by "03", the shared reference, the
                        // part count and this part's 1-based index, each two lowercase hex digits.
                        // With reference 171, 3 parts and part 2, it is "050003ab0302".
                        String payload = "" + "ref_id" + AppConstants.getPayloadKVSeparator() + REF_ID
                                + AppConstants.getPayloadGroupSeparator() + "gateway_id" + AppConstants.getPayloadKVSeparator() + GATEWAY_ID + AppConstants.getPayloadGroupSeparator()
                                + "" + "message" + AppConstants.getPayloadKVSeparator() + URLEncoder.encode(iterator.next(), "UTF-8") + AppConstants.getPayloadGroupSeparator()
                                + "" + "msisdn" + AppConstants.getPayloadKVSeparator() + DATA_POSTED.get("msisdn") + AppConstants.getPayloadGroupSeparator()
                                + "" + "sender_id" + AppConstants.getPayloadKVSeparator() + DATA_POSTED.get("sender_id") + AppConstants.getPayloadGroupSeparator()
                                + "" + "message_type" + AppConstants.getPayloadKVSeparator() + DATA_POSTED.get("message_type") + AppConstants.getPayloadGroupSeparator()
                                + "" + "is_multipart_msg" + AppConstants.getPayloadKVSeparator() + 1 + AppConstants.getPayloadGroupSeparator()
                                + "" + "part_identifier"
                                + AppConstants.getPayloadKVSeparator() + "0500" + "03" + hexNumber + String.format("%02x", multiParts.size()) + String.format("%02x", iteratorCount);
                        logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|MULTIPART_CALL_" + (iteratorCount) + ":" + payload);
                        // Published with routing key GATEWAY_ID and no properties; getBytes uses
                        // the platform default charset.
                        channel.basicPublish(AppConstants.getSmsReceiverExchangeName() + "_after_multipart_check", GATEWAY_ID, null, payload.getBytes());
                        iteratorCount++;
                    }
                } else {
                    // The single payload carries the full prefixed text and has no
                    // is_multipart_msg or part_identifier field.
                    logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|FOUND_SINGLE_SMS");
                    String payload = "" + "ref_id" + AppConstants.getPayloadKVSeparator() + DATA_POSTED.get("ref_id")
                            + AppConstants.getPayloadGroupSeparator() + "gateway_id" + AppConstants.getPayloadKVSeparator() + GATEWAY_ID + AppConstants.getPayloadGroupSeparator()
                            + "" + "message" + AppConstants.getPayloadKVSeparator() + URLEncoder.encode(msgWithPrefix, "UTF-8") + AppConstants.getPayloadGroupSeparator()
                            + "" + "msisdn" + AppConstants.getPayloadKVSeparator() + DATA_POSTED.get("msisdn") + AppConstants.getPayloadGroupSeparator()
                            + "" + "sender_id" + AppConstants.getPayloadKVSeparator() + DATA_POSTED.get("sender_id") + AppConstants.getPayloadGroupSeparator()
                            + "" + "message_type" + AppConstants.getPayloadKVSeparator() + DATA_POSTED.get("message_type");
                    logger.info("REF_ID:" + DATA_POSTED.get("ref_id") + "|SINGLE_SMS_PAYLOAD:" + payload);

                    channel.basicPublish(AppConstants.getSmsReceiverExchangeName() + "_after_multipart_check", GATEWAY_ID, null, payload.getBytes());
                }
                channel.close();
                return true;
            } catch (ProcessingException | IOException | TimeoutException e) {
                // The log line includes the exception message and every stack frame.
                logger.error("REF_ID: " + DATA_POSTED.get("ref_id") + "|MULTIPART_SMS_CHECK_ERROR:" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                return false;
            }
        }

        /**
         * Cuts text into consecutive chunks of size chars, with the last one shorter. For example,
         * 157 chars at size 153 gives chunks of 153 and 4; empty text gives an empty list.
         */
        private static List<String> splitMessageParts(String text, int size) {
            // (length + size - 1) / size is ceiling division, here (157 + 152) / 153 = 2, so the
            // list never needs to grow.
            List<String> ret = new ArrayList<>((text.length() + size - 1) / size);
            for (int start = 0; start < text.length(); start += size) {
                ret.add(text.substring(start, Math.min(text.length(), start + size)));
            }
            return ret;
        }

    }
}
