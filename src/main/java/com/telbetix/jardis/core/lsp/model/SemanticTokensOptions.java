/*
 * Pairs a SemanticTokensLegend with a range flag. The legend stays null until it is set, and range
 * reads false by default.
 */
package com.telbetix.jardis.core.lsp.model;

public class SemanticTokensOptions {

	private SemanticTokensLegend legend;
	private boolean range;

	public SemanticTokensLegend getLegend() {
		return legend;
	}

	public void setLegend(SemanticTokensLegend legend) {
		this.legend = legend;
	}

	public boolean isRange() {
		return range;
	}

	public void setRange(boolean range) {
		this.range = range;
	}


}
