/*
 * Groups a client's document symbol settings: three boolean flags and two value sets, one holding
 * symbol kinds and one holding symbol tags. Each field starts at its default, false or null, and
 * is reached through a getter and a setter.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentSymbolClientCapabilities {
    private boolean dynamicRegistration;
    /**
     * Typed as ValueSet<SymbolKind>, so it can only hold symbol kinds, while tagSupport holds
     * SymbolTag values.
     */
    private ValueSet<SymbolKind> symbolKind;
    private boolean hierarchicalDocumentSymbolSupport;
    private ValueSet<SymbolTag> tagSupport;
    private boolean labelSupport;

    public DocumentSymbolClientCapabilities() {}

    public boolean isDynamicRegistration() {
        return dynamicRegistration;
    }

    public void setDynamicRegistration(boolean dynamicRegistration) {
        this.dynamicRegistration = dynamicRegistration;
    }

    public ValueSet<SymbolKind> getSymbolKind() {
        return symbolKind;
    }

    public void setValueSet(ValueSet<SymbolKind> symbolKind) {
        this.symbolKind = symbolKind;
    }

    public boolean isHierarchicalDocumentSymbolSupport() {
        return hierarchicalDocumentSymbolSupport;
    }

    public void setHierarchicalDocumentSymbolSupport(boolean hierarchicalDocumentSymbolSupport) {
        this.hierarchicalDocumentSymbolSupport = hierarchicalDocumentSymbolSupport;
    }

    public ValueSet<SymbolTag> getTagSupport() {
        return tagSupport;
    }

    public void setTagSupport(ValueSet<SymbolTag> tagSupport) {
        this.tagSupport = tagSupport;
    }

    public boolean isLabelSupport() {
        return labelSupport;
    }

    public void setLabelSupport(boolean labelSupport) {
        this.labelSupport = labelSupport;
    }
}
