/*
 * Holds everything read from one page XML: two title lines, a tree of layout nodes whose inner
 * nodes carry sections, and the page-wide messages, actions, styles, variables and popup. XMLToSch
 * fills it in a single pass, appending to the message and action lists through their getters and
 * setting each of the other parts with its setter.
 */
package it.zenviro.transformer.sch;

import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;

import it.zenviro.loocup.connector.reader.Action;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.loocup.connector.reader.UIPopup;
import it.zenviro.transformer.layout.NodeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page ("scheda") read from its XML: two title lines, the layout of its sections, its messages,
 * actions, styles, variables and popup.
 */
public class Sch implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Titles start empty, so a page whose root lacks Tit1 or Tit2 still yields a non-null string;
	 * XMLToSch passes "" as the default too.
	 */
	private String title1 = "";
	private String title2 = "";
	/**
	 * Root of the layout tree, null until a Sch element is read; only nodes made for Sez elements
	 * get a Sez as content, so the root's content stays null.
	 */
	private NodeLayout<Sez> layout;
	private final List<TelbeTixMessage> messages = new ArrayList<>();
	private final List<Action> actions = new ArrayList<>();
	/**
	 * Stays null unless a Styles element was read, so callers get null here rather than an empty
	 * map.
	 */
	private Map<String, Map<String, String>> styles;
	private TelbetixVariables variables;
	private UIPopup uiPopup;

	public String getTitle1() {
		return title1;
	}

	public void setTitle1(String title1) {
		this.title1 = title1;
	}

	public String getTitle2() {
		return title2;
	}

	public void setTitle2(String title2) {
		this.title2 = title2;
	}

	public NodeLayout<Sez> getLayout() {
		return layout;
	}

	public void setLayout(NodeLayout<Sez> layout) {
		this.layout = layout;
	}

	/**
	 * The list is live and has no setter: callers add to it directly, as XMLToSch does for each
	 * Messaggio in document order.
	 */
	public List<TelbeTixMessage> getMessages() {
		return messages;
	}

	public List<Action> getActions() {
		return actions;
	}

	public Map<String, Map<String, String>> getStyles() {
		return styles;
	}

	public void setStyles(Map<String, Map<String, String>> styles) {
		this.styles = styles;
	}

	public TelbetixVariables getVariables() {
		return variables;
	}

	public void setVariables(TelbetixVariables variables) {
		this.variables = variables;
	}

	public UIPopup getUiPopup() {
		return uiPopup;
	}

	public void setUiPopup(UIPopup uiPopup) {
		this.uiPopup = uiPopup;
	}
}
