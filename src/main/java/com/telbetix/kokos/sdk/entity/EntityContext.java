/*
 * Holds an entity's type, parameter, key, OAV codes and service parameters as plain mutable
 * fields; KokosEntityDAOService passes a newly constructed EntityContext to every DAO call, so all
 * fields stay null unless an implementation sets them.
 */
package com.telbetix.kokos.sdk.entity;

import java.util.List;
import java.util.Map;

/**
 * Context passed to entity DAO operations.
 */
public class EntityContext {

	private String type;

	private String parameter;

	private String key;

	private List<String> oavCodes;

	/**
	 * The setter keeps the caller's map itself and the getter returns that same map, so later
	 * changes by either side are shared.
	 */
	private Map<String, String> serviceParameters;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<String> getOavCodes() {
		return oavCodes;
	}

	public void setOavCodes(List<String> oavCodes) {
		this.oavCodes = oavCodes;
	}

	public Map<String, String> getServiceParameters() {
		return serviceParameters;
	}

	public void setServiceParameters(Map<String, String> serviceParameters) {
		this.serviceParameters = serviceParameters;
	}
}
