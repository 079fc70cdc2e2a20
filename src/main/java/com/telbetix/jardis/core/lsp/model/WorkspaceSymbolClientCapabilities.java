/*
 * Mutable model of client capabilities for workspace symbol queries: a dynamic-registration flag
 * and two optional lists of symbol kinds, each wrapped in a ValueSet holder.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class WorkspaceSymbolClientCapabilities {
	
	/**
	 * Wraps one list of SymbolKind values; the same holder type serves both the symbolKind and the
	 * tagSupport fields.
	 */
	public static final class ValueSet {
		private List<SymbolKind> valueSet;

		public List<SymbolKind> getValueSet() {
			return valueSet;
		}

		public void setValueSet(List<SymbolKind> valueSet) {
			this.valueSet = valueSet;
		}
	}
	
	private boolean dynamicRegistration;
	private ValueSet symbolKind;
	private ValueSet tagSupport;
	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}
	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}
	public ValueSet getSymbolKind() {
		return symbolKind;
	}
	public void setSymbolKind(ValueSet symbolKind) {
		this.symbolKind = symbolKind;
	}
	public ValueSet getTagSupport() {
		return tagSupport;
	}
	public void setTagSupport(ValueSet tagSupport) {
		this.tagSupport = tagSupport;
	}

}
