/*
 * Defines three integer kind constants, Text 1, Read 2 and Write 3, each also returned by a static
 * getter of matching name.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentHighlightKind {
    public static final int Text = 1;
    public static final int Read = 2;
    public static final int Write = 3;

    public static int getText() {
        return Text;
    }

    public static int getRead() {
        return Read;
    }

    public static int getWrite() {
        return Write;
    }
}
