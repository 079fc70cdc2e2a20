/*
 * Carries the client id and state read from a JSON request body, ignoring unknown fields; the
 * login and token request bodies extend it, so they inherit both fields.
 */
package com.telbetix.kokos.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2AuthorizeDirectRequestDTO {
	private String clientId;
	private String state;

	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
}
