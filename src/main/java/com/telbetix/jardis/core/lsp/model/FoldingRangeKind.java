package com.telbetix.jardis.core.lsp.model;

/**
 * Gson writes these names as they stand, so keep the lowercase spelling.
 */
public enum FoldingRangeKind {
    comment, //Folding range for a comment
    imports, //Folding range for a imports or includes
    region //Folding range for a region (e.g. `#region`)
}
