/*
 * Holds three lists of expression strings taken from a TelbetixVariables, either through the
 * constructor or through load. Each getter swaps a null list for a new empty LinkedList before
 * returning it, so callers never get null and isEmpty can test all three lists directly.
 */
package com.telbetix.service.dto;

import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class VariablesDTO implements Serializable {

	private static long serialVersionUID = 1L;
	private List<String> sscExpressions = null;
	private List<String> schExpressions = null;
	private List<String> comExpressions = null;

	public VariablesDTO() {

	}

	public VariablesDTO(TelbetixVariables var) {
		load(var);
	}

	/**
	 * A null argument leaves the current lists as they are; otherwise each field is replaced by
	 * whatever the source returns, even null, which the getters later turn into an empty list.
	 */
	public void load(TelbetixVariables var) {
		if (var != null) {
			setSchExpressions(var.getSchExpressions());
			setSscExpressions(var.getSscExpressions());
			setComExpressions(var.getComExpressions());
		}
	}

	
	public List<String> getSchExpressions() {
		if (null == schExpressions) {
			schExpressions = new LinkedList<String>();
		}
		return schExpressions;
	}

	public void setSchExpressions(List<String> schExpressions) {
		this.schExpressions = schExpressions;
	}

	public List<String> getSscExpressions() {
		if (null == sscExpressions) {
			sscExpressions = new LinkedList<String>();
		}
		return sscExpressions;
	}

	public void setSscExpressions(List<String> sscExpressions) {
		this.sscExpressions = sscExpressions;
	}

	/**
	 * True only when all three lists are empty; because it goes through the getters, calling it
	 * also sets any null field to an empty list.
	 */
	public boolean isEmpty() {
		return getSscExpressions().isEmpty() && getSchExpressions().isEmpty() && getComExpressions().isEmpty();
	}

	public List<String> getComExpressions() {
		if (comExpressions == null) {
			comExpressions = new LinkedList<String>();
		}
		return comExpressions;
	}

	public void setComExpressions(List<String> comExpressions) {
		this.comExpressions = comExpressions;
	}

}
