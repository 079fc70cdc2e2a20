package com.telbetix.jardis.core.lsp.model;

/**
 * Follow parent links until null to reach the outermost range. setParent does not check that the
 * parent contains this range.
 */
public class SelectionRange {

	/**
	 * The {@link Range range} of this selection range.
	 */
	private Range range;

	/**
	 * The parent selection range containing this range. Therefore
	 * `parent.range` must contain `this.range`.
	 */
	private SelectionRange parent;

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public SelectionRange getParent() {
		return parent;
	}

	public void setParent(SelectionRange parent) {
		this.parent = parent;
	}

}
