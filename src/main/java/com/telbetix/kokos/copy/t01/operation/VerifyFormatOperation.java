/*
 * Takes the trailing digits of the numerator as its progressive and formats them with the stored
 * configuration and the parts of the date. The check succeeds only when the formatted text equals
 * the numerator, both trimmed. A missing record gives ERR_NOT_FOUND. No trailing digits, or a
 * formatted text that differs, gives ERR_FORMAT.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whether the numerator is its own progressive formatted as the numerator formats them.
 */
public class VerifyFormatOperation extends T01BaseOperation {
    /**
     * Anchored at the end and used on trimmed input: "INV-0042" yields "0042", parsed as 42, while
     * "42A" yields nothing.
     */
    private static final Pattern TRAILING_DIGITS = Pattern.compile("\\d+$");

    public VerifyFormatOperation(TABELY1LRepository repository, G54 g54, DA8 da8) {
        super(repository, g54, da8);
    }

    public T01.T01Result execute(String type, String tablePrefix, long date, String numerator) throws Exception {
        Optional<TabelRecord> found = readNoLock(buildTtsett(type), tablePrefix);
        if (found.isEmpty()) {
            return errorResult(T01.ERR_NOT_FOUND);
        }
        NumeratorConfig config = deserializeTtlibe(found.get().getTtlibe());
        Matcher progressive = TRAILING_DIGITS.matcher(numerator.trim());
        if (!progressive.find()) {
            return errorResult(T01.ERR_FORMAT);
        }
        config.progressiveCounter = Long.parseLong(progressive.group());
        int[] dateParts = getEffectiveDate(date);
        String formatted = buildFormattedNumerator(config, dateParts[0], dateParts[1], dateParts[2]);
        // The whole strings are compared, so "0042" passes only if formatting 42 gives back "0042"
        // in the same place with the same prefix and date parts.
        return formatted.trim().equals(numerator.trim()) ? successResult(formatted, config.commitMode) : errorResult(T01.ERR_FORMAT);
    }
}
