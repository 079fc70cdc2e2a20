/*
 * Describes a client's completion support at two levels: flags for the request as a whole, and a
 * nested CompletionItem object with per-item features. The outer class holds the item object by
 * reference, so getCompletionItem() returns null until setCompletionItem is called. Sets of
 * allowed values, such as item kinds, tags and insert text modes, are held in ValueSet wrappers
 * typed by the enum they carry.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Completion client capabilities
 */
public class CompletionClientCapabilities {

	/**
	 * Static nested, so it can be created without an outer instance; its six boolean flags read
	 * false until set.
	 */
	public static class CompletionItem {
		private boolean snippetSupport;
		private boolean commitCharactersSupport;
		/**
		 * Documentation formats as an array of MarkupKind; null until set, and stored by
		 * reference.
		 */
		private MarkupKind[] documentationFormat;
		private boolean deprecatedSupport;
		private boolean preselectSupport;
		/**
		 * A ValueSet of CompletionItemTag, whose getValue() returns the ordinal plus one, so
		 * Deprecated gives 1.
		 */
		private ValueSet<CompletionItemTag> tagSupport;
		private boolean insertReplaceSupport;
		private ResolveSupport resolveSupport;
		private ValueSet<InsertTextMode> insertTextModeSupport;
		private boolean labelDetailsSupport;

		public boolean isSnippetSupport() {
			return snippetSupport;
		}

		public void setSnippetSupport(boolean snippetSupport) {
			this.snippetSupport = snippetSupport;
		}

		public boolean isCommitCharactersSupport() {
			return commitCharactersSupport;
		}

		public void setCommitCharactersSupport(boolean commitCharactersSupport) {
			this.commitCharactersSupport = commitCharactersSupport;
		}

		public MarkupKind[] getDocumentationFormat() {
			return documentationFormat;
		}

		public void setDocumentationFormat(MarkupKind[] documentationFormat) {
			this.documentationFormat = documentationFormat;
		}

		public boolean isDeprecatedSupport() {
			return deprecatedSupport;
		}

		public void setDeprecatedSupport(boolean deprecatedSupport) {
			this.deprecatedSupport = deprecatedSupport;
		}

		public boolean isPreselectSupport() {
			return preselectSupport;
		}

		public void setPreselectSupport(boolean preselectSupport) {
			this.preselectSupport = preselectSupport;
		}

		public ValueSet<CompletionItemTag> getTagSupport() {
			return tagSupport;
		}

		public void setTagSupport(ValueSet<CompletionItemTag> tagSupport) {
			this.tagSupport = tagSupport;
		}

		public boolean isInsertReplaceSupport() {
			return insertReplaceSupport;
		}

		public void setInsertReplaceSupport(boolean insertReplaceSupport) {
			this.insertReplaceSupport = insertReplaceSupport;
		}

		public ResolveSupport getResolveSupport() {
			return resolveSupport;
		}

		public void setResolveSupport(ResolveSupport resolveSupport) {
			this.resolveSupport = resolveSupport;
		}

		public ValueSet<InsertTextMode> getInsertTextModeSupport() {
			return insertTextModeSupport;
		}

		public void setInsertTextModeSupport(ValueSet<InsertTextMode> insertTextModeSupport) {
			this.insertTextModeSupport = insertTextModeSupport;
		}

		public boolean isLabelDetailsSupport() {
			return labelDetailsSupport;
		}

		public void setLabelDetailsSupport(boolean labelDetailsSupport) {
			this.labelDetailsSupport = labelDetailsSupport;
		}

	}

	/**
	 * Request-level fields; the boolean reads false and the objects stay null until set.
	 */
	private boolean dynamicRegistration;
	private ValueSet<CompletionItemKind> completionItemKind;
	private boolean contextSupport;
	/**
	 * A single InsertTextMode, distinct from the insertTextModeSupport value set inside
	 * CompletionItem.
	 */
	private InsertTextMode insertTextMode;

	/**
	 * Item-level capabilities, kept separate from the request-level fields above.
	 */
	private CompletionItem completionItem;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

	public CompletionItem getCompletionItem() {
		return completionItem;
	}

	public void setCompletionItem(CompletionItem completionItem) {
		this.completionItem = completionItem;
	}

	public ValueSet<CompletionItemKind> getCompletionItemKind() {
		return completionItemKind;
	}

	public void setCompletionItemKind(ValueSet<CompletionItemKind> completionItemKind) {
		this.completionItemKind = completionItemKind;
	}

	public boolean isContextSupport() {
		return contextSupport;
	}

	public void setContextSupport(boolean contextSupport) {
		this.contextSupport = contextSupport;
	}

	public InsertTextMode getInsertTextMode() {
		return insertTextMode;
	}

	public void setInsertTextMode(InsertTextMode insertTextMode) {
		this.insertTextMode = insertTextMode;
	}

}
