package com.telbetix.kokos.entities.model.definition;

/**
 * An action of an entity: exec is the FUN it runs, with [T1], [P1] and [K1] standing for the
 * entity's type, parameter and code.
 */
public class ActionDefinition {

	private String description;

	/**
	 * Kept with the placeholders as written; this class substitutes nothing, so [T1], [P1] and
	 * [K1] stay literal here.
	 */
	private String exec;

	private String icon;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
