package com.telbetix.kokos.entities.model;

import java.util.LinkedHashMap;

/**
 * An entity built from its slices: type, parameter and code identify it, oavs holds its
 * attribute values by OAV code, actions what can be done on it.
 */
public class Entity {

	private String type;

	private String parameter;

	private String code;

	private String description;

	/**
	 * Insertion order is kept, so OAVs come back in the order they were put; the map starts empty,
	 * not null.
	 */
	private LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

	private LinkedHashMap<String, EntityAction> actions = new LinkedHashMap<>();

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The live map is returned, so a caller's changes alter this entity; setOavs can leave it
	 * null.
	 */
	public LinkedHashMap<String, EntityOav> getOavs() {
		return oavs;
	}

	public void setOavs(LinkedHashMap<String, EntityOav> oavs) {
		this.oavs = oavs;
	}

	public LinkedHashMap<String, EntityAction> getActions() {
		return actions;
	}

	public void setActions(LinkedHashMap<String, EntityAction> actions) {
		this.actions = actions;
	}
}
