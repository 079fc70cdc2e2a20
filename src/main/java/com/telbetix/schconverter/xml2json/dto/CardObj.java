/*
 * Builds the object of a card button from a TelbetixObject by copying its type, parameter and code
 * into t, p and k. Jackson serializes it through the getters and, by the NON_NULL rule, leaves out
 * any field still null.
 */
package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import it.zenviro.transformer.smeupobj.TelbetixObject;

/**
 * The object of a card button: type, parameter, code and the value shown.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardObj {

	private String t;
	private String p;
	private String k;
	private String value;

	/**
	 * value is not filled here and stays null, so it is absent from the JSON until setValue is
	 * called. A null argument throws NullPointerException.
	 */
	public CardObj(TelbetixObject object) {
		this.t = object.getTipo();
		this.p = object.getParametro();
		this.k = object.getCodice();
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getP() {
		return p;
	}

	public void setP(String p) {
		this.p = p;
	}

	public String getK() {
		return k;
	}

	public void setK(String k) {
		this.k = k;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
