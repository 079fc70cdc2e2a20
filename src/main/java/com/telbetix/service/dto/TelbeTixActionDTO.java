package com.telbetix.service.dto;

import java.io.Serializable;

/**
 * An action of a data structure, as sent to the client: its type and the FUN it runs.
 */
public class TelbeTixActionDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private String type;
	/**
	 * Holds the Action's exec; the converter copies it both ways unchanged.
	 */
	private String exec;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}
}
