/*
 * Builds the TTSETT key from the type and hands it, with the table prefix and date, to fnumgesCore
 * with operation code "PRO". The result comes back unchanged, error flag included.
 */
package com.telbetix.kokos.copy.t01.operation;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.copy.t01.T01;
import com.telbetix.kokos.copy.t01.T01BaseOperation;
import com.telbetix.kokos.repository.TABELY1LRepository;

/**
 * PRO: the number INC would give, nothing stored.
 */
public class PeekNextOperation extends T01BaseOperation {

    public PeekNextOperation(TABELY1LRepository repository, G54 g54, DA8 da8) {
        super(repository, g54, da8);
    }

    public T01.T01Result execute(String type, String tablePrefix, long date) throws Exception {
        return fnumgesCore(buildTtsett(type), tablePrefix, "PRO", date);
    }
}
