package com.telbetix.kokos.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON fields are skipped; only usr, pwd, envKey and device are bound, and any of them is
 * null when absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRequestDTO {
	
	public LoginRequestDTO() {
		super();
	}

	@JsonProperty("usr")
	private String usr;

	@JsonProperty("pwd")
	private String pwd;
	
	@JsonProperty("envKey")
	private String envKey;

	@JsonProperty("device")
	private String device;
	
	public String getUsr() {
		return usr;
	}

	public void setUsr(String usr) {
		this.usr = usr;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getEnvKey() {
		return envKey;
	}

	public void setEnvKey(String envKey) {
		this.envKey = envKey;
	}
}
