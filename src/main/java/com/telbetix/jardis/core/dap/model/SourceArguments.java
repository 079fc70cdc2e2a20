package com.telbetix.jardis.core.dap.model;

/** 5.11 SOURCE (RA)*/
public class SourceArguments {
    /**
     * The source is preferred; sourceReference duplicates source.sourceReference for older
     * backends.
     */
    private Source source;

//  The reference to the source. This is the same as source.sourceReference. This is provided for backward compatibility since old backends do not understand the source attribute.
    private int sourceReference;

    /**
     * Deprecated in favour of source, but kept for compatibility.
     */
    @Deprecated
    public int getSourceReference() {
        return sourceReference;
    }

    @Deprecated
    public void setSourceReference(int sourceReference) {
        this.sourceReference = sourceReference;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
