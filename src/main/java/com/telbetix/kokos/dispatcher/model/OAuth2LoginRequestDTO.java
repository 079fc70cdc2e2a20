/*
 * Adds a user and password to the inherited client id and state, so a login body is read into one
 * object; Jackson ignores any unknown JSON fields.
 */
package com.telbetix.kokos.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2LoginRequestDTO extends OAuth2AuthorizeDirectRequestDTO {
	private String user;
	private String password;

	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
