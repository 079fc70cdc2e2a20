package it.zenviro.loocup.connector.reader;

import java.io.Serializable;

/**
 * An action a data structure asks its client to run: its type and the FUN it executes.
 */
public class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are null until set. Nothing checks that exec parses as a FUN.
	 */
	private String type;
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
