package com.telbetix.kokos.sdk.entity;

import java.util.LinkedHashMap;

/**
 * The slice of an entity that a KokosEntityDAOService holds: its code and its OAVs by code.
 */
public class EntitySlice {

	private String code;

	private LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

	public EntitySlice() {
	}

	public EntitySlice(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LinkedHashMap<String, EntityOav> getOavs() {
		return oavs;
	}

	public void setOavs(LinkedHashMap<String, EntityOav> oavs) {
		this.oavs = oavs;
	}
}
