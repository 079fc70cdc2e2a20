/*
 * Pairs a boolean range flag with full. full is typed Object, so it can hold any value, such as a
 * Boolean or a nested object, and stays null until set.
 */
package com.telbetix.jardis.core.lsp.model;

public class Requests {

	private boolean range;
	private Object full; 

	public boolean isRange() {
		return range;
	}

	public void setRange(boolean range) {
		this.range = range;
	}

	public Object isFull() {
		return full;
	}

	public void setFull(Object full) {
		this.full = full;
	}

}
