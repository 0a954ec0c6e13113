/*
 * Consumes SMS send requests from a RabbitMQ queue for one gateway and forwards each one to a
 * vendor HTTP API as a GET request. main starts a number of runnables. Each runnable registers a
 * manual-ack consumer whose handleDelivery does three things: it parses the payload into
 * DATA_POSTED, calls invokeApiCall (which fills API_CALL_STATS and, through
 * parseVendorApiResponse, a Hazelcast map from vendor message id to ref_id), and then publishes
 * those stats through saveRequestData. The two maps are per-runnable state that must be filled in
 * that order and are cleared after each delivery.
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

import java.io.IOException;
import java.net.URI;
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
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SmsConsumer561 {

    /**
     * Read once at class load: without -Dthread-count this is 1; with -Dthread-count=4 it is 4; a
     * non-numeric value throws NumberFormatException during class initialisation.
     */
    private static final int COUNTERS = System.getProperty("thread-count") != null ? Integer.parseInt(System.getProperty("thread-count")) : 1;

    public static void main(String[] args) throws Exception {

        ExecutorService executor = Executors.newCachedThreadPool();
 
        for (int i = 1; i <= COUNTERS; i++) {
            // Ids run from "1" to COUNTERS. They are stored as threadId, so with COUNTERS=3 the
            // workers get "1", "2" and "3".
            Runnable worker = new SmsConsumer561Runnable(Integer.toString(i));
            executor.execute(worker);
        }
 
    }   

    
    /**
     * Each instance owns its HTTP client and its two per-message maps. The refIdMap field is
     * static, so every instance shares it.
     */
    public static class SmsConsumer561Runnable implements Runnable {

        //region private fields
        private static final String GATEWAY_ID = "561";

        private final String GATEWAY_URL = "https://s-esms.maxis.net.my:8443/servlet/smsdirect.jsp";
        /**
         * A vendor reply counts as accepted only when its first comma-separated field equals this
         * value and the HTTP status is 200.
         */
        private final String API_SUCCESS_CALL_STATUS_VAL = "01010";

        /**
         * Filled by invokeApiCall and parseVendorApiResponse, then read by callDlrApi and
         * saveRequestData. It is cleared at the end of every delivery.
         */
        private Map<String,String> API_CALL_STATS = new HashMap<>();
        /**
         * Holds the key/value pairs of the message currently being handled. A later duplicate key
         * in the same payload overwrites the earlier one.
         */
        private Map<String,String> DATA_POSTED = new HashMap<>();

        private final String threadId;  
        private static final String NULLSTR = "null";

        /**
         * The Grizzly connector is used for the client. Both timeouts set below are in
         * milliseconds.
         */
        private ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
        private Client CLIENT =  null;

        /**
         * Keyed by vendor message id on success, and by ref_id itself on failure. The value is
         * always the ref_id.
         */
        private static IMap<String,String> refIdMap = null;
        //endregion         
        
        public SmsConsumer561Runnable(String id) {
            CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT,    10000);
            CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);            
            
            try {
                // default trust managers and host name check: the vendor's certificate is verified
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                
                // Replaces the client built just above. If the SSL setup throws, the catch leaves
                // that first client, without the custom SSLContext, in use.
                CLIENT = ClientBuilder.newBuilder().withConfig(CLIENT_CONFIG).sslContext(sc).build();
                
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }               
            
            this.threadId = id;
        }
        
        @Override
        public void run() {
            
            // Puts gatewayId into the log4j thread context so log lines on this thread carry it.
            ThreadContext.put("gatewayId", GATEWAY_ID);   
            
            try {
                   // A configuration failure is only logged, and startup continues with whatever
                   // AppConstants then returns.
                   AppConstants.loadAppConfig();
            } catch (ConfigurationException ex) {
                   Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }            
            
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            
            // The map name is built from the gateway id, giving "561_REF_ID_MAP".
            refIdMap = AppConstants.getHazelcastClient().getMap(GATEWAY_ID+"_REF_ID_MAP");
            try  {
                   // Logs why the shared connection closed. A hard error is connection-level, so
                   // the reference is a Connection; otherwise it is a Channel. The reason is
                   // logged only when the application did not start the shutdown.
                   AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {
                       @Override
                       public void shutdownCompleted(ShutdownSignalException cause) {
                           if(cause.isHardError()) {
                               Connection conn = (Connection)cause.getReference();
                               if(!cause.isInitiatedByApplication()) {
                                   Method reason = cause.getReason();
                                   logger.info("REASON:"+reason.toString());
                               }
                           } else {
                                   Channel ch = (Channel)cause.getReference();
                                   logger.info("NO HARDSHUTDOWN");
                           }                           
                       }
                   });
                   Channel channel = AppConstants.getRabbitMqConnection().createChannel();

                   channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");
                   // Declared durable, non-exclusive and not auto-deleted, then bound to the
                   // direct exchange with the gateway id as routing key. Only messages routed with
                   // "561" reach this queue.
                   channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix()+GATEWAY_ID, true, false, false, null);
                   channel.queueBind(AppConstants.getSmsReceiverQueuePrefix()+GATEWAY_ID, AppConstants.getSmsReceiverExchangeName(), GATEWAY_ID);   
                   // Allows at most 1000 unacknowledged deliveries outstanding on this channel.
                   channel.basicQos(1000);

                   logger.info(" [*] Waiting for messages from gateway "+GATEWAY_ID+". To exit press CTRL+C");

                   Consumer consumer = new DefaultConsumer(channel) {

                       @Override
                       public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                           
                            // Set again because delivery callbacks run on the RabbitMQ client's
                            // dispatch threads, not on the thread that ran run().
                            ThreadContext.put("gatewayId", GATEWAY_ID);                          

                            String payload = new String(body, "UTF-8");
                            // The payload is a list of groups and each group is a key/value pair.
                            // For "ref_id<kv>7<group>message_type<kv>1" this yields ref_id=7 and
                            // message_type=1. A group without the key/value separator makes s[1]
                            // throw.
                            String payloadParts[] = payload.split(AppConstants.getPayloadGroupSeparator());
                            
                            for(String p: payloadParts) {
                                String s[] = p.split(AppConstants.getPayloadKVSeparator());
                                DATA_POSTED.put(s[0],s[1]);
                            }

                            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|START+++++++++++++++");
                            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|PAYLOAD:" + payload);

                            long deliveryTag = envelope.getDeliveryTag();

                            // Ack only after the SMS was sent and its stats were published. On any
                            // exception in the send, the message is requeued so the send is
                            // retried.
                            if(invokeApiCall()) {
                               if(saveRequestData()) {
                                   channel.basicAck(deliveryTag, false);
                               } else {
                                   // the SMS has gone out: it is not requeued, which would send it again
                                   channel.basicNack(deliveryTag, false, false);
                               }
                            } else {
                               //api call fail. send nack
                               channel.basicNack(deliveryTag, false, true);
                            }

                            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|END-----------------");   
                            
                            // Clearing both maps keeps one message's fields from leaking into the
                            // next delivery's URI or stats.
                            API_CALL_STATS.clear();
                            DATA_POSTED.clear();
                            payloadParts = null;
                       }
                   };

                   // autoAck is false, so each message stays unacknowledged until the ack or nack
                   // calls in handleDelivery. run() returns after this, and consumption continues
                   // on the client's threads.
                   String cTag = channel.basicConsume(AppConstants.getSmsReceiverQueuePrefix()+GATEWAY_ID, false, consumer);

                   logger.info("CONSUMER TAG : "+cTag);
                   
            } catch (IOException ex) {
                   logger.error("RMQ_ERROR:"+ex.getMessage());
            }        
        }
        
        /**
         * Builds the vendor GET URI from DATA_POSTED and configured credentials, and records the
         * call details in API_CALL_STATS. It returns false only when an exception is thrown;
         * otherwise it returns the result of parseVendorApiResponse.
         */
        private boolean invokeApiCall() {
            ThreadContext.put("gatewayId", GATEWAY_ID);

            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());            
            try {
                WebTarget webTarget = CLIENT.target(GATEWAY_URL+"?Message="+DATA_POSTED.get("message"));
                WebTarget apiKeyParam = webTarget.queryParam("ID", AppConstants.getConfigString("vendor_api/id[@name='561']/@username"));
                WebTarget apiSecretParam = apiKeyParam.queryParam("Password", AppConstants.getConfigString("vendor_api/id[@name='561']/@password"));
                WebTarget toParam = apiSecretParam.queryParam("Mobile", DATA_POSTED.get("msisdn"));
                WebTarget dlrFlag = toParam.queryParam("DR", "true");
                // message_type "1" selects "A". Any other value, including a missing key, selects
                // "U".
                WebTarget textType = dlrFlag.queryParam("Type", "1".equals(DATA_POSTED.get("message_type"))?"A":"U");

                URI u = textType.getUri();
                Invocation.Builder invocationBuilder =  textType.request();

                //record latency
                long startTime = System.currentTimeMillis();
                // Latency covers only the blocking GET. For example, a start of 1000 and an end of
                // 1250 gives 250 ms.
                Response response = invocationBuilder.get();
                long elapsedTime = System.currentTimeMillis() - startTime;
                String responseText = response.readEntity(String.class).trim();
                Integer responseStatus = response.getStatus();
                
                // mask the password before logging and recording the URI
                String loggedUri = u.toString().replaceAll("Password=[^&]*", "Password=****");
                // The logged length is that of the unmasked query, so it matches what was actually
                // sent.
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|URI:"+loggedUri+"|LENGTH:"+u.getQuery().length());
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|LATENCY:"+elapsedTime+"ms");
                API_CALL_STATS.put("ref_id", DATA_POSTED.get("ref_id"));
                API_CALL_STATS.put("gateway_id", DATA_POSTED.get("gateway_id"));
                API_CALL_STATS.put("uri", loggedUri);
                API_CALL_STATS.put("latency", String.valueOf(elapsedTime));
                
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|HTTP_STATUS:"+responseStatus);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|RESPONSE_TEXT:"+responseText);
                API_CALL_STATS.put("http_status", responseStatus.toString());
                API_CALL_STATS.put("response_text", responseText);

                return parseVendorApiResponse(responseStatus, responseText);
                
            } catch(ProcessingException e) {
                logger.error("REF_ID: "+DATA_POSTED.get("ref_id")+"|VENDOR_API_CALL_ERROR:"+ e.getMessage()+Arrays.toString(e.getStackTrace()));
                return false;
            } catch (Exception ex) {
                logger.error("REF_ID: "+DATA_POSTED.get("ref_id")+"|INVOKE_FUNC_ERROR: "+ex.getMessage()+Arrays.toString(ex.getStackTrace()));
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        /**
         * Splits the reply on commas, records the outcome, and fills the msg_count, price and
         * balance entries with "null". It always returns true. A reply of "01010,X" with status
         * 200 stores X as msg_id and maps X to the ref_id; any other reply stores s[0] as the
         * error text and sends an instant DLR.
         */
        private boolean parseVendorApiResponse(Integer responseStatus, String responseText) {      
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

            // An empty reply still gives one element, the empty string, so s[0] exists and the
            // call takes the failure branch.
            String s[] = responseText.split(",");

            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_STATUS:"+s[0]);
            API_CALL_STATS.put("api_call_status", s[0]);

            //if API call success
            if(API_SUCCESS_CALL_STATUS_VAL.equals(s[0]) && "200".equals(responseStatus.toString())) {
                //api call success
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|MSG_ID:"+s[1]);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_ERROR_TEXT:"+NULLSTR);
                API_CALL_STATS.put("msg_id", s[1]);
                API_CALL_STATS.put("api_call_error_text", NULLSTR);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_SUCCESS");
                // Lets later delivery reports, which carry the vendor message id, be traced back
                // to the request's ref_id.
                refIdMap.put(s[1], DATA_POSTED.get("ref_id"));
            } else {
                //api call fail
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|MSG_ID:"+NULLSTR);
                API_CALL_STATS.put("msg_id", NULLSTR);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_ERROR_TEXT:"+s[0]);
                API_CALL_STATS.put("api_call_error_text", s[0]);
                logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|API_CALL_FAIL");      
                refIdMap.put(DATA_POSTED.get("ref_id"), DATA_POSTED.get("ref_id"));
                // Must run after api_call_status and ref_id are in API_CALL_STATS, because it
                // reads both from there.
                callDlrApi();
            }            

            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|MSG_COUNT:"+NULLSTR);
            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|PRICE:"+NULLSTR);
            logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|BALANCE:"+NULLSTR);

            API_CALL_STATS.put("msg_count", NULLSTR);
            API_CALL_STATS.put("price", NULLSTR);
            API_CALL_STATS.put("balance", NULLSTR);

            return true;
        }

        /**
         * Publishes an immediate delivery report for a rejected send. It builds a JSON object from
         * the vendor status, encrypts it with Utilities.encrypt and sends it to the DLR exchange.
         * Failures are only logged, so the caller still returns true.
         */
        private void callDlrApi() {
            ThreadContext.put("gatewayId", GATEWAY_ID);
            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());  
            Map<String,String> INSTANT_DLR_STATS = new HashMap<>();
                    
            logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|SENDING_INSTANT_DLR");

            // Status and error_code both carry the vendor's first reply field.
            INSTANT_DLR_STATS.put("status", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("gateway_id", GATEWAY_ID);
            INSTANT_DLR_STATS.put("ref_id", API_CALL_STATS.get("ref_id"));
            INSTANT_DLR_STATS.put("error_code", API_CALL_STATS.get("api_call_status"));
            INSTANT_DLR_STATS.put("dlr_type", "API");
            // The time is formatted in the JVM's default time zone, for example "2000-01-31
            // 13:05:09".
            INSTANT_DLR_STATS.put("delivery_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((new Date())));

            String encrypted;
            try {

                JSONObject jobj = new JSONObject(INSTANT_DLR_STATS);
                encrypted = Utilities.encrypt(jobj.toString());
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix()+GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getDlrReceiverQueuePrefix()+GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);
                // Routed with the gateway id as key, which matches the binding declared just
                // above.
                channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID, null,  
                        encrypted.getBytes());
                channel.close(); 

                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|INSTANT_DLR_DATA:"+encrypted);
                
                encrypted = null;

            } catch (Exception ex) {
                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|ERROR_PUBLISHING_INSTANT_DLR_DATA:"+ex.getMessage());
            }               
        }

        /**
         * Encrypts the JSON form of API_CALL_STATS and publishes it to the SMS data exchange on a
         * new channel, which is closed afterwards.
         */
        private boolean saveRequestData() {
            ThreadContext.put("gatewayId", GATEWAY_ID);

            final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
            
            String encrypted;
            try {
                JSONObject jobj = new JSONObject(API_CALL_STATS);
                encrypted = Utilities.encrypt(jobj.toString());
                Channel channel = AppConstants.getRabbitMqConnection().createChannel();
                channel.exchangeDeclare(AppConstants.getSmsDataExchangeName(), "direct");
                channel.queueDeclare(AppConstants.getSmsDataQueuePrefix()+GATEWAY_ID, true, false, false, null);
                channel.queueBind(AppConstants.getSmsDataQueuePrefix()+GATEWAY_ID, AppConstants.getSmsDataExchangeName(), GATEWAY_ID);
                channel.basicPublish(AppConstants.getSmsDataExchangeName(), GATEWAY_ID, null,  
                        encrypted.getBytes());
                channel.close(); 

                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|DB_DATA:"+encrypted);                
                encrypted = null;
            } catch (Exception ex) {
                logger.info("REF_ID:"+API_CALL_STATS.get("ref_id")+"|ERROR_PUBLISHING_SMS_DATA:"+ex.getMessage());
                // A false result makes handleDelivery nack without requeue.
                return false;
            } 

            return true;
        }

    }

}
