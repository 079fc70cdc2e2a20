/*
 * Blanks both the commit lock status and the commit lock time inside the callback given to
 * updateLocked. updateLocked finds the configuration by the type's TTSETT key and table prefix.
 * Its result is returned unchanged; no date is involved.
 */
package com.telbetix.kokos.copy.t01.operation;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.copy.t01.T01;
import com.telbetix.kokos.copy.t01.T01BaseOperation;
import com.telbetix.kokos.repository.TABELY1LRepository;

/**
 * Frees the commit lock of the numerator.
 */
public class ReleaseCommitLockOperation extends T01BaseOperation {

    public ReleaseCommitLockOperation(TABELY1LRepository repository, G54 g54, DA8 da8) {
        super(repository, g54, da8);
    }

    public T01.T01Result execute(String type, String tablePrefix) throws Exception {
        return updateLocked(buildTtsett(type), tablePrefix, config -> {
            config.commitLockStatus = "";
            config.commitLockTime = "";
        });
    }
}
