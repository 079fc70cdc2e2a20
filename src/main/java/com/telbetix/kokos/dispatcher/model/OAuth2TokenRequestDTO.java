/*
 * Adds a client secret and a code to the inherited client id and state, so a token request body is
 * read into one object; unknown JSON fields are dropped rather than failing.
 */
package com.telbetix.kokos.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2TokenRequestDTO extends OAuth2AuthorizeDirectRequestDTO {
	private String clientSecret;
	private String code;

	public String getClientSecret() { return clientSecret; }
	public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
}
