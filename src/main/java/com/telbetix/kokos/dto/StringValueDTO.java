/*
 * Serializable holder pairing a string value with a varying flag, read and written through plain
 * accessors and printed by toString.
 */
package com.telbetix.kokos.dto;

import java.io.Serializable;

public class StringValueDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	/**
	 * Starts as false until setVarying is called.
	 */
	private boolean varying;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isVarying() {
		return varying;
	}

	public void setVarying(boolean varying) {
		this.varying = varying;
	}

	@Override
	public String toString() {
		return "StringValueDTO [value=" + value + ", varying=" + varying + "]";
	}

}
