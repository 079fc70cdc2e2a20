/*
 * Binds the MURUNT_01 JSON property to its configuration, defaulting to empty strings and a
 * line-diff limit of 100.
 */
package com.telbetix.kokos.me.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ServicesConfiguration {

	@JsonProperty("MURUNT_01")
	private MURUNT_01Configuration MURUNT_01 = new MURUNT_01Configuration();

	public MURUNT_01Configuration getMURUNT_01() {
		return MURUNT_01;
	}

	public void setMURUNT_01(MURUNT_01Configuration MURUNT_01) {
		this.MURUNT_01 = MURUNT_01;
	}

}
