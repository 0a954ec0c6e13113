/*
 * Maps one row of the dlr_response_data table to a JPA entity holding a reference id, an optional
 * status map id, two optional timestamps, optional response text and a required creation time. No
 * logic runs here: Hibernate fills and reads the fields directly, and callers use the getters and
 * setters.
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
@Table(name = "dlr_response_data")
public class DlrResponseData implements Serializable 
{
	@Column(name = "id")
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	/**
	 * The same ref_id column name appears in the other two entities, but no relation is mapped, so
	 * any link between the tables is by matching value only.
	 */
	@Column(name = "ref_id", nullable = false)
	private String refId;

	@Column(name = "status_map_id", nullable = true)
	private String statusMapId;

	@Column(name = "dlr_time", nullable = true, columnDefinition="DATETIME")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date dlrTime;

	@Column(name = "vendor_dlr_time", nullable = true, columnDefinition="DATETIME")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date vendorDlrTime;

	@Column(name = "response_text", nullable = true)
	private String responseText;

	@Column(name = "created_time", nullable = false, columnDefinition="DATETIME")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createdTime;
	
	public DlrResponseData() 
	{
	}

	/**
	 * For a new row pass null as id and let the identity column fill it. refId and createdTime
	 * must be non-null to meet their column constraints.
	 */
	public DlrResponseData(Integer id, String refId, String statusMapId, Date dlrTime, Date vendorDlrTime, String responseText, Date createdTime) 
	{
		super();
		
		this.id = id;
		this.refId = refId;
		this.statusMapId = statusMapId;
		this.dlrTime = dlrTime;
		this.vendorDlrTime = vendorDlrTime;
		this.responseText = responseText;
		this.createdTime = createdTime;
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

	public String getStatusMapId() 
	{
		return statusMapId;
	}

	public void setStatusMapId(String statusMapId) 
	{
		this.statusMapId = statusMapId;
	}

	public Date getDlrTime() 
	{
		return dlrTime;
	}

	public void setDlrTime(Date dlrTime) 
	{
		this.dlrTime = dlrTime;
	}

	public Date getVendorDlrTime() 
	{
		return vendorDlrTime;
	}

	public void setVendorDlrTime(Date vendorDlrTime) 
	{
		this.vendorDlrTime = vendorDlrTime;
	}

	public String getResponseText()
	{
		return responseText;
	}

	public void setResponseText(String responseText)
	{
		this.responseText = responseText;
	}

	public Date getCreatedTime() 
	{
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) 
	{
		this.createdTime = createdTime;
	}
	
}
