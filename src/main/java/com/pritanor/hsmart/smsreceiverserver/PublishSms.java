/*
 * Serves a GET endpoint that validates SMS query parameters and publishes them as a delimited text
 * payload to a RabbitMQ queue chosen by gateway ID, answering with hand-built XML. Each request
 * first takes a reference ID from the AppConstants counter and bumps a Hazelcast hourly
 * per-gateway counter; that ID tags every log line and is returned on success. Validation, the
 * gateway check in Utilities and publishing run in that order, and each failure returns HTTP 400
 * with its own HSMART_PUBSMS code.
 */
package com.pritanor.hsmart.smsreceiverserver;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("publishSms")
@Produces({MediaType.APPLICATION_XML})
public class PublishSms{
	
	// "NAN" fills any absent query parameter so the validation below can treat it as missing; a
	// client sending the literal NAN is rejected the same way.
	private static final String DEFAULT_MSISDN = "NAN";
	private static final String DEFAULT_MSG_TYPE = "NAN";
	private static final String DEFAULT_MESSAGE = "NAN";
	private static final String DEFAULT_GATEWAY_ID = "NAN";
	private static final String DEFAULT_SENDER_ID = "NAN";
	private static final String DEFAULT_PRIORITY = "NAN";
	
	// Rejects values that would break the key/value framing of the payload; null counts as clean,
	// and an empty separator is skipped because contains("") is true for every string and would
	// reject all input.
	private static boolean containsPayloadSeparator(String value) {
		if (value == null) {
			return false;
		}
		String kvSeparator = String.valueOf(AppConstants.getPayloadKVSeparator());
		String groupSeparator = String.valueOf(AppConstants.getPayloadGroupSeparator());
		return (!kvSeparator.isEmpty() && value.contains(kvSeparator))
				|| (!groupSeparator.isEmpty() && value.contains(groupSeparator));
	}
	
	@GET
	public Response processSmsRequest(@DefaultValue(DEFAULT_MSISDN) @QueryParam("mobile_number") String msisdn,
			@DefaultValue(DEFAULT_MSG_TYPE) @QueryParam("message_type") String  msgType,
			@DefaultValue(DEFAULT_MESSAGE) @QueryParam("message") String message,
			@DefaultValue(DEFAULT_GATEWAY_ID) @QueryParam("gateway_id") String gatewayId,
			@DefaultValue(DEFAULT_SENDER_ID) @QueryParam("sender_id") String senderId,
			@DefaultValue(DEFAULT_PRIORITY) @QueryParam("priority") String priority,
			@Context HttpServletRequest requestContext) throws TimeoutException, IOException {
		
		Logger logger = LoggerFactory.getLogger(PublishSms.class);
		Long REF_ID = null;
	
		try{
		// getAndIncrement returns the pre-increment value, so the first request after Main seeds
		// the counter receives the seed itself; if this throws, REF_ID stays null and the logs
		// show "null".
		REF_ID = AppConstants.refIdCounter().getAndIncrement();
		// The key changes hourly, e.g. gateway GW1 gives PUBSMS_GATEWAY_GW1_ followed by the
		// yyyy-MM-dd-HH stamp, so each gateway gets a fresh count per hour; any failure here ends
		// the request before validation.
		AppConstants.getHazelcastClient().getAtomicLong("PUBSMS_GATEWAY_"+gatewayId+"_"+new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date())).incrementAndGet();
		}catch(Exception e){
			logger.error("REF_ID:"+REF_ID+"|HAZELCAST_ERROR:"+e.getMessage());
			logger.error("REF_ID:"+REF_ID+"|ERROR:" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1001")); 
			logger.info("REF_ID:"+REF_ID+"|PUBLISH_STATUS:"+AppConstants.getApplicationCodeMessage("HSMART_GEN_1001"));
			return Response.status(400).entity("<?xml version='1.0'?>" + 
					"<HTTP>" + 
					"<response>" + 
					"<status>fail</status>" + 
					"<error>" + 
					"<code>" + "HSMART_PUBSMS_1001" +  "</code>" + 
					"<desc>" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1001") + "</desc>" + 
					"</error>" + 
					"</response>" + 
					"</HTTP>" + 
					"").build();
		}
		
		logger.info("REF_ID:"+REF_ID+"|QUERY_STRING:"+requestContext.getQueryString());
		logger.info("REF_ID:"+REF_ID+"|IP:"+requestContext.getRemoteAddr());
		
		// An empty or defaulted value in any of the six parameters fails with code 1003; message
		// is left out of the separator check because it is URL-encoded before entering the
		// payload, while msisdn, message_type, gateway_id and sender_id go in raw.
		if((msisdn != null && (msisdn.equals(DEFAULT_MSISDN) || msisdn.isEmpty()))
			|| (msgType != null && (msgType.equals(DEFAULT_MSG_TYPE) || msgType.isEmpty()))
			|| (message != null && (message.equals(DEFAULT_MESSAGE) || message.isEmpty()))
			|| (gatewayId != null && (gatewayId.equals(DEFAULT_GATEWAY_ID) || gatewayId.isEmpty()))
			|| (senderId != null && (senderId.equals(DEFAULT_SENDER_ID) || senderId.isEmpty()))
			|| (priority != null && (priority.equals(DEFAULT_PRIORITY) || priority.isEmpty()))
			|| containsPayloadSeparator(msisdn)
			|| containsPayloadSeparator(msgType)
			|| containsPayloadSeparator(gatewayId)
			|| containsPayloadSeparator(senderId)){
			
			logger.error("REF_ID:"+REF_ID+"|ERROR:" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1003"));
			logger.info("REF_ID:"+REF_ID+"|PUBLISH_STATUS:"+AppConstants.getApplicationCodeMessage("HSMART_GEN_1003"));
			return Response.status(400).entity("<?xml version='1.0'?>" + 
					"<HTTP>" + 
					"<response>" + 
					"<status>fail</status>" + 
					"<error>" + 
					"<code>" + "HSMART_PUBSMS_1003" +  "</code>" + 
					"<desc>" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1003") + "</desc>" + 
					"</error>" + 
					"</response>" + 
					"</HTTP>" + 
					"").build();
		
		}else{
		
			
			// Only a gateway that Utilities accepts reaches RabbitMQ; any other gets code 1002.
			Boolean isValidGateway = Utilities.isValidGateway(gatewayId);
			if(isValidGateway){	
				try {
					
					// Pairs are joined in fixed order ref_id, gateway_id, message, msisdn,
					// sender_id, message_type, each as name, key/value separator, value, with the
					// group separator between pairs and none after the last; priority is validated
					// but not included.
					String payload = "ref_id"+AppConstants.getPayloadKVSeparator()+REF_ID+AppConstants.getPayloadGroupSeparator()+
							"gateway_id"+AppConstants.getPayloadKVSeparator()+gatewayId+AppConstants.getPayloadGroupSeparator()+
							"message"+AppConstants.getPayloadKVSeparator()+URLEncoder.encode(message, "UTF-8")+AppConstants.getPayloadGroupSeparator()+
							"msisdn"+AppConstants.getPayloadKVSeparator()+msisdn+AppConstants.getPayloadGroupSeparator()+
							"sender_id"+AppConstants.getPayloadKVSeparator()+senderId+AppConstants.getPayloadGroupSeparator()+
							"message_type"+AppConstants.getPayloadKVSeparator()+msgType;
					
					logger.info("REF_ID:"+REF_ID+"|PAYLOAD_FOR_MQ:"+payload);
					
					// Each request opens its own channel and closes it after publishing; this
					// method never closes the connection.
					Connection connection = AppConstants.getRabbitMqConnection();
					Channel channel = connection.createChannel();
					// Declaring on every request makes sure the direct exchange, the durable queue
					// named prefix plus gateway ID, and its binding on routing key gatewayId exist
					// before publishing, since a direct exchange drops messages with no bound
					// queue.
					channel.exchangeDeclare(AppConstants.getSmsReceiverExchangeName(), "direct");
					channel.queueDeclare(AppConstants.getSmsReceiverQueuePrefix()+gatewayId, true, false, false, null);
					channel.queueBind(AppConstants.getSmsReceiverQueuePrefix()+gatewayId, AppConstants.getSmsReceiverExchangeName(), gatewayId);
					channel.basicPublish(AppConstants.getSmsReceiverExchangeName(), gatewayId, null, payload.getBytes());
					channel.close();
					logger.info("REF_ID:"+REF_ID+"|PUBLISH_STATUS:"+AppConstants.getApplicationCodeMessage("HSMART_GEN_1000"));
					return Response.status(200).entity("<?xml version='1.0'?>" + 
							"<HTTP>" + 
							"<response>" + 
							"<requestid>" + REF_ID + "</requestid>" + 
							"</response>" + 
							"</HTTP>" + 
							"").build();
				
				} catch (NumberFormatException | IOException | TimeoutException e) {
					logger.error("REF_ID:"+REF_ID+"|EXCEPTION:"+e.getMessage());
					logger.error("REF_ID:"+REF_ID+"|ERROR:" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1001"));
					logger.info("REF_ID:"+REF_ID+"|PUBLISH_STATUS:"+AppConstants.getApplicationCodeMessage("HSMART_GEN_1001"));
					return Response.status(400).entity("<?xml version='1.0'?>" + 
							"<HTTP>" + 
							"<response>" + 
							"<status>fail</status>" + 
							"<error>" + 
							"<code>" + "HSMART_PUBSMS_1001" +  "</code>" + 
							"<desc>" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1001") + "</desc>" + 
							"</error>" + 
							"</response>" + 
							"</HTTP>" + 
							"").build();
					
				}
			}else{
				logger.error("REF_ID:"+REF_ID+"|ERROR:" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1002"));
				logger.info("REF_ID:"+REF_ID+"|PUBLISH_STATUS:"+AppConstants.getApplicationCodeMessage("HSMART_GEN_1001"));
				return Response.status(400).entity("<?xml version='1.0'?>" + 
						"<HTTP>" + 
						"<response>" + 
						"<status>fail</status>" + 
						"<error>" + 
						"<code>" + "HSMART_PUBSMS_1002" +  "</code>" + 
						"<desc>" + AppConstants.getApplicationCodeMessage("HSMART_PUBSMS_1002") + "</desc>" + 
						"</error>" + 
						"</response>" + 
						"</HTTP>" + 
						"").build();
			}
		}
	}
}
