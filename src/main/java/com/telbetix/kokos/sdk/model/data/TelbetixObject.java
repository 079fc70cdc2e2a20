/*
 * Object reference mapped to the JSON keys tipo, parametro, codice, testo, exec, i and leaf. Null
 * fields are left out of the output. Type, parameter and code start empty, so they are written
 * even when unset, while the other four are omitted until set.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
public class TelbetixObject {
	
	@JsonProperty("tipo")
	private String type = "";
	
	@JsonProperty("parametro")
	private String parameter = "";
	
	@JsonProperty("codice")
	private String code = "";
	
	@JsonProperty("testo")
	private String text;
	
	@JsonProperty("exec")
	private String exec;

	@JsonProperty("i")
	private String i;

	@JsonProperty("leaf")
	private String leaf;
	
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}

	public String getI() {
		return i;
	}

	public void setI(String i) {
		this.i = i;
	}

	public String getLeaf() {
		return leaf;
	}

	public void setLeaf(String leaf) {
		this.leaf = leaf;
	}

	/**
	 * Only type, parameter and code are carried into the TelbetixDataObj; text, exec, i and leaf
	 * are dropped.
	 */
	public TelbetixDataObj toTelbetixDataObj() {
		return new TelbetixDataObj(this.type, this.parameter, this.code);
	}

	public TelbetixObject() {
	}

	/**
	 * Unlike the empty constructor, this one can set the three keys to null, and those keys are
	 * then left out of the written JSON.
	 */
	public TelbetixObject(String type, String parameter, String code) {
		this.type = type;
		this.parameter = parameter;
		this.code = code;
	}
}
