/*
 * Handles GET /publishDlr. It decrypts ref_id and splits it at its last underscore into a ref id
 * and a gateway id, and rejects an unknown gateway with HSMART_PUBDLR_1001. It then publishes one
 * key/value payload to that gateway's DLR receiver queue and answers SUCCESS, or
 * HSMART_PUBDLR_1600 if publishing fails.
 */
package com.pritanor.hsmart.dlrreceiverserver;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.rabbitmq.client.Channel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the DLRs sent to /publishDlr: the instant DLRs of SmsConsumer555, 558 and 1000, and the vendor callbacks
 * that SmsConsumer1000 asks for. Their ref_id is the encrypted "refId_gatewayId" that the SMS consumer made; the
 * request's parameters, with the decrypted ref_id and gateway_id, go as a plain key/value payload to the gateway's
 * DLR queue.
 */
@Path("publishDlr")
@Produces(MediaType.APPLICATION_JSON)
public class PublishDlrCallback {

	@GET
	public Response processDlrCallback(@Context HttpServletRequest requestContext) {
		final Logger logger = LoggerFactory.getLogger(PublishDlrCallback.class);
		logger.info("IP:" + requestContext.getRemoteAddr() + "|METHOD:" + requestContext.getMethod() + "|QUERY_STRING:"
				+ requestContext.getQueryString());
		String refId = null, gatewayId = null;
		try {
			String token = Utilities.decrypt(requestContext.getParameter("ref_id"));
			// Example: a decrypted "abc_12_565" gives refId "abc_12" and gatewayId "565". With no
			// underscore, substring(0, -1) throws. Any RuntimeException here leaves both values
			// null, and the gateway check below then decides.
			refId = token.substring(0, token.lastIndexOf('_'));
			gatewayId = token.substring(token.lastIndexOf('_') + 1);
		} catch (RuntimeException e) {
			logger.error("EXCEPTION:" + e.getMessage());
		}
		if (!Utilities.isValidGateway(gatewayId)) {
			logger.error("ERROR:HSMART_PUBDLR_1001");
			logger.info("PUBLISH_STATUS:FAIL");
			return Response.status(AppConstants.getApplicationCodeHttpStatus("HSMART_PUBDLR_1001"))
					.entity(PublishDlr.buildJsonResponse("fail", "HSMART_PUBDLR_1001",
							AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1001")).toString()).build();
		}
		try {
			StringBuilder payload = new StringBuilder();
			// Only the first value of each parameter is kept. The raw encrypted ref_id parameter
			// is copied too, so the payload has two ref_id pairs, and the decrypted one comes
			// last.
			for (Map.Entry<String, String[]> param : requestContext.getParameterMap().entrySet()) {
				payload.append(param.getKey()).append(AppConstants.getPayloadKVSeparator()).append(param.getValue()[0])
						.append(AppConstants.getPayloadGroupSeparator());
			}
			payload.append("ref_id").append(AppConstants.getPayloadKVSeparator()).append(refId).append(AppConstants.getPayloadGroupSeparator())
					.append("gateway_id").append(AppConstants.getPayloadKVSeparator()).append(gatewayId);
			logger.info("REF_ID:" + refId + "|PAYLOAD_FOR_MQ:" + payload);
			Channel channel = AppConstants.getRabbitMqConnection().createChannel();
			channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct");
			// The queue name is prefix + gatewayId and the routing key is gatewayId, matching the
			// binding the gateway's consumer declares. For gateway 565 this is the queue
			// DlrConsumer565FirstDlr reads.
			channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + gatewayId, true, false, false, null);
			channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + gatewayId, AppConstants.getDlrReceiverExchangeName(), gatewayId);
			channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), gatewayId, null, payload.toString().getBytes());
			channel.close();
			logger.info("REF_ID:" + refId + "|PUBLISH_STATUS:SUCCESS");
			return Response.status(Status.OK).entity(PublishDlr.buildJsonResponse("SUCCESS", "NULL", "NULL").toString()).build();
		} catch (Exception e) {
			logger.error("ERROR:HSMART_PUBDLR_1600");
			logger.error("EXCEPTION:" + e.getMessage());
			// Any exception while building the payload, declaring or publishing ends here. The
			// HTTP status and message come from the configured codes for HSMART_PUBDLR_1600.
			return Response.status(AppConstants.getApplicationCodeHttpStatus("HSMART_PUBDLR_1600"))
					.entity(PublishDlr.buildJsonResponse("FAIL", "HSMART_PUBDLR_1600",
							AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1600")).toString()).build();
		}
	}
}
