/*
 * Enumerates code action kinds, each annotated with the Gson wire string that is used instead of
 * its constant name; for example, SourceOrganizeImports is written as "source.organizeImports".
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.SerializedName;

/**
 * A set of predefined code action kinds.
 */
public enum CodeActionKind {
	@SerializedName("")
	Empty,

	@SerializedName("quickfix")
	QuickFix,

	@SerializedName("refactor")
	Refactor,

	/**
	 * Dotted values share the prefix of their parent kind, as refactor.extract does with refactor.
	 */
	@SerializedName("refactor.extract")
	RefactorExtract,

	@SerializedName("refactor.inline")
	RefactorInline,

	@SerializedName("refactor.rewrite")
	RefactorRewrite,

	@SerializedName("source")
	Source,

	@SerializedName("source.organizeImports")
	SourceOrganizeImports,

	@SerializedName("source.fixAll")
	SourceFixAll

}
