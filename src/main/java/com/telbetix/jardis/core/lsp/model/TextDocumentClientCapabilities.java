/*
 * Groups the client's per-feature capability objects for text document requests as a plain bean,
 * one field per feature, which Gson fills and writes by reflection. Every field is an object
 * reference that starts null, so null means the feature was not reported. That differs from a
 * present object whose own flags are all false. Each getter and setter touches only its own field,
 * so they can be called in any order, and no field depends on another.
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.SerializedName;

public class TextDocumentClientCapabilities {

    /**
     * Typed as TextDocumentSyncClientCapabilities, whose four primitive flags default to false. An
     * empty JSON object here therefore yields a non-null holder with every flag off, while a
     * missing key leaves this field null.
     */
    private TextDocumentSyncClientCapabilities synchronization;
    private CompletionClientCapabilities completion;
    private HoverClientCapabilities hover;
    private SignatureHelpClientCapabilities signatureHelp;
    /**
     * The JSON key is set by the annotation rather than by this field name, so renaming the field
     * does not change the key that is read and written.
     */
    @SerializedName(value = "declaration", alternate = {"declaretion"})
    private DeclarationClientCapabilities declaration;
    private DefinitionClientCapabilities definition;
    private TypeDefinitionClientCapabilities typeDefinition;
    private ImplementationClientCapabilities implementation;
    /**
     * The type name is singular while the field is plural. Without a SerializedName annotation,
     * Gson's default naming takes the JSON key from the field name, so renaming this field changes
     * the key.
     */
    private ReferenceClientCapabilities references;
    private DocumentHighlightClientCapabilities documentHighlight;
    private DocumentSymbolClientCapabilities documentSymbol;
    private CodeActionClientCapabilities codeAction;
    private CodeLensClientCapabilities codeLens;
    private DocumentLinkClientCapabilities documentLink;
    /**
     * The field name differs from its type's name, and the key is taken from the field name, not
     * from the DocumentColorClientCapabilities type.
     */
    private DocumentColorClientCapabilities colorProvider;
    private DocumentFormattingClientCapabilities formatting;
    private DocumentRangeFormattingClientCapabilities rangeFormatting;
    private DocumentOnTypeFormattingClientCapabilities onTypeFormatting;
    private RenameClientCapabilities rename;
    private PublishDiagnosticsClientCapabilities publishDiagnostics;
    /**
     * Feature objects are independent: setting foldingRange does not create or change
     * selectionRange or any other field, so a holder can mix present and null capabilities freely.
     */
    private FoldingRangeClientCapabilities foldingRange;
    private SelectionRangeClientCapabilities selectionRange;
    private LinkedEditingRangeClientCapabilities linkedEditingRange;
    private CallHierarchyClientCapabilities callHierarchy;
    private SemanticTokensClientCapabilities semanticTokens;
    private MonikerClientCapabilities moniker;

    public TextDocumentSyncClientCapabilities getSynchronization() {
        // Returns the stored reference rather than a copy, so setting a flag on the returned
        // object changes what this holder later reports and serializes.
        return synchronization;
    }

    public void setSynchronization(final TextDocumentSyncClientCapabilities synchronization) {
        // Stores the given reference as is; null is accepted and makes the capability read as
        // unreported again.
        this.synchronization = synchronization;
    }

    public CompletionClientCapabilities getCompletion() {
        return completion;
    }

    public void setCompletion(final CompletionClientCapabilities completion) {
        this.completion = completion;
    }

    public HoverClientCapabilities getHover() {
        return hover;
    }

    public void setHover(final HoverClientCapabilities hover) {
        this.hover = hover;
    }

    public SignatureHelpClientCapabilities getSignatureHelp() {
        return signatureHelp;
    }

    public void setSignatureHelp(final SignatureHelpClientCapabilities signatureHelp) {
        this.signatureHelp = signatureHelp;
    }

    public DeclarationClientCapabilities getDeclaration() {
        // Returns what was read under either the primary key or the alternate key named in the
        // annotation; when this object is written, Gson emits only the primary key.
        return declaration;
    }

    public void setDeclaration(final DeclarationClientCapabilities declaration) {
        // No check is made here, so a value set in code is serialized exactly like one read from
        // JSON.
        this.declaration = declaration;
    }

    public DefinitionClientCapabilities getDefinition() {
        return definition;
    }

    public void setDefinition(final DefinitionClientCapabilities definition) {
        this.definition = definition;
    }

    public TypeDefinitionClientCapabilities getTypeDefinition() {
        return typeDefinition;
    }

    public void setTypeDefinition(final TypeDefinitionClientCapabilities typeDefinition) {
        this.typeDefinition = typeDefinition;
    }

    public ImplementationClientCapabilities getImplementation() {
        return implementation;
    }

    public void setImplementation(final ImplementationClientCapabilities implementation) {
        this.implementation = implementation;
    }

    public ReferenceClientCapabilities getReferences() {
        return references;
    }

    public void setReferences(final ReferenceClientCapabilities references) {
        this.references = references;
    }

    public DocumentHighlightClientCapabilities getDocumentHighlight() {
        return documentHighlight;
    }

    public void setDocumentHighlight(final DocumentHighlightClientCapabilities documentHighlight) {
        this.documentHighlight = documentHighlight;
    }

    public DocumentSymbolClientCapabilities getDocumentSymbol() {
        return documentSymbol;
    }

    public void setDocumentSymbol(final DocumentSymbolClientCapabilities documentSymbol) {
        this.documentSymbol = documentSymbol;
    }

    public CodeActionClientCapabilities getCodeAction() {
        return codeAction;
    }

    public void setCodeAction(final CodeActionClientCapabilities codeAction) {
        this.codeAction = codeAction;
    }

    public CodeLensClientCapabilities getCodeLens() {
        return codeLens;
    }

    public void setCodeLens(final CodeLensClientCapabilities codeLens) {
        this.codeLens = codeLens;
    }

    public DocumentLinkClientCapabilities getDocumentLink() {
        return documentLink;
    }

    public void setDocumentLink(final DocumentLinkClientCapabilities documentLink) {
        this.documentLink = documentLink;
    }

    public DocumentColorClientCapabilities getColorProvider() {
        // The accessor names follow the field name colorProvider, so callers looking for a
        // document color getter find it here.
        return colorProvider;
    }

    public void setColorProvider(final DocumentColorClientCapabilities colorProvider) {
        this.colorProvider = colorProvider;
    }

    public DocumentFormattingClientCapabilities getFormatting() {
        return formatting;
    }

    public void setFormatting(final DocumentFormattingClientCapabilities formatting) {
        this.formatting = formatting;
    }

    public DocumentRangeFormattingClientCapabilities getRangeFormatting() {
        return rangeFormatting;
    }

    public void setRangeFormatting(final DocumentRangeFormattingClientCapabilities rangeFormatting) {
        this.rangeFormatting = rangeFormatting;
    }

    public DocumentOnTypeFormattingClientCapabilities getOnTypeFormatting() {
        return onTypeFormatting;
    }

    public void setOnTypeFormatting(final DocumentOnTypeFormattingClientCapabilities onTypeFormatting) {
        this.onTypeFormatting = onTypeFormatting;
    }

    public RenameClientCapabilities getRename() {
        return rename;
    }

    public void setRename(final RenameClientCapabilities rename) {
        this.rename = rename;
    }

    public PublishDiagnosticsClientCapabilities getPublishDiagnostics() {
        // Returns null when unset, so callers reading nested flags must check for null first or
        // get a NullPointerException.
        return publishDiagnostics;
    }

    public void setPublishDiagnostics(final PublishDiagnosticsClientCapabilities publishDiagnostics) {
        this.publishDiagnostics = publishDiagnostics;
    }

    public FoldingRangeClientCapabilities getFoldingRange() {
        return foldingRange;
    }

    public void setFoldingRange(final FoldingRangeClientCapabilities foldingRange) {
        this.foldingRange = foldingRange;
    }

    public SelectionRangeClientCapabilities getSelectionRange() {
        return selectionRange;
    }

    public void setSelectionRange(final SelectionRangeClientCapabilities selectionRange) {
        this.selectionRange = selectionRange;
    }

    public LinkedEditingRangeClientCapabilities getLinkedEditingRange() {
        return linkedEditingRange;
    }

    public void setLinkedEditingRange(final LinkedEditingRangeClientCapabilities linkedEditingRange) {
        this.linkedEditingRange = linkedEditingRange;
    }

    public CallHierarchyClientCapabilities getCallHierarchy() {
        return callHierarchy;
    }

    public void setCallHierarchy(final CallHierarchyClientCapabilities callHierarchy) {
        this.callHierarchy = callHierarchy;
    }

    public SemanticTokensClientCapabilities getSemanticTokens() {
        return semanticTokens;
    }

    public void setSemanticTokens(final SemanticTokensClientCapabilities semanticTokens) {
        this.semanticTokens = semanticTokens;
    }

    public MonikerClientCapabilities getMoniker() {
        return moniker;
    }

    public void setMoniker(final MonikerClientCapabilities moniker) {
        // Like every setter in this class it only assigns, with no validation, defaulting or
        // notification of other objects.
        this.moniker = moniker;
    }

}
