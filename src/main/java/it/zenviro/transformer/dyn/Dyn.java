package it.zenviro.transformer.dyn;

import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dynamism of a component: on an event (e.g. click) it runs a FUN, refreshes the target
 * components and sets variables.
 */
public class Dyn implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The event and exec are plain text, null until set, and not checked.
	 */
	private String event;
	private String exec;
	/**
	 * Targets start empty, and are never null unless setTargets(null) is called.
	 */
	private List<String> targets = new ArrayList<>();
	private TelbetixVariables variables;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}

	public List<String> getTargets() {
		return targets;
	}

	public void setTargets(List<String> targets) {
		this.targets = targets;
	}

	public TelbetixVariables getVariables() {
		return variables;
	}

	public void setVariables(TelbetixVariables variables) {
		this.variables = variables;
	}
}
