/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.facade;

/** The lines a copy brings into a program. */
public class CopyBlock {
    private final CopyId copyId;

    public CopyBlock(CopyId copyId) {
        this.copyId = copyId;
    }

    public CopyId getCopyId() {
        return copyId;
    }
}
