package com.telbetix.kokos.entities.model;

/**
 * An action of one entity: its description, icon (i) and the FUN it runs (exec).
 */
public class EntityAction {

	/**
	 * All three fields start null and change only through the setters; nothing here checks their
	 * content.
	 */
	private String description;

	private String i;

	private String exec;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getI() {
		return i;
	}

	public void setI(String i) {
		this.i = i;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}
}
