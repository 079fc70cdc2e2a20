/*
 * Calls fnumgesCore twice, first with "LET" and then with "DEC". The first call's result is
 * returned as is when its error flag is not "0". ERR_DEC_MISMATCH is returned, without the second
 * call, when the numbers differ.
 */
package com.telbetix.kokos.copy.t01.operation;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.copy.t01.T01;
import com.telbetix.kokos.copy.t01.T01BaseOperation;
import com.telbetix.kokos.repository.TABELY1LRepository;

/**
 * DEC: gives back the last number, which must be the one passed.
 */
public class DecrementOperation extends T01BaseOperation {

    public DecrementOperation(TABELY1LRepository repository, G54 g54, DA8 da8) {
        super(repository, g54, da8);
    }

    public T01.T01Result execute(String type, String tablePrefix, long date, String numerator) throws Exception {
        T01.T01Result current = fnumgesCore(buildTtsett(type), tablePrefix, "LET", date);
        if (!current.errorFlag().equals("0")) {
            return current;
        }
        // Both sides are trimmed, so " 12" matches "12 ", but "012" does not match "12".
        if (!current.numerator().trim().equals(numerator.trim())) {
            return errorResult(T01.ERR_DEC_MISMATCH);
        }
        return fnumgesCore(buildTtsett(type), tablePrefix, "DEC", date);
    }
}
