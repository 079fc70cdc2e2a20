package com.telbetix.kokos.copy.t01;

/**
 * Numerator service: generates, reads and formats progressive numbers kept
 * in the TTLIBE field of TABELY1L records.
 */
public interface T01 {

    /** Message file returned with error results. */
    String ERROR_FILE = "MSGBA";

    /** Message code: numerator record not found. */
    String ERR_NOT_FOUND = "BAS0035";

    /** Message code: numerator not found (initial). */
    String ERR_NOT_FOUND_INITIAL = "BAS1077";

    /** Message code: numerator is commit locked. */
    String ERR_COMMIT_LOCKED = "BAS0085";

    /** Message code for DECREMENT: mismatch of expected numerator. */
    String ERR_DEC_MISMATCH = "BAS0086";

    /** Message code for VERIFYFORMAT: numerator not matching the format. */
    String ERR_FORMAT = "BAS0091";

    /** Read — returns the current numerator. */
    T01Result read(String type, String tablePrefix, long date) throws Exception;

    /** Increment — generates the next progressive number. */
    T01Result increment(String type, String tablePrefix, long date) throws Exception;

    /** Decrement — decrements the progressive number. */
    T01Result decrement(String type, String tablePrefix, long date, String numerator) throws Exception;

    /** ReleaseCommitLock — frees the commit lock. */
    T01Result releaseCommitLock(String type, String tablePrefix) throws Exception;

    /** VerifyFormat — checks that the numerator follows the configured format. */
    T01Result verifyFormat(String type, String tablePrefix, long date, String numerator) throws Exception;

    /** PeekNext — shows the next progressive number without incrementing. */
    T01Result peekNext(String type, String tablePrefix, long date) throws Exception;

    /** FormatNumber — applies the configured format to the given number. */
    T01Result formatNumber(String type, String tablePrefix, long date, String numerator) throws Exception;

    /** Reset — resets the current progressive number of the numerator. */
    T01Result reset(String type, String tablePrefix) throws Exception;

    /**
     * Result of a numerator operation.
     *
     * @param errorFlag   "0" on success, "1" on error
     * @param messageCode error message code
     * @param errorFile   message file of the error
     * @param numerator   formatted numerator (15 characters, padded with spaces)
     * @param commitFlag  commit mode of the numerator
     */
    record T01Result(
            String errorFlag, String messageCode, String errorFile,
            String numerator, String commitFlag
    ) {}
}
