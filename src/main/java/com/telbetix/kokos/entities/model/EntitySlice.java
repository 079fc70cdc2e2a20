package com.telbetix.kokos.entities.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The part of an entity that one data source holds: its code and the OAVs of that source.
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

	/**
	 * The codes of the OAVs that the source holds no value for.
	 */
	@JsonIgnore
	public Set<String> getNullOavs() {
		// An entry counts when the map holds null for it or its value is null, e.g. {A: value 1,
		// B: value null, C: null} gives {B, C}. The set keeps no order.
		return oavs.entrySet().stream()
				.filter(e -> e.getValue() == null || e.getValue().getValue() == null)
				.map(java.util.Map.Entry::getKey)
				.collect(Collectors.toSet());
	}
}
