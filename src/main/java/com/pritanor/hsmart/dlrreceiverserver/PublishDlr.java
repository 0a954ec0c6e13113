package com.pritanor.hsmart.dlrreceiverserver;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles incoming DLR.
 */
@Path("DlrPingback")
@Produces(MediaType.APPLICATION_JSON)
public class PublishDlr {

	private final static String DEFAULT_GATEWAY_ID = "NAN";
	/**
	 * Payload published to RabbitMQ. A new object is built for each incoming
	 * DLR.
	 * 
	 */
	JSONObject PAYLOAD = new JSONObject();

	/**
	 * This is main focal point for all DLR requests received over HTTP POST. It
	 * process the DLR messages,builds the payload, calculates the key and
	 * publishes message to RabbitMQ.
	 * 
	 * @param tempGatewayId : This gid is populated with one which is passed as query
	 *                  param to the POST request, otherwise the default value
	 *                  "NAN" is injected.
	 * @param requestContext : It holds servlet request object for this POST request.
	 * @param queryParams : Holds DLR key-value pairs coming as HTTP POST FORM parameter.
	 *             
	 */
	@POST
	@Path("post")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response processDlrRequestPOST(
			@DefaultValue(DEFAULT_GATEWAY_ID) @QueryParam("gid") String tempGatewayId,
			@Context HttpServletRequest requestContext,
			MultivaluedMap<String, String> queryParams) throws TimeoutException,
			IOException {
		final Logger logger = LoggerFactory.getLogger(PublishDlr.class);
		logger.info("IP:" + requestContext.getRemoteAddr() + "|METHOD:"
				+ requestContext.getMethod() + "|GATEWAY_ID:"
				+ AppConstants.getGatewayIdByCode(tempGatewayId)
				+ "|QUERY_STRING:" + queryParams.toString());
		// When the query string gives no usable gid, the POST form field "gid" is used instead.
		if (tempGatewayId == null || DEFAULT_GATEWAY_ID.equals(tempGatewayId)
				|| "".equals(tempGatewayId)) {
			if (queryParams.containsKey("gid")) {
				tempGatewayId = queryParams.get("gid").get(0);
				logger.info("gid param in POST");
				// This appends another "gid" value. The payload below takes only the first value
				// of each key.
				queryParams.add("gid", tempGatewayId);
			} else {
				queryParams.add("gid", null);
				logger.info("gid paramter missing");
			}
		} else {
			logger.info("gid param in GET");
			queryParams.add("gid", tempGatewayId);
		}
		logger.info("GID: " + tempGatewayId);
		String gatewayId;
		// gatewayId is assigned only when a gid entry exists, and the mapped id must pass
		// isValidGateway, otherwise the 1001 response is returned. The hourly counter key has the
		// form "PUBDLR_GATEWAY_<id>_yyyy-MM-dd-HH" in the JVM time zone, so a new counter starts
		// each hour.
		if (queryParams.get("gid") != null
				&& Utilities.isValidGateway(gatewayId = AppConstants
						.getGatewayIdByCode(tempGatewayId))) {

				// Count received DLRs per gateway per hour
				AppConstants.getHazelcastClient()
						.getAtomicLong(("PUBDLR_GATEWAY_" + gatewayId + "_" + new SimpleDateFormat(
								"yyyy-MM-dd-HH").format(new Date())))
						.incrementAndGet();

			try {
				/*
				 * The JSON object 'payload' is mutated here for each type of
				 * incoming DLR.
				 */
				PAYLOAD = new JSONObject();
				// Form fields are copied first, so the fixed gateway_id and dlr_type put
				// afterwards overwrite sender fields of the same name.
				queryParams.forEach((k, v) -> buildPayload(k, v.get(0)));
				PAYLOAD.put("gateway_id", gatewayId);
				PAYLOAD.put("dlr_type", "DLR");// Still hard Coded
				logger.info("PAYLOAD_FOR_MQ:" + PAYLOAD);
				Channel channel = AppConstants.getRabbitMqConnection()
						.createChannel();
				// Declared before each publish so queue "<prefix><gatewayId>" exists and is bound.
				// A direct exchange drops messages that match no bound queue.
				channel.exchangeDeclare(
						AppConstants.getDlrReceiverExchangeName(), "direct");
				/* Declare Queue here */
				channel.queueDeclare(
						AppConstants.getDlrReceiverQueuePrefix() + gatewayId,
						true, false, false, null);
				/* Binding Queue To Exchange */
				channel.queueBind(
						AppConstants.getDlrReceiverQueuePrefix() + gatewayId,
						AppConstants.getDlrReceiverExchangeName(), gatewayId);
				// The payload is encrypted before publishing, and the consumers of this queue
				// decrypt it.
				channel.basicPublish(
						AppConstants.getDlrReceiverExchangeName(), gatewayId,
						null, Utilities.encrypt(PAYLOAD.toString()).getBytes());
				channel.close();
				logger.info("PUBLISH_STATUS:SUCCESS");
				return Response
						.status(Status.OK)
						.entity(buildJsonResponse("SUCCESS", "NULL", "NULL")
								.toString()).build();
			} catch (Exception e) {
				logger.error("ERROR:HSMART_PUBDLR_1600");
				logger.error("EXCEPTION:" + e.getMessage());
				logger.info("PUBLISH_STATUS:FAIL");
				return Response
						.status(AppConstants
								.getApplicationCodeHttpStatus("HSMART_PUBDLR_1600"))
						.entity(buildJsonResponse(
								"FAIL",
								"HSMART_PUBDLR_1600",
								AppConstants
										.getApplicationCodeMessage("HSMART_PUBDLR_1600"))
								.toString()).build();
			}
		}
		logger.error("ERROR:HSMART_PUBDLR_1001");
		logger.error("ERROR_MSG:"
				+ AppConstants
						.getApplicationCodeMessage("HSMART_PUBDLR_1001"));
		logger.info("PUBLISH_STATUS:FAIL");
		return Response
				.status(AppConstants
						.getApplicationCodeHttpStatus("HSMART_PUBDLR_1001"))
				.entity(buildJsonResponse(
						"fail",
						"HSMART_PUBDLR_1001",
						AppConstants
								.getApplicationCodeMessage("HSMART_PUBDLR_1001"))
						.toString()).build();
	}

	/**
	 * This is main focal point for all DLR requests received over HTTP GET.It
	 * process the DLR messages,builds the payload, calculates the key and
	 * publishes message to RabbitMQ.
	 * 
	 * @param tempGatewayId : This 'gid' is populated with one which is passed as param to
	 *                  GET request, otherwise the default value "NAN" is
	 *                  injected.
	 * @param requestContext : It holds servlet request object for this GET request.
	 *            
	 */
	@GET
	@Path("get")
	public Response processDlrRequestGET(
			@DefaultValue(DEFAULT_GATEWAY_ID) @QueryParam("gid") String tempGatewayId,
			@Context HttpServletRequest requestContext) throws TimeoutException, IOException {
		final Logger logger = LoggerFactory.getLogger(PublishDlr.class);

		String gatewayId;
		String key;
		String value;
		// Every request parameter, including gid itself, becomes a payload field. Only the first
		// value of a repeated parameter is kept.
		Map<String, String[]> queryParams = requestContext.getParameterMap();
		logger.info("IP:" + requestContext.getRemoteAddr() + "|METHOD:"
				+ requestContext.getMethod() + "|QUERY_STRING:"
				+ requestContext.getQueryString());
		logger.info(AppConstants.getGatewayIdByCode(tempGatewayId));
		// Unlike POST, gid is taken only from the query string, with no form fallback. The same
		// hourly counter is incremented.
		if (queryParams.get("gid") != null
				&& Utilities.isValidGateway(gatewayId = AppConstants
						.getGatewayIdByCode(tempGatewayId))) {
			// Count received DLRs per gateway per hour
			AppConstants.getHazelcastClient()
					.getAtomicLong(("PUBDLR_GATEWAY_" + gatewayId + "_" + new SimpleDateFormat(
							"yyyy-MM-dd-HH").format(new Date())))
					.incrementAndGet();

			try {
				/*
				 * The JSON object 'payload' is mutated here for each type of
				 * incoming DLR.
				 */
				PAYLOAD = new JSONObject();
				Iterator i = queryParams.keySet().iterator();
				while (i.hasNext()) {
					key = (String) i.next();
					value = queryParams.get(key)[0];
					buildPayload(key, value);
				}
				// Set after the copy so they override request parameters of the same name.
				PAYLOAD.put("gateway_id", gatewayId);
				PAYLOAD.put("dlr_type", "DLR");// Still hard Coded
				logger.info("PAYLOAD_FOR_MQ:" + PAYLOAD);
				Channel channel = AppConstants.getRabbitMqConnection()
						.createChannel();
				channel.exchangeDeclare(
						AppConstants.getDlrReceiverExchangeName(), "direct");
				/* Declare Queue here */
				channel.queueDeclare(
						AppConstants.getDlrReceiverQueuePrefix() + gatewayId,
						true, false, false, null);
				/* Binding Queue To Exchange */
				channel.queueBind(
						AppConstants.getDlrReceiverQueuePrefix() + gatewayId,
						AppConstants.getDlrReceiverExchangeName(), gatewayId);
				channel.basicPublish(
						AppConstants.getDlrReceiverExchangeName(), gatewayId,
						null, Utilities.encrypt(PAYLOAD.toString()).getBytes());
				channel.close();
				logger.info("PUBLISH_STATUS:SUCCESS");
				return Response
						.status(Status.OK)
						.entity(buildJsonResponse("SUCCESS", "NULL", "NULL")
								.toString()).build();
			} catch (Exception e) {
				logger.error("ERROR:HSMART_PUBDLR_1600");
				logger.error("EXCEPTION:" + e.getMessage());
				logger.info("PUBLISH_STATUS:FAIL");
				return Response
						.status(AppConstants
								.getApplicationCodeHttpStatus("HSMART_PUBDLR_1600"))
						.entity(buildJsonResponse(
								"FAIL",
								"HSMART_PUBDLR_1600",
								AppConstants
										.getApplicationCodeMessage("HSMART_PUBDLR_1600"))
								.toString()).build();
			}
		}
		logger.error("ERROR:HSMART_PUBDLR_1001");
		logger.error("ERROR_MSG:"
				+ AppConstants
						.getApplicationCodeMessage("HSMART_PUBDLR_1001"));
		logger.info("PUBLISH_STATUS:FAIL");
		return Response
				.status(AppConstants
						.getApplicationCodeHttpStatus("HSMART_PUBDLR_1001"))
				.entity(buildJsonResponse(
						"fail",
						"HSMART_PUBDLR_1001",
						AppConstants
								.getApplicationCodeMessage("HSMART_PUBDLR_1001"))
						.toString()).build();
	}

	private void buildPayload(String key, String value) {
		PAYLOAD.put(key, value);
	}

	/**
	 * Both elements go under "response", which accumulate turns into an array, e.g.
	 * {"response":[{"status":"SUCCESS"},{"code":"NULL","desc":"NULL"}]}.
	 */
	static JSONObject buildJsonResponse(String status, String errorCode,
			String errorDesc) {
		JSONObject jsonResponseBody = new JSONObject(),
				statusElement = new JSONObject(),
				errorElement = new JSONObject();
		statusElement.accumulate("status", status);
		errorElement.accumulate("code", errorCode);
		errorElement.accumulate("desc", errorDesc);
		jsonResponseBody.accumulate("response", statusElement);
		jsonResponseBody.accumulate("response", errorElement);
		return jsonResponseBody;
	}
}
