/*
 * Maps rows of dlr_status_map, each tying a gateway's vendor status and type to a DM status. Code
 * can read only the generated id and the mapped DM status.
 */
package com.pritanor.hsmart.hibernate.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "dlr_status_map")
public class DlrStatusMap implements Serializable 
{
	/**
	 * The database assigns the id on insert, so a new instance holds null here until Hibernate
	 * saves it.
	 */
	@Column(name = "id")
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@Column(name = "gateway_id", nullable = false)
	private String gateway_id;

	@Column(name = "status", nullable = false)
	private String status;

	@Column(name = "type", nullable = false)
	private String type;

	@Column(name = "dm_status_mapped", nullable = false)
	private String dmStatusMapped;

	/**
	 * Hibernate builds instances from rows through this no-argument constructor.
	 */
	public DlrStatusMap() 
	{
	}

	public Integer getId() 
	{
		return id;
	}

	public String getDmStatusMapped() 
	{
		return dmStatusMapped;
	}
}
