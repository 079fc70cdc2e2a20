/*
 * Reads the record through readNoLock and deserializes its TTLIBE into a configuration. The
 * progressive is replaced by the digits of the input, and the result is formatted with the year,
 * month and day parts that getEffectiveDate derives from the date. A missing record gives
 * ERR_NOT_FOUND; the commit mode comes from the stored configuration.
 */
package com.telbetix.kokos.copy.t01.operation;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.copy.t01.T01;
import com.telbetix.kokos.copy.t01.T01BaseOperation;
import com.telbetix.kokos.repository.TABELY1LRepository;
import com.telbetix.kokos.copy.t01.NumeratorConfig;
import com.telbetix.kokos.repository.TabelRecord;

import java.util.Optional;

/**
 * The number formatted as the numerator formats its progressives, nothing stored.
 */
public class FormatNumberOperation extends T01BaseOperation {

    public FormatNumberOperation(TABELY1LRepository repository, G54 g54, DA8 da8) {
        super(repository, g54, da8);
    }

    public T01.T01Result execute(String type, String tablePrefix, long date, String numberInput) throws Exception {
        Optional<TabelRecord> found = readNoLock(buildTtsett(type), tablePrefix);
        if (found.isEmpty()) {
            return errorResult(T01.ERR_NOT_FOUND);
        }
        NumeratorConfig config = deserializeTtlibe(found.get().getTtlibe());
        // Every non-digit is dropped, so "A-12/3" becomes "123" and is parsed as 123. Input with
        // no digits counts as 0; more digits than a long holds make parseLong throw
        // NumberFormatException.
        String digits = numberInput.replaceAll("\\D", "");
        config.progressiveCounter = digits.isEmpty() ? 0 : Long.parseLong(digits);
        int[] dateParts = getEffectiveDate(date);
        return successResult(buildFormattedNumerator(config, dateParts[0], dateParts[1], dateParts[2]), config.commitMode);
    }
}
