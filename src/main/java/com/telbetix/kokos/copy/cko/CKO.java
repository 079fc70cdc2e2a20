package com.telbetix.kokos.copy.cko;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Optional;

/**
 * Interface to calculate a few specific QCMDEXC.
 */
public interface CKO {

    /**
     * CHKOBJ OBJ(library/object)
     */
    CKOVerifyResult verify(String library, String object, String member, CKOObjectType objectType, ExecutionContext runner);

    /**
     * OUTPUT(*OUTFILE) OUTFILE(QTEMP/QAFDLIB) OBJTYPE(*PGM) PGM(library/program)
     */
    boolean scanPosition(String library, String objectname, CKOObjectType objectType, ExecutionContext runner);

    /**
     * OUTPUT(*OUTFILE) OUTFILE(QTEMP/QAFDLIB) [POSTION(library/program)]
     */
    Optional<String> scanNext(String standardLibrary, String libraryPosition, CKOObjectType OBJTYPE_PGM, ExecutionContext runner);

}
