package com.pritanor.hsmart.dlrreceiverserver;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.Utilities;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("DlrPingback")
@Produces(MediaType.APPLICATION_JSON)
public class PublishDlr
{
    private static final String DEFAULT_GATEWAY_ID = "NAN";
    JSONObject PAYLOAD = new JSONObject();
    
    @POST
    @Path("post")
    @Consumes("application/x-www-form-urlencoded")
    public Response processDlrRequestPOST(@DefaultValue(DEFAULT_GATEWAY_ID) @QueryParam("gid") String tempGatewayId,
                                          @Context HttpServletRequest requestContext,
                                          MultivaluedMap<String, String> queryParams) throws TimeoutException, IOException
    {
        Logger logger = LoggerFactory.getLogger(PublishDlr.class);
        
        // Adding Gateway Id in queryParams as it will be required to publish in Rabbitmq
        queryParams.add("gid", tempGatewayId);
        
        /* Initial logging */
        logger.info("IP:" + requestContext.getRemoteAddr() + "|METHOD:" + requestContext.getMethod() + "|GATEWAY_ID:" + AppConstants.getGatewayIdByCode(tempGatewayId) + "|QUERY_STRING:" + queryParams.toString());
        
        /* Checking 1 - GatewayID parameter is missing or invalid */
        if (queryParams.get("gid") == null || Utilities.isValidGateway(AppConstants.getGatewayIdByCode(tempGatewayId)) == false) // If "gid" parameter is not provided in request or is not a valid gateway
        {
            logger.error("ERROR:HSMART_PUBDLR_1001");
            logger.error("ERROR_MSG:" + AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1001"));
            logger.info("PUBLISH_STATUS:FAIL");
            
            return Response.status(AppConstants.getApplicationCodeHttpStatus("HSMART_PUBDLR_1001")).entity(this.buildJsonResponse("fail", "HSMART_PUBDLR_1001", AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1001")).toString()).build();
        }

        /* Validation OK */
        String gatewayId = AppConstants.getGatewayIdByCode(tempGatewayId);
        AppConstants.getHazelcastClient().getAtomicLong("PUBDLR_GATEWAY_" + gatewayId + "_" + new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date())).incrementAndGet();
        
        /* Publish data to Rabbitmq */
        try
        {
            this.PAYLOAD.put("gateway_id", gatewayId);
            this.PAYLOAD.put("dlr_type", "DLR");
            queryParams.forEach((k,v) -> this.buildPayload(k,v.get(0))); // Looping over all the parameters coming in queryParams and building json object (PAYLOAD) accordingly
            logger.info("PAYLOAD_FOR_MQ:" + this.PAYLOAD);

            Channel channel = AppConstants.getRabbitMqConnection().createChannel(); // Create a channel
            channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct"); // Declare an exchange
            channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + gatewayId, true, false, false, null); // Declare a queue
            channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + gatewayId, AppConstants.getDlrReceiverExchangeName(), gatewayId); // Bind a queue to an exchange
            channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), gatewayId, null, Utilities.encrypt(this.PAYLOAD.toString()).getBytes()); // Publish the encrypted message to the exchange
            channel.close(); // Close the channel
            logger.info("PUBLISH_STATUS:SUCCESS");
        }
        catch (Exception e)
        {
            logger.error("ERROR:HSMART_PUBDLR_1600");
            logger.error("EXCEPTION:" + e.getMessage());
            logger.info("PUBLISH_STATUS:FAIL");
            return Response.status(AppConstants.getApplicationCodeHttpStatus("HSMART_PUBDLR_1600")).entity(this.buildJsonResponse("FAIL", "HSMART_PUBDLR_1600", AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1600")).toString()).build();
        }
        
        return Response.status(200).entity(this.buildJsonResponse("SUCCESS", "NULL", "NULL").toString()).build();
    }

    @GET
    @Path("get")
    public Response processDlrRequestGET(@DefaultValue(DEFAULT_GATEWAY_ID) @QueryParam("gid") String tempGatewayId,
                                         @Context HttpServletRequest requestContext,
                                         MultivaluedMap<String, String> queryParams) throws TimeoutException, IOException
    {
        Logger logger = LoggerFactory.getLogger(PublishDlr.class);
                
        /* Initial logging */
        logger.info("IP:" + requestContext.getRemoteAddr() + "|METHOD:" + requestContext.getMethod() + "|QUERY_STRING:" + requestContext.getQueryString());
        logger.info(AppConstants.getGatewayIdByCode(tempGatewayId));
        
        /* Checking 1 - GatewayID parameter is missing or invalid */
        if (queryParams.get("gid") == null || Utilities.isValidGateway(AppConstants.getGatewayIdByCode(tempGatewayId)) == false) // If "gid" parameter is not provided in request or is not a valid gateway
        {
            logger.error("ERROR:HSMART_PUBDLR_1001");
            logger.error("ERROR_MSG:" + AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1001"));
            logger.info("PUBLISH_STATUS:FAIL");
            
            return Response.status(AppConstants.getApplicationCodeHttpStatus("HSMART_PUBDLR_1001")).entity(this.buildJsonResponse("fail", "HSMART_PUBDLR_1001", AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1001")).toString()).build();
        }
        
        /* Validation OK */
        String gatewayId = AppConstants.getGatewayIdByCode(tempGatewayId);
        AppConstants.getHazelcastClient().getAtomicLong("PUBDLR_GATEWAY_" + gatewayId + "_" + new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date())).incrementAndGet();
        
        /* Publish data to Rabbitmq */
        try
        {
            this.PAYLOAD.put("gateway_id", gatewayId);
            this.PAYLOAD.put("dlr_type", "DLR");
            queryParams.forEach((k,v) -> this.buildPayload(k,v.get(0))); // Looping over all the parameters coming in queryParams and building json object (PAYLOAD) accordingly
            logger.info("PAYLOAD_FOR_MQ:" + this.PAYLOAD);

            Channel channel = AppConstants.getRabbitMqConnection().createChannel(); // Create a channel
            channel.exchangeDeclare(AppConstants.getDlrReceiverExchangeName(), "direct"); // Declare an exchange
            channel.queueDeclare(AppConstants.getDlrReceiverQueuePrefix() + gatewayId, true, false, false, null); // Declare a queue
            channel.queueBind(AppConstants.getDlrReceiverQueuePrefix() + gatewayId, AppConstants.getDlrReceiverExchangeName(), gatewayId); // Bind a queue to an exchange
            channel.basicPublish(AppConstants.getDlrReceiverExchangeName(), gatewayId, null, Utilities.encrypt(this.PAYLOAD.toString()).getBytes()); // Publish the encrypted message to the exchange
            channel.close(); // Close the channel
            logger.info("PUBLISH_STATUS:SUCCESS");
        }
        catch (Exception e)
        {
            logger.error("ERROR:HSMART_PUBDLR_1600");
            logger.error("EXCEPTION:" + e.getMessage());
            logger.info("PUBLISH_STATUS:FAIL");
            return Response.status(AppConstants.getApplicationCodeHttpStatus("HSMART_PUBDLR_1600")).entity(this.buildJsonResponse("FAIL", "HSMART_PUBDLR_1600", AppConstants.getApplicationCodeMessage("HSMART_PUBDLR_1600")).toString()).build();
        }
        
        return Response.status(200).entity(this.buildJsonResponse("SUCCESS", "NULL", "NULL").toString()).build();
    }   
    
    private void buildPayload(String key, String value)
    {
        this.PAYLOAD.put(key, value);
    }

    private JSONObject buildJsonResponse(String status, String errorCode, String errorDesc) 
    {
        JSONObject jsonResponseBody = new JSONObject();

        JSONObject statusElement = new JSONObject();
        statusElement.accumulate("status", status);
        
        JSONObject errorElement = new JSONObject();
        errorElement.accumulate("code", errorCode);
        errorElement.accumulate("desc", errorDesc);
        
        jsonResponseBody.accumulate("response", statusElement);
        jsonResponseBody.accumulate("response", errorElement);
        
        return jsonResponseBody;
    }

}
