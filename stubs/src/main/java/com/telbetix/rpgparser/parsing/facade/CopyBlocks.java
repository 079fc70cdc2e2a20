/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.facade;

import kotlin.Pair;

/** The copies included in a program; the stand-in does not expand copies, so there are none. */
public class CopyBlocks {

    /** The line within its own source of a program line, and the copy it belongs to (null for the program). */
    public Pair<Integer, CopyBlock> relativeLine(int line) {
        return new Pair<>(line, null);
    }
}
