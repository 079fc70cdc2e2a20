package com.telbetix.kokos.copy.t01;

/**
 * In-memory representation of the 100-byte TTLIBE field of a numerator record.
 * Bytes not mapped here are written back as stored.
 */
public class NumeratorConfig {

    // ── Format portion (offset 0-23) ──────────────────────────────────────
    public String prefix;             // PREF    4  offset 0
    /**
     * All String fields hold the raw fixed-width bytes, blanks included, so callers test them with
     * isBlank rather than isEmpty.
     */
    public String sep1;               // SEP1    1  offset 4
    public String yearMode;           // ANNO    2  offset 5
    public String sep2;               // SEP2    1  offset 7
    public String monthMode;          // MESE    1  offset 8
    public String sep3;               // SEP3    1  offset 9
    public String dayMode;            // GIOR    1  offset 10
    public String sep4;               // SEP4    1  offset 11
    /**
     * Read and written as plain digit text; a negative value is written back as zero.
     */
    public long   progressiveCounter; // PROG   10  offset 12 (zoned decimal 10 digits)
    public long   totalLength;        // NLUN    2  offset 22 (zoned decimal 2 digits)

    // ── Counter behaviour (offset 24-30) ──────────────────────────────────
    public String autoReset;          // AZZE    1  offset 24
    public String commitMode;         // COMM    1  offset 25
    public String commitLockStatus;   // ATCO    1  offset 26
    public long   step;               // CRN     3  offset 27 (zoned 3 digits)
    /**
     * Only the positions are recognised when formatting; no company code is inserted.
     */
    public String companyCodePosition; //        1  offset 30 ("1"=start, "2"=after prefix, "3"=end)

    // ── Commit lock time and last date used (offset 82-99) ────────────────
    public String commitLockTime;     // CTIM   12  offset 82 (minutes, as text)
    public long   lastYear;           // LANN    2  offset 94 YY
    public long   lastMonth;          // LMES    2  offset 96 MM
    public long   lastDay;            // LGIO    2  offset 98 DD
}
