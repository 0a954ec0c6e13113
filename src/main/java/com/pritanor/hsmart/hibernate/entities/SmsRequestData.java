/*
 * Maps one row of sms_request_data. For a reference id and gateway id it stores a URI, HTTP
 * status, response text, latency, call status, message count, message id, price, balance, error
 * text and creation time. Every value except the id and the creation time is held as a String.
 * Callers therefore convert numbers before storing and parse them after loading, since the class
 * does no validation or conversion.
 */
package com.pritanor.hsmart.hibernate.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "sms_request_data")
public class SmsRequestData implements Serializable 
{
	/**
	 * Leave this null for new rows. The database's identity column assigns it on insert, and
	 * Hibernate writes it back to the entity after the save.
	 */
	@Column(name = "id")
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@Column(name = "ref_id", nullable = false)
	private String refId;

	/**
	 * refId, gatewayId and created_time are the only non-nullable columns; all others may be null.
	 */
	@Column(name = "gateway_id", nullable = false)
	private String gatewayId;
        
	@Column(name = "uri", nullable = true)
	private String uri;
        
	/**
	 * The status is stored as text, so a value such as 200 must be turned into "200" before it is
	 * set, and compared as a string when read back.
	 */
	@Column(name = "http_status", nullable = true)
	private String httpStatus;
        
        @Column(name = "response_text", nullable = true)
	private String responseText;

        /**
         * Kept as text with no unit attached. A value such as "250" is stored exactly as given,
         * and no arithmetic is done on it here.
         */
        @Column(name = "latency", nullable = true)
	private String latency;

        @Column(name = "api_call_status", nullable = true)
	private String apiCallStatus;
	
        @Column(name = "msg_count", nullable = true)
	private String msgCount;

        @Column(name = "msg_id", nullable = true)
	private String msgId;
        
        /**
         * Price and balance are strings too. Any sum or comparison must parse them first, and the
         * format (decimal separator, currency) is whatever the caller supplied.
         */
        @Column(name = "price", nullable = true)
	private String price;

        @Column(name = "balance", nullable = true)
	private String balance;

        @Column(name = "api_call_error_text", nullable = true)
	private String apiCallErrorText;
        
	/**
	 * Named in snake_case unlike its sibling fields, yet reached through getCreatedTime and
	 * setCreatedTime. Because mapping uses fields, JPQL or HQL queries must use the name
	 * created_time, not createdTime.
	 */
	@Column(name = "created_time", nullable = false, columnDefinition="DATETIME")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date created_time;

        
	public SmsRequestData() 
	{
	}

	/**
	 * Fourteen arguments, all assigned in declaration order with no checks. Pass null for id when
	 * building a new row so the identity column can fill it.
	 */
	public SmsRequestData(Integer id, String refId, String gatewayId, String uri, String httpStatus, String responseText, String latency, String apiCallStatus, String msgCount, String msgId, String price, String balance, String apiCallErrorText, Date created_time) 
	{
		super();
		
		this.id = id;
		this.refId = refId;
		this.gatewayId = gatewayId;
                this.uri = uri;
                this.httpStatus = httpStatus;
                this.responseText = responseText;
		this.latency = latency;
                this.apiCallStatus = apiCallStatus;
                this.msgCount = msgCount;
                this.msgId = msgId;
                this.price = price;
                this.balance = balance;                
                this.apiCallErrorText = apiCallErrorText;                
                this.created_time = created_time;
	}

	public Integer getId() 
	{
		return id;
	}

	public void setId(Integer id) 
	{
		this.id = id;
	}

	public String getRefId() 
	{
		return refId;
	}

	public void setRefId(String refId) 
	{
		this.refId = refId;
	}

	public String getGatewayId() 
	{
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) 
	{
		this.gatewayId = gatewayId;
	}

	public String getUri() 
	{
		return uri;
	}

	public void setUri(String uri) 
	{
		this.uri = uri;
	}
        
	public String getHttpStatus() 
	{
		return httpStatus;
	}

	public void setHttpStatus(String httpStatus) 
	{
		this.httpStatus = httpStatus;
	}
        
        public String getResponseText()
	{
		return responseText;
	}

	public void setResponseText(String responseText)
	{
		this.responseText = responseText;
	}

        public String getLatency()
	{
		return latency;
	}

	public void setLatency(String latency)
	{
		this.latency = latency;
	}

        public String getApiCallStatus()
	{
		return apiCallStatus;
	}

	public void setApiCallStatus(String apiCallStatus)
	{
		this.apiCallStatus = apiCallStatus;
	}

        public String getMsgCount()
	{
		return msgCount;
	}

	public void setMsgCount(String msgCount)
	{
		this.msgCount = msgCount;
	}

        public String getMsgId()
	{
		return msgId;
	}

	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}

        public String getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

        public String getBalance()
	{
		return balance;
	}

	public void setBalance(String balance)
	{
		this.balance = balance;
	}

        public String getApiCallErrorText() 
	{
		return apiCallErrorText;
	}

	public void setApiCallErrorText(String apiCallErrorText) 
	{
		this.apiCallErrorText = apiCallErrorText;
	}
       
        
	public Date getCreatedTime() 
	{
		return created_time;
	}

	public void setCreatedTime(Date created_time) 
	{
		this.created_time = created_time;
	}

   
}
