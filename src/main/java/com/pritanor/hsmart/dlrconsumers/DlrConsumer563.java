/*
 * Consumes encrypted delivery reports for gateway 563 from a RabbitMQ queue, maps their status and
 * time, sends them to an HTTP endpoint and publishes a record to a second exchange. main starts
 * thread-count runnables, and each run opens its own channel and consumer. Each delivery goes from
 * handleDelivery into invokeApiCall, which calls getISTDlrTime and getDmStatusDetails before the
 * GET call and the publish. invokeApiCall returns success and sets the instance field requeue,
 * which handleDelivery reads right after it returns to choose an ack, a nack with requeue, or a
 * nack without. For DLR-type reports, ref ids are swapped through a Hazelcast map shared by all
 * runnables.
 */
package com.pritanor.hsmart.dlrconsumers;

import com.hazelcast.core.IMap;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.grizzly.connector.GrizzlyConnectorProvider;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class DlrConsumer563 {

	/**
	 * Read once when the class loads: a missing property gives one worker, and a value that is not
	 * an integer makes parseInt throw, so the class fails to initialise.
	 */
	private static final int COUNTERS = System.getProperty("thread-count") != null ? Integer.parseInt(System.getProperty("thread-count")) : 1;
	

	public static void main(String[] args) throws Exception {
		
		// Each run only registers a consumer and returns. Deliveries then arrive on the RabbitMQ
		// client's own dispatch threads, so these pool threads are busy only during setup.
		ExecutorService executor = Executors.newCachedThreadPool();
		for(int i=1;i<=COUNTERS;i++){
			// Ids run from 1 to COUNTERS, so the default starts a single worker with id "1".
			Runnable worker = new DlrConsumer563Runnable(Integer.toString(i));
			executor.execute(worker);
		}
	}
	
	public static class DlrConsumer563Runnable implements Runnable{
		
		/**
		 * Stored but not read anywhere in this class.
		 */
		private final String threadId;
		private ClientConfig CLIENT_CONFIG = new ClientConfig().connectorProvider(new GrizzlyConnectorProvider());
		private Client CLIENT = null;
		private static final String GATEWAY_ID = "563";
		private static final String VENDOR_DLR_TIME_FORMAT = "M/d/yyyy h:m:s a";
		private static final String VENDOR_TIME_ZONE = "Asia/Qatar";
		private static final String INDIAN_TIME_ZONE = "Asia/Kolkata";
		private static final String EXPECTED_DLR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
		private static final String DEFAULT_STATUS_FIELD_NAME = "status";
		private static final String VENDOR_STATUS_FIELD_NAME = "DeliveryStatus";
		private static final String VENDOR_DLR_TIME_FIELD_NAME = "DeliveryDateTime";
		private static final String DEFAULT_DLR_TIME_FIELD_NAME = "delivery_time";
		private static final String DEFAULT_DLR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
		private static final String CLIENT_MSG_ID_NAME = "ref_id";
		/**
		 * Static, so every runnable shares the one field; each run reassigns it to the same named
		 * map.
		 */
		private static IMap<String,String> refIdMap;
		/**
		 * Written by invokeApiCall and read by handleDelivery. It starts each call as true, so any
		 * failure that does not clear it leads to redelivery.
		 */
		private boolean requeue = true;
		
		public DlrConsumer563Runnable(String id) {
			// Both timeouts are in milliseconds, so a connect or a read taking over 10 seconds
			// fails the DM call.
			CLIENT_CONFIG.property(ClientProperties.CONNECT_TIMEOUT, 10000);
			CLIENT_CONFIG.property(ClientProperties.READ_TIMEOUT, 10000);
			CLIENT = ClientBuilder.newClient(CLIENT_CONFIG);
			threadId = id;
		}

		@Override
		public void run() {
			
			ThreadContext.put("gatewayId", GATEWAY_ID);
			
			try {
				// A failed load is only logged, and setup goes on with whatever AppConstants
				// already holds.
				AppConstants.loadAppConfig();
			} catch (ConfigurationException ex) {
				Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
			}
			
			org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
			
			refIdMap = AppConstants.getHazelcastClient().getMap("563_REF_ID_MAP");

			try { 
				AppConstants.getRabbitMqConnection().addShutdownListener(new ShutdownListener() {
					@Override
					public void shutdownCompleted(ShutdownSignalException cause) {
						// A hard error refers to the whole connection, a soft one to a single
						// channel; in both cases the listener only logs.
						if (cause.isHardError()) {
							Connection conn = (Connection) cause.getReference();
							if (!cause.isInitiatedByApplication()) {
								Method reason = cause.getReason();
								logger.info("REASON:"+reason.toString());
							}
						} else {
							Channel ch = (Channel) cause.getReference();
							logger.info("NO HARDSHUTDOWN");
						}
					}
				});

				Channel channel = AppConstants.getRabbitMqConnection().createChannel();
				channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
				// Durable, non-exclusive and not auto-deleted; the queue name is the prefix
				// followed by the gateway id, which is also the routing key bound below.
				channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, true, false, false, null);
				channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, AppConstants.getDlrReceiverExchangeName(), GATEWAY_ID);
				// Up to 1000 deliveries may be outstanding unacknowledged on this channel at once.
				channel.basicQos(1000);

				logger.info(" [*] Waiting for messages from gateway "+GATEWAY_ID+". To exit press CTRL+C");

				Consumer consumer = new DefaultConsumer(channel) {
					@Override
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
						
						ThreadContext.put("gatewayId", GATEWAY_ID);

						try {
							// Decryption and JSON parsing errors are unchecked and fall to the
							// catch below, as does a missing dlr_type, because invokeApiCall reads
							// it outside its own try.
							String payload = Utilities.decrypt(new String(body, "UTF-8"));

							JSONObject dataToPost = new JSONObject(payload);
							logger.info("START+++++++++++++++");
							logger.info("PAYLOAD:"+payload);

							long deliveryTag = envelope.getDeliveryTag();
							if (invokeApiCall(dataToPost)) {
								channel.basicAck(deliveryTag, false);
							} else {
								// requeue reflects the call just made: true after timeouts, 5xx
								// replies or a failed publish, false for reports that would fail
								// again.
								channel.basicNack(deliveryTag, false,requeue);

							}

							dataToPost = null;
						} catch (RuntimeException ex) {
							// a message that can't be read is dropped, not left unacknowledged
							logger.error("ERROR:" + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
							channel.basicNack(envelope.getDeliveryTag(), false, false);
						}
					}
				};
				
				// Manual acknowledgement (autoAck false), so each delivery stays unacked until
				// handleDelivery acks or nacks it.
				String cTag = channel.basicConsume(AppConstants.getDlrReceiverQueuePrefix() + GATEWAY_ID, false, consumer);
				
				logger.info("CONSUMER TAG : "+cTag);

			} catch (IOException e) {
				logger.error("RMQ_ERROR:"+e.getMessage());
			}
			
		}

		/**
		 * Returns the mapping row for this gateway, status and type as keys "id" and "dm_status".
		 * With several rows the last one wins, no rows give an empty map, and a Hibernate error
		 * gives null, which later makes invokeApiCall throw and drop the message.
		 */
		private Map<String,String> getDmStatusDetails(String vendorStatus, String statusType){
			
			ThreadContext.put("gatewayId", GATEWAY_ID);
			org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

			SessionFactory factory = HibernateUtil.getSessionFactory();
			Session session = factory.openSession();
			Transaction tx = null;
			List statusResult = null;
			Map<String,String> data = new HashMap<>();
			try {
				String hql = "FROM DlrStatusMap WHERE status = :status AND gateway_id = :gateway_id AND type = :statusType";
				tx = session.beginTransaction();
				Query query = session.createQuery(hql);
				query.setParameter("status", vendorStatus);
				query.setParameter("gateway_id", GATEWAY_ID);
				query.setParameter("statusType", statusType);
				statusResult = query.list();
				Iterator<DlrStatusMap> iterator = statusResult.iterator(); 
				while (iterator.hasNext()) { 
					DlrStatusMap map = iterator.next();
					data.put("id",map.getId().toString());
					data.put("dm_status",map.getDmStatusMapped());
				}
				tx.commit();
				return data;
			} catch (HibernateException e) {
				if (tx != null) {
					tx.rollback();
				}
				e.printStackTrace();
				return null;
			} finally {
				session.close();
			}
		}

		/**
		 * Both branches return istZoneTime and vendorZoneTime in yyyy-MM-dd HH:mm:ss. DLR input is
		 * read as vendor-zone time, and any other type as Indian time. Input that does not match
		 * the expected pattern throws DateTimeParseException.
		 */
		private Map<String,String> getISTDlrTime(String vendorDlrTime, String statusType){
			
			ThreadContext.put("gatewayId", GATEWAY_ID);
			org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
			
			Map<String,String> data = new HashMap<>();
			LocalDateTime ldt = null;
			if("DLR".equals(statusType)) {
				logger.info("TIMEZONE_CONVERSION_SCHEME:"+VENDOR_TIME_ZONE + " TO " + INDIAN_TIME_ZONE);
				// Example: 1:5:9 PM in Asia/Qatar (UTC+3) is the same instant as 15:35:09 in
				// Asia/Kolkata (UTC+5:30), two and a half hours later.
				ldt = LocalDateTime.parse(vendorDlrTime, DateTimeFormatter.ofPattern(VENDOR_DLR_TIME_FORMAT));
				ZoneId vendorZoneId = ZoneId.of(VENDOR_TIME_ZONE);
				ZonedDateTime vendorZonedDateTime = ldt.atZone(vendorZoneId);
				ZoneId kolkataZoneId = ZoneId.of(INDIAN_TIME_ZONE);
				ZonedDateTime kolkataDateTime = vendorZonedDateTime.withZoneSameInstant(kolkataZoneId);
				DateTimeFormatter format = DateTimeFormatter.ofPattern(EXPECTED_DLR_TIME_FORMAT);
				data.put("istZoneTime", format.format(kolkataDateTime));
				data.put("vendorZoneTime", format.format(vendorZonedDateTime));
				return data;
			}
			logger.info("TIMEZONE_CONVERSION_SCHEME:"+INDIAN_TIME_ZONE + " TO " + VENDOR_TIME_ZONE);
			ldt = LocalDateTime.parse(vendorDlrTime,DateTimeFormatter.ofPattern(DEFAULT_DLR_TIME_FORMAT));
			ZoneId kolkataZoneId = ZoneId.of(INDIAN_TIME_ZONE);
			ZonedDateTime kolkataZonedDateTime = ldt.atZone(kolkataZoneId);
			ZoneId vendorZoneId = ZoneId.of(VENDOR_TIME_ZONE);
			// The reverse shift: 15:35:09 Indian time gives 13:05:09 vendor time.
			ZonedDateTime vendorDateTime = kolkataZonedDateTime.withZoneSameInstant(vendorZoneId);
			DateTimeFormatter format = DateTimeFormatter.ofPattern(DEFAULT_DLR_TIME_FORMAT);
			data.put("istZoneTime", format.format(kolkataZonedDateTime));
			data.put("vendorZoneTime", format.format(vendorDateTime));
			return data;
		}
		
		private boolean invokeApiCall(JSONObject dataToPost){
			
			ThreadContext.put("gatewayId", GATEWAY_ID);
			org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
			requeue = true;
			
			// Runs before the try below, so a payload without dlr_type throws back to
			// handleDelivery, which drops it.
			if("DLR".equals(dataToPost.getString("dlr_type"))) {
				logger.info("Fetching HSMART refId from Hazelcast");
				// Not-found is treated as final: the message is dropped rather than retried.
				if(refIdMap.get(dataToPost.get(CLIENT_MSG_ID_NAME)) == null) {
					logger.info("No refid found in Hazelcast...discarding");
					requeue = false;
					return false;
				}else{
					// From here on, ref_id holds the mapped value, so the transaction_id sent to
					// DM and the stored record both carry it.
					dataToPost.put(CLIENT_MSG_ID_NAME,refIdMap.get(dataToPost.get(CLIENT_MSG_ID_NAME)));
				}
			}
			
			try {
				
				String statusType = dataToPost.getString("dlr_type");
				Map<String,String> dlrTimeIST = null;
				Map<String,String> dmData = null;
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|GETTING_TIME_AND_STATUS_FOR_"+statusType);
				if("DLR".equals(statusType)) {
					if(dataToPost.has(VENDOR_DLR_TIME_FIELD_NAME) && !"".equals(dataToPost.getString(VENDOR_DLR_TIME_FIELD_NAME))) {
						dlrTimeIST = getISTDlrTime(dataToPost.getString(VENDOR_DLR_TIME_FIELD_NAME), statusType);
					}else {
						logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|NO_DLR_TIME_FOUND:assigning default)");
						// The current time is formatted in the JVM's default zone and then parsed
						// as vendor-zone time by getISTDlrTime.
						dlrTimeIST = getISTDlrTime(new SimpleDateFormat(VENDOR_DLR_TIME_FORMAT).format(new Date()), statusType);
					}
					
					// Checked only after the time conversion, so a bad DeliveryDateTime is dropped
					// through the generic catch before this check runs.
					if(!dataToPost.has(VENDOR_STATUS_FIELD_NAME)) {
						logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|EMPTY_STATUS,DISCARDING_FROM_QUEUE");
						requeue = false;
						return false;
					}
					logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|STATUS_VAL_RECD:"+dataToPost.get(VENDOR_STATUS_FIELD_NAME));
					logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|FETCHING_DM_MAP_DATA");
					dmData = getDmStatusDetails(dataToPost.get(VENDOR_STATUS_FIELD_NAME).toString(),statusType);
				}else {
					dlrTimeIST = getISTDlrTime(dataToPost.getString(DEFAULT_DLR_TIME_FIELD_NAME), statusType);
					// Non-DLR reports must carry delivery_time and status; a missing key makes
					// getString throw, and the message is dropped.
					dmData = getDmStatusDetails(dataToPost.getString(DEFAULT_STATUS_FIELD_NAME), statusType);
				}

				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|IST_DLR_TIME:"+dlrTimeIST.get("istZoneTime"));
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|VENDOR_DLR_TIME:"+dlrTimeIST.get("vendorZoneTime"));
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|PK_ID_MAPPED:"+dmData.get("id"));
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|DM_STATUS:"+dmData.get("dm_status"));
				
				WebTarget webTarget = CLIENT.target(AppConstants.getDmDlrReturnApi());
				WebTarget delivTime = webTarget.queryParam(DEFAULT_DLR_TIME_FIELD_NAME, dlrTimeIST.get("istZoneTime"));
				WebTarget status = delivTime.queryParam(DEFAULT_STATUS_FIELD_NAME, dmData.get("dm_status"));
				WebTarget gatewayId = status.queryParam("gateway_id",dataToPost.get("gateway_id"));
				WebTarget txnId = gatewayId.queryParam("transaction_id",dataToPost.get(CLIENT_MSG_ID_NAME));
				// error_code carries the same mapped status value that is sent as status.
				WebTarget errorCode = txnId.queryParam("error_code",dmData.get("dm_status"));
				URI u = errorCode.getUri();
				
				Invocation.Builder invocationBuilder = errorCode.request();
				long startTime = System.currentTimeMillis();
				Response response = invocationBuilder.get();
				long elapsedTime = System.currentTimeMillis() - startTime;
				
				String responseText = response.readEntity(String.class);
				Integer responseStatus = response.getStatus();
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|HTTP_STATUS:"+responseStatus);
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|RESPONSE_TEXT:"+responseText);
				// getQuery is non-null here because at least the delivery_time parameter has been
				// added.
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|URI:"+u.toString()+"|LENGTH:"+u.getQuery().length());
				logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|LATENCY:"+elapsedTime+"ms");
				// Any status other than 200 fails: a 204 or 404 is dropped, and a 503 is requeued.
				if (responseStatus != 200) {
					// DM did not take the DLR: retried when DM failed, dropped when DM refused it
					requeue = responseStatus >= 500;
					return false;
				}

				try {
					
					// Fields are joined as key, KV separator, value, with the group separator
					// between pairs; response_text holds the whole payload, including the swapped
					// ref_id.
					String encrypted = Utilities.encrypt(
							CLIENT_MSG_ID_NAME + AppConstants.getPayloadKVSeparator() 
							+ dataToPost.get(CLIENT_MSG_ID_NAME) + AppConstants.getPayloadGroupSeparator()
						    + "expected_dlr_time_format" + AppConstants.getPayloadKVSeparator()
							+ EXPECTED_DLR_TIME_FORMAT + AppConstants.getPayloadGroupSeparator()
							+ "dlr_timestamp" + AppConstants.getPayloadKVSeparator()
							+ dlrTimeIST.get("istZoneTime") + AppConstants.getPayloadGroupSeparator()
							+ "dm_map_id" + AppConstants.getPayloadKVSeparator() 
							+ dmData.get("id") + AppConstants.getPayloadGroupSeparator() 
							+ "response_text" + AppConstants.getPayloadKVSeparator()
							+ dataToPost.toString() + AppConstants.getPayloadGroupSeparator()
							+ "vendor_dlr_time" + AppConstants.getPayloadKVSeparator() + dlrTimeIST.get("vendorZoneTime"));
					
					// A fresh channel is opened and closed for each report. If anything in this
					// block fails, false is returned with requeue still true, so a report DM
					// already accepted comes back and is sent again.
					Channel channel = AppConstants.getRabbitMqConnection().createChannel();
					channel.exchangeDeclare(AppConstants.getDlrDataExchangeName(), "direct");
					channel.queueDeclare(AppConstants.getDlrDataQueuePrefix() + GATEWAY_ID, true, false, false, null);
					channel.queueBind(AppConstants.getDlrDataQueuePrefix() + GATEWAY_ID, AppConstants.getDlrDataExchangeName(), GATEWAY_ID);
					channel.basicPublish(AppConstants.getDlrDataExchangeName(), GATEWAY_ID, null, encrypted.getBytes());
					channel.close();
					logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|DB_DATA:"+encrypted);

					// Final statuses release the ref id mapping; intermediate ones keep it
					if("DLR".equals(dataToPost.getString("dlr_type"))) {
						if("EXPIRED".equals(dataToPost.get(VENDOR_STATUS_FIELD_NAME).toString())
								||"DELIVRD".equals(dataToPost.get(VENDOR_STATUS_FIELD_NAME).toString())
								||"UNDELIV".equals(dataToPost.get(VENDOR_STATUS_FIELD_NAME).toString())) {
							logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|DESTROYING_HAZEL_OBJECT");
							// Runs only after the publish has succeeded, so a requeued report can
							// still find its mapping.
							refIdMap.delete(dataToPost.get(CLIENT_MSG_ID_NAME));
						}else {
							logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|RECEIVED_INTERMEDIATE_DLR");
						}
					}
					
					logger.info("REF_ID:"+dataToPost.get(CLIENT_MSG_ID_NAME)+"|END-----------------");
					
					encrypted = null;

					dataToPost = null;
					
					return true;
				} catch (Exception ex) {
					logger.error("ERROR:"+ex.getMessage()+Arrays.toString(ex.getStackTrace()));
					return false;
				}

			} catch (ProcessingException e) {
				// Jersey connection and timeout failures land here with requeue left true, so the
				// report is retried.
				logger.error("ERROR:"+e.getMessage()+Arrays.toString(e.getStackTrace()));
				return false;
			} catch (Exception ex) {
				logger.error("ERROR:"+ex.getMessage()+Arrays.toString(ex.getStackTrace()));
				// the same message would fail again: it is dropped, not requeued
				requeue = false;
				return false;
			}

		}
		
	}

}
