/*
 * Holds the refresh token sent in a JSON request body; Jackson ignores any other field instead of
 * failing the read.
 */
package com.telbetix.kokos.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshTokenDTO {
	private String refreshToken;

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
