/*
 * Describes one node of the page tree sent to the client as JSON. Fields are set one by one, and
 * the class-level NON_NULL rule leaves out every null field, so a card carries only what was
 * filled in. Sections and components are the recursive part, each a list of further cards, created
 * lazily by the add methods or replaced by setters; the other lists and maps are only ever set
 * whole.
 */
package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page (scheda) as the client draws it, and each of its sections and components: all are cards, a page holding sections, a leaf section holding components.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Card {

	private String id;
	private String type;
	private String title;
	private String info;
	/**
	 * A primitive, so NON_NULL never drops it: it is written out even when false.
	 */
	private boolean loaded;
	private String layout;
	private String dim;
	private String fun;
	/**
	 * Values are typed Object, so Jackson writes each one by its runtime type, nested maps and
	 * lists included.
	 */
	private Map<String, Object> data;
	private Map<String, Map<String, Map<String, String>>> options;
	private List<Card> sections;
	private List<Card> components;
	private List<CardDynamism> dynamisms;
	private List<CardMessage> messages;
	private List<CardAction> actions;
	private List<CardStyle> styles;
	private List<CardVariable> variables;
	private List<CardButton> buttons;

	/**
	 * Appends a section, creating the list on first use.
	 */
	public void addSection(Card section) {
		// Creating the list only on first add keeps the field null while it is unused, so the JSON
		// gets no empty sections array.
		if (sections == null) {
			sections = new ArrayList<>();
		}
		sections.add(section);
	}

	/**
	 * Appends a component, creating the list on first use.
	 */
	public void addComponent(Card component) {
		// Same lazy creation as addSection, so a card given components but no sections serialises
		// only the components key.
		if (components == null) {
			components = new ArrayList<>();
		}
		components.add(component);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getDim() {
		return dim;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Map<String, Map<String, String>>> getOptions() {
		return options;
	}

	public void setOptions(Map<String, Map<String, Map<String, String>>> options) {
		this.options = options;
	}

	/**
	 * Returns the live list, or null when nothing was added or set, so callers must check for null
	 * before iterating.
	 */
	public List<Card> getSections() {
		return sections;
	}

	/**
	 * Replaces any list built by addSection; passing null removes sections from the output, and a
	 * later addSection starts a new list.
	 */
	public void setSections(List<Card> sections) {
		this.sections = sections;
	}

	public List<Card> getComponents() {
		return components;
	}

	public void setComponents(List<Card> components) {
		this.components = components;
	}

	public List<CardDynamism> getDynamisms() {
		return dynamisms;
	}

	public void setDynamisms(List<CardDynamism> dynamisms) {
		this.dynamisms = dynamisms;
	}

	public List<CardMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<CardMessage> messages) {
		this.messages = messages;
	}

	public List<CardAction> getActions() {
		return actions;
	}

	public void setActions(List<CardAction> actions) {
		this.actions = actions;
	}

	public List<CardStyle> getStyles() {
		return styles;
	}

	public void setStyles(List<CardStyle> styles) {
		this.styles = styles;
	}

	public List<CardVariable> getVariables() {
		return variables;
	}

	public void setVariables(List<CardVariable> variables) {
		this.variables = variables;
	}

	public List<CardButton> getButtons() {
		return buttons;
	}

	public void setButtons(List<CardButton> buttons) {
		this.buttons = buttons;
	}
}
