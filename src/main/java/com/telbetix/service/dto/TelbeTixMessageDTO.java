/*
 * Carries a message to the client as six string properties with no logic. Telbetix2DTOConverter
 * fills it from a TelbeTixMessage and reads it back field by field, so a property added here must
 * also be added to both conversion methods there to survive the round trip.
 */
package com.telbetix.service.dto;

import java.io.Serializable;

/**
 * A message of a data structure, as sent to the client.
 */
public class TelbeTixMessageDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private String message;
	private String fullMessage;
	/**
	 * tipo and livello keep the names of the source message's getters, which the converter maps
	 * one to one.
	 */
	private String tipo;
	private String livello;
	private String gravity;
	private String mode;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFullMessage() {
		return fullMessage;
	}

	public void setFullMessage(String fullMessage) {
		this.fullMessage = fullMessage;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getLivello() {
		return livello;
	}

	public void setLivello(String livello) {
		this.livello = livello;
	}

	public String getGravity() {
		return gravity;
	}

	public void setGravity(String gravity) {
		this.gravity = gravity;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
