package com.telbetix.kokos.utils.xml.setup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SetupEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;
	private final Map<String, String> attributes;

	/**
	 * costruttore
	 */
	public SetupEntry(String name) {
		this.name = name;
		attributes = new HashMap<>();
	}

	/**
	 * NOTA: attributes è la mappa di default, definita come nuova istanza nel costruttore
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getName() {
		return name;
	}

	/**
	 * se tutti i valori della mappa sono vuoti/null considera vuoto anche il SetupEntry
	 */
	public boolean isEmpty() {
		// Example: {A=" ", B=null} is empty, while {A="1"} is not.
		if (!attributes.isEmpty())
			return !attributes.values().stream().anyMatch(value -> value != null && !value.trim().isEmpty());

		return true;
	}

	/**
	 * ritorna true se setupName indica un setup temporaneo
	 */
	public boolean isTempSetup() {
		return Setup.DEFAULT_TEMP_SETUP_NAME.equals(this.getName());
	}
	/**
	 * ritorna true se setupName indica un setup per l'utente
	 */
	public boolean isUserSetup() {
		return Setup.DEFAULT_USER_SETUP_NAME.equals(this.getName());
	}
	
	/**
	 * ritorna true se setupName indica un setup interno per il layout
	 */
	public boolean isLayoutSetup() {
		return Setup.LAYSETUP_SETUP_NAME.equals(this.getName());
	}

	@Override
	public String toString() {
		return "{\"name\":\"" + name + "\",\"attributes\":" + "\"" + attributes + "\"" + "}";
	}

	/**
	 * Attributes follow HashMap order, each followed by a space, then " _Type". For example,
	 * {A="1"} with "Grid" gives <Setup A="1"  _Type="Grid"/>. Values are written as they are.
	 */
	public String toXml(String compType) {
		String attr = "";
		for (Map.Entry<String, String> pair : attributes.entrySet()) {
			attr = attr + pair.getKey() + "=\"" + pair.getValue() + "\" ";
		}
		return "<Setup " + attr + " _Type=\"" + compType + "\"/>";
	}

	/**
	 * Creates a new map holding the same String values, so later puts on either entry do not
	 * affect the other.
	 */
	public SetupEntry cloneWithName(String name) {
		SetupEntry clone = new SetupEntry(name);
		getAttributes().forEach((k,v)-> clone.getAttributes().put(k, v));
		return clone;
	}
}
