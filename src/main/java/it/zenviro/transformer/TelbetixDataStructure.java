/*
 * Abstract serializable base extended by the legacy structures, RawData among them. It holds the
 * messages, actions, setup and variables they share, which Telbetix2DTOConverter and
 * Setup2DTOConverter translate for the client. The setters store the given reference as it is, so
 * a caller that later changes its own list also changes the structure.
 */
package it.zenviro.transformer;

import com.telbetix.kokos.utils.xml.setup.Setup;
import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;

import it.zenviro.loocup.connector.reader.Action;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;

import java.io.Serializable;
import java.util.List;

/**
 * Base of the legacy data structures: the messages, actions, setup and variables every structure
 * may carry; each stays null until set.
 */
public abstract class TelbetixDataStructure implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The converters pass a null list through as null, which keeps "unset" apart from "empty".
	 */
	private List<TelbeTixMessage> messages;
	private List<Action> actions;
	private Setup setup;
	private TelbetixVariables variables;

	public List<TelbeTixMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<TelbeTixMessage> messages) {
		this.messages = messages;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public Setup getSetup() {
		return setup;
	}

	public void setSetup(Setup setup) {
		this.setup = setup;
	}

	public TelbetixVariables getVariables() {
		return variables;
	}

	public void setVariables(TelbetixVariables variables) {
		this.variables = variables;
	}
}
