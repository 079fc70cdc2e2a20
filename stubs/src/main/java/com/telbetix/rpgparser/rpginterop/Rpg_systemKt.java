/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.parsing.facade.CopyId;

import java.io.File;

public final class Rpg_systemKt {

    private Rpg_systemKt() {
    }

    /** The file of a copy under a folder: FOLDER/FILE/MEMBER.rpgle, or null when there is none. */
    public static File toFile(CopyId copyId, File folder) {
        File file = new File(new File(folder, copyId.getFile()), copyId.getMember() + ".rpgle");
        return file.exists() ? file : null;
    }
}
