/*
 * Starts worker threads that consume key/value delivery records bound under routing key dm_api and
 * send each record to the configured DM return API as the query of an HTTP GET. handleDelivery
 * splits the payload into the worker's DATA_POSTED map, and invokeApiCall builds the request from
 * that map. handleDelivery then acks on HTTP 200 or requeues otherwise, and clears the map either
 * way. DATA_POSTED belongs to each worker, while CLIENT and CLIENT_CONFIG are static and shared by
 * all workers.
 */
package com.pritanor.hsmart.dlrconsumers;

import com.pritanor.hsmart.AppConstants;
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
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.slf4j.LoggerFactory;

public class DmDlrApiCaller {
	private static String threadId = null;
	
	private static final int COUNTERS = System.getProperty("thread-count") != null ? 
					Integer.parseInt(System.getProperty("thread-count")) : 1;
    private static ClientConfig CLIENT_CONFIG = 
		new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());	
	
    private static Client CLIENT = null;

    public static void main(String[] argv) throws Exception {

        ExecutorService executor = Executors.newCachedThreadPool();

        for (int i = 1; i <= COUNTERS; i++) {
            Runnable worker = new DmDlrApiCallerRunnable(Integer.toString(i));
            executor.execute(worker);
        }

    }


	public static class DmDlrApiCallerRunnable implements Runnable {
		
		
		private Map<String,String> DATA_POSTED = new HashMap<>();
		
		/**
		 * Every constructor adds the 10000 ms timeouts to the shared CLIENT_CONFIG and replaces
		 * the static CLIENT; invokeApiCall reads CLIENT when it runs, so it uses the client built
		 * most recently.
		 */
		public DmDlrApiCallerRunnable(String id){
			CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
			CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
			CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
            threadId = id;
		}


		@Override
		public void run() {

			try {
				AppConstants.loadAppConfig();
			} catch (ConfigurationException ex) {
				Logger.getLogger(this.getClass().getSimpleName()).log(
						Level.SEVERE, null, ex);
			}
			final org.slf4j.Logger logger = LoggerFactory.getLogger(this
					.getClass());

			try {
				AppConstants.getRabbitMqConnection().addShutdownListener(
						new ShutdownListener() {
							@Override
							public void shutdownCompleted(
									ShutdownSignalException cause) {

								if (cause.isHardError()) {
									Connection conn = (Connection) cause
											.getReference();
									if (!cause.isInitiatedByApplication()) {
										Method reason = cause.getReason();
										logger.info("REASON:"
												+ reason.toString());
									}
								} else {
									Channel ch = (Channel) cause.getReference();
									logger.info("NO HARDSHUTDOWN");
								}
							}

						});
				Channel channel = AppConstants.getRabbitMqConnection()
						.createChannel();
				channel.exchangeDeclare(AppConstants.getDmDlrExchangeName(),"direct");
		        channel.queueDeclare(AppConstants.getDmDlrQueueName(), true, false, false, null);
                channel.queueBind(AppConstants.getDmDlrQueueName(),AppConstants.getDmDlrExchangeName(),"dm_api");
                // Caps this channel at 1000 unacknowledged deliveries; acks are manual because
                // basicConsume passes autoAck false.
                channel.basicQos(1000);
				
				logger.info(" [*] Waiting for messages. To exit press CTRL+C");

				Consumer consumer = new DefaultConsumer(channel) {
					@Override
					public void handleDelivery(String consumerTag,
							Envelope envelope,
							AMQP.BasicProperties properties, byte[] body)
							throws IOException {

						String payload = new String(body, "UTF-8");
						 // Both splits treat the separators as regular expressions and drop
						 // trailing empty strings. A group with an empty value, a key followed
						 // directly by the KV separator, therefore yields one element, and s[1]
						 // throws. A value that itself contains the KV separator keeps only the
						 // text before it.
						 String[] payloadParts = payload.split(AppConstants.getPayloadGroupSeparator());
						 try {
							 for (String payloadPart : payloadParts) {
								 String[] s = payloadPart.split(AppConstants.getPayloadKVSeparator());
								 DATA_POSTED.put(s[0],s[1]);
							 }
						 } catch (ArrayIndexOutOfBoundsException ex) {
							 // a payload part without its value: the message can't be sent and is dropped
							 logger.error("INVALID_PAYLOAD:" + payload);
							 // Clearing keeps the partly read keys of this rejected message out of
							 // the next request.
							 DATA_POSTED.clear();
							 channel.basicNack(envelope.getDeliveryTag(), false, false);
							 return;
						 }
						logger.info("START+++++++++++++++");
						logger.info("PAYLOAD:" + payload);
						long deliveryTag = envelope.getDeliveryTag();
						// A non-200 answer requeues the message, so the call is retried on
						// redelivery; clearing afterwards makes the next message start from an
						// empty map.
						if (invokeApiCall()) {
							channel.basicAck(deliveryTag, false);
						} else {
							channel.basicNack(deliveryTag, false, true);
						}
						DATA_POSTED.clear();
						logger.info("END+++++++++++++++");
					}
				};

				String cTag = channel.basicConsume(AppConstants.getDmDlrQueueName(), false, consumer);
				logger.info("CONSUMER TAG : " + cTag);

			} catch (IOException e) {
				logger.error("RMQ_ERROR:" + e.getMessage());
			}
		}
		
		
		/**
		 * Sends delivery_time, status, gateway_id, transaction_id and error_code as query
		 * parameters; ref_id appears only in logs. Only HTTP 200 counts as success, so a 201 or
		 * 204 also leads to a requeue. An exception from the request, such as a 10 s read timeout,
		 * isn't caught here, and handleDelivery then exits without an ack or nack.
		 */
		private boolean invokeApiCall() {

            final org.slf4j.Logger logger = LoggerFactory
                    .getLogger(this.getClass());
            
			WebTarget webTarget = CLIENT.target(AppConstants.getDmDlrReturnApi());
			WebTarget dlrTimeParam = webTarget.queryParam("delivery_time",DATA_POSTED.get("delivery_time"));
			WebTarget statusParam = dlrTimeParam.queryParam("status",DATA_POSTED.get("status"));
			WebTarget gatewayIdParam = statusParam.queryParam("gateway_id",DATA_POSTED.get("gateway_id"));
			WebTarget txnIdParam = gatewayIdParam.queryParam("transaction_id",DATA_POSTED.get("transaction_id"));
			WebTarget errorParam = txnIdParam.queryParam("error_code",DATA_POSTED.get("error_code"));
			
			URI uri = errorParam.getUri();
			// getQuery returns the decoded query, so the logged length is that of the decoded
			// text.
			logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|URI:"+uri.toString()+"|LENGTH:"+uri.getQuery().length());
				
			Invocation.Builder invocationBuilder = errorParam.request();
			// The latency covers only the GET; the body is read after elapsedTime is taken.
			long startTime = System.currentTimeMillis();
			Response response = invocationBuilder.get();
			long elapsedTime = System.currentTimeMillis() - startTime; 
			String responseText = response.readEntity(String.class);
			Integer responseStatus = response.getStatus();
			logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|HTTP_STATUS:"+responseStatus);
			logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|RESPONSE_TEXT:"+responseText);
			logger.info("REF_ID:"+DATA_POSTED.get("ref_id")+"|LATENCY:"+elapsedTime+"ms");
			
			return (HttpURLConnection.HTTP_OK == responseStatus.intValue());
		}

	}
	
	
	
}
