/*
 * Maps one row of dm_sms_requests, tracking a request by reference id and gateway id together with
 * an optional vendor message id, delivery status and delivery time, plus creation and update
 * timestamps. The fields use snake_case while the accessors use camelCase. Since the @Id placement
 * selects field access, the @Column names decide the mapping and the accessor names serve callers
 * only.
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
@Table(name = "dm_sms_requests")
public class DmRequests implements Serializable 
{
	/**
	 * Null until the identity column assigns a value on insert.
	 */
	@Column(name = "id")
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	/**
	 * Only ref_id and gateway_id are declared non-nullable. Every other column, including
	 * created_time, may be left null.
	 */
	@Column(name = "ref_id", nullable = false)
	private String ref_id;

	@Column(name = "gateway_id", nullable = false)
	private String gateway_id;
        
	@Column(name = "vendor_msg_id", nullable = true)
	private String vendor_msg_id;
        
	@Column(name = "dlr_status", nullable = true)
	private String dlr_status;
        
        @Column(name = "dlr_time", nullable = true, columnDefinition="DATETIME")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date dlr_time;
        
	/**
	 * Unlike the other two entities, the creation time here is nullable. Nothing in the class sets
	 * it or updated_time automatically, so callers must stamp both themselves.
	 */
	@Column(name = "created_time", nullable = true, columnDefinition="DATETIME")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date created_time;

        @Column(name = "updated_time", nullable = true, columnDefinition="DATETIME")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date updated_time;
        
	public DmRequests() 
	{
	}

	/**
	 * Arguments are assigned in the same order as the fields, with no checks. Both timestamps are
	 * java.util.Date and keep date and time because of TemporalType.TIMESTAMP.
	 */
	public DmRequests(Integer id, String ref_id, String gateway_id, String vendor_msg_id, String dlr_status, Date dlr_time, Date created_time, Date updated_time) 
	{
		super();
		
		this.id = id;
		this.ref_id = ref_id;
		this.gateway_id = gateway_id;
                this.vendor_msg_id = vendor_msg_id;
                this.dlr_status = dlr_status;
                this.dlr_time = dlr_time;
		this.created_time = created_time;
                this.updated_time = updated_time;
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
		return ref_id;
	}

	public void setRefId(String ref_id) 
	{
		this.ref_id = ref_id;
	}

	public String getGatewayId() 
	{
		return gateway_id;
	}

	public void setGatewayId(String gateway_id) 
	{
		this.gateway_id = gateway_id;
	}

	public String getVendorMsgId() 
	{
		return vendor_msg_id;
	}

	public void setVendorMsgId(String vendor_msg_id) 
	{
		this.vendor_msg_id = vendor_msg_id;
	}
        
	public String getDlrStatus() 
	{
		return dlr_status;
	}

	public void setDlrStatus(String dlr_status) 
	{
		this.dlr_status = dlr_status;
	}
        
        public Date getDlrTime() 
	{
		return dlr_time;
	}

	public void setDlrTime(Date dlr_time) 
	{
		this.dlr_time = dlr_time;
	}
        
	public Date getCreatedTime() 
	{
		return created_time;
	}

	public void setCreatedTime(Date created_time) 
	{
		this.created_time = created_time;
	}

        public Date getUpdatedTime() 
	{
		return updated_time;
	}

	public void setUpdatedTime(Date updated_time) 
	{
		this.updated_time = updated_time;
	}
}
