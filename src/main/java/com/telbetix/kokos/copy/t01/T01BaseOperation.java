package com.telbetix.kokos.copy.t01;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.repository.TABELY1LRepository;
import com.telbetix.kokos.repository.TabelRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

public abstract class T01BaseOperation {

    // ── Pattern character sets for year / month / day ───────────────────────
    protected static final char[] AN = {'A','B','C','D','E','F','G','H','L','M','N','O','P','Q','R','S','T','U','V','Z'};
    protected static final char[] ME = {'A','B','C','D','E','F','G','H','I','J','K','L'};
    protected static final char[] GI = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','$','£','&','%','*'};

    // ── Constants ────────────────────────────────────────────────────────────
    protected static final int  MAXTRY         = 3;
    /**
     * The wait is applied only between attempts, so a lock held through all MAXTRY attempts costs
     * about two seconds before the error is returned.
     */
    protected static final long WTSECO_MS      = 1000L;   // WTSECO = wait between retries in ms
    protected static final long MAXCOM_MINUTES = 120L;    // MAXCOM  = max commit lock minutes (2 hours)
    protected static final String SECTOR_PREFIX = "XRN";

    // ── TTLIBE byte offsets ──────────────────────────────────────────────────
    // Defined as 0-based Java offsets
    private static final int OFF_PREF =  0;  // PREF     A(4)
    private static final int OFF_SEP1 =  4;  // SEP1     A(1)
    private static final int OFF_ANNO =  5;  // YY       A(2)
    private static final int OFF_SEP2 =  7;  // SEP2     A(1)
    private static final int OFF_MESE =  8;  // MESE     A(1)
    private static final int OFF_SEP3 =  9;  // SEP3     A(1)
    private static final int OFF_GIOR = 10;  // DD       A(1)
    private static final int OFF_SEP4 = 11;  // SEP4     A(1)
    /**
     * Offsets must match the serialized layout exactly; deserialize and serialize both use these
     * constants, so change them together.
     */
    private static final int OFF_PROG = 12;  // PROG     S(10) zoned decimal
    private static final int LEN_PROG = 10;
    private static final int OFF_NLUN = 22;  // TOTL     S(2)  zoned decimal
    private static final int LEN_NLUN =  2;
    private static final int OFF_AZZE = 24;  // AZZE     A(1)  (auto reset)
    private static final int OFF_COMM = 25;  // COMM     A(1)  (commit mode)
    private static final int OFF_ATCO = 26;  // ATCO     A(1)  (commit lock status)
    private static final int OFF_CRN1 = 27;  // CRN      S(3)  (step)
    private static final int LEN_CRN1 =  3;
    private static final int OFF_CRN2 = 30;  //          A(1)  (company code position)
    private static final int OFF_CTIM = 82;  //          A(12) (commit lock time)
    private static final int OFF_LANN = 94;  // LANN     S(2)
    private static final int LEN_LANN =  2;
    private static final int OFF_LMES = 96;  // LMES     S(2)
    private static final int LEN_LMES =  2;
    private static final int OFF_LGIO = 98;  // LGIO     S(2)
    private static final int LEN_LGIO =  2;
    /**
     * Bytes past the mapped fields, such as 31 to 81, are not kept in NumeratorConfig; a write-back
     * keeps them as stored.
     */
    private static final int TTLIBE_SIZE = 100;

    // ── Dependencies ─────────────────────────────────────────────────────────
    protected final TABELY1LRepository repository;
    protected final G54 g54;
    protected final DA8 da8;

    protected T01BaseOperation(TABELY1LRepository repository, G54 g54, DA8 da8) {
        this.repository = repository;
        this.g54 = g54;
        this.da8 = da8;
    }

    // ── Key builders ──────────────────────────────────────────────────────────

    protected String buildTtsett(String type) {
        return SECTOR_PREFIX + type;
    }

    // ── Repository helpers ────────────────────────────────────────────────────

    protected Optional<TabelRecord> readNoLock(String ttsett, String ttelem) {
        return repository.findByKeyNoLock(ttsett, ttelem);
    }

    /** Changes the numerator's configuration under the row lock and stores it. */
    protected T01.T01Result updateLocked(String ttsett, String ttelem, Consumer<NumeratorConfig> change) throws Exception {
        Optional<TabelRecord> found = repository.findByKeyLocked(ttsett, ttelem);
        if (found.isEmpty()) {
            repository.rollbackAndUnlock();
            return errorResult(T01.ERR_NOT_FOUND);
        }
        NumeratorConfig config = deserializeTtlibe(found.get().getTtlibe());
        change.accept(config);
        found.get().setTtlibe(serializeTtlibe(found.get().getTtlibe(), config));
        repository.update(found.get());
        repository.commitAndUnlock();
        return successResult("", config.commitMode);
    }

    // ── fnumgesCore: shared locked-read, counter update and formatting ────────
    //
    // Sequence:
    //   1) MAXTRY loop: repository.findByKeyLocked(ttsett, ttelem) + commit-lock probe.
    //   2) getEffectiveDate(referenceDate)  (current date from G54 when 0)
    //   3) Method switch:
    //      - PRO/INC: auto reset checks + progressive increment
    //      - DEC:     progressive decrement, clamp >= 0
    //      - LET:     no counter adjust
    //   4) Persist lastYear/lastMonth/lastDay; commit-lock fields:
    //      - commit mode set  -> commitLockStatus='X', commitLockTime=current minutes
    //      - otherwise        -> both fields cleared.
    //   5) INC/DEC: update + repository.commitAndUnlock(); others: rollbackAndUnlock().
    //   6) buildFormattedNumerator.
    protected T01.T01Result fnumgesCore(String ttsett, String ttelem, String method, long referenceDate)
            throws Exception {
        // ── Step 1: locked read with MAXTRY retry loop ────────────────────────
        int ntry = 0;
        TabelRecord record = null;
        NumeratorConfig config = null;
        T01.T01Result commitError = null;

        while (ntry < MAXTRY) {
            Optional<TabelRecord> recOpt = repository.findByKeyLocked(ttsett, ttelem);
            if (recOpt.isEmpty()) {
                return errorResult(T01.ERR_NOT_FOUND);
            }
            record = recOpt.get();
            config = deserializeTtlibe(record.getTtlibe());
            // No commit mode, or a blank lock status, means nobody holds the commit lock and the
            // row is used at once.
            if (config.commitMode.isBlank() || config.commitLockStatus.isBlank()) {
                break;
            }
            if (!isCommitLockExpired(config.commitLockTime)) {
                commitError = errorResult(T01.ERR_COMMIT_LOCKED);
                // Each failed attempt releases the row lock before sleeping, so another job can
                // finish and clear the commit lock.
                if (++ntry < MAXTRY) {
                    repository.rollbackAndUnlock();
                    Thread.sleep(WTSECO_MS);
                    continue;
                }
                repository.rollbackAndUnlock();
                return commitError;
            }
            // An expired lock is taken over: the code goes on as if it were free, and the lock
            // fields are rewritten below.
            commitError = null;
            break;
        }

        // ── Step 2: reference date (current date when 0) ──────────────────────
        int[] dateParts = getEffectiveDate(referenceDate);
        int year2digit  = dateParts[0]; // last 2 digits of year
        int month       = dateParts[1];
        int day         = dateParts[2];

        // ── Step 3: method-specific counter adjustments ───────────────────────
        switch (method) {
            case "PRO", "INC" -> {
                if (!config.autoReset.isBlank()) {
                    // Auto reset runs before the step is added, so after a period change the first
                    // number issued equals the step.
                    applyAutoReset(config, year2digit, month, day);
                }
                // Default step = 1 when not set.
                long stepInc = config.step > 0 ? config.step : 1L;
                config.progressiveCounter += stepInc;
            }
            case "DEC" -> {
                // Default step = 1 when not set; clamp counter at >= 0.
                long stepDec = config.step > 0 ? config.step : 1L;
                config.progressiveCounter -= stepDec;
                if (config.progressiveCounter < 0) {
                    // Clamping keeps the stored value non-negative, which matches writeZonedLong
                    // turning negatives into zero.
                    config.progressiveCounter = 0;
                }
            }
            case "LET" -> {
                // Read only: counter untouched.
            }
            default -> throw new IllegalArgumentException("Unknown method in fnumgesCore: " + method);
        }

        // Persist current YY/MM/DD as the new last* values.
        config.lastYear  = year2digit;
        config.lastMonth = month;
        config.lastDay   = day;

        // Commit-lock toggle.
        if (!config.commitMode.isBlank()) {
            // Setting the lock marks the row as held for commit; releasing it needs a separate
            // call, or it times out after MAXCOM_MINUTES.
            config.commitLockStatus = "X";
            config.commitLockTime   = String.valueOf(computeCurrentMinutes());
        } else {
            config.commitLockStatus = "";
            config.commitLockTime   = "";
        }

        // ── Step 5: TABELY1L write-back.
        record.setTtlibe(serializeTtlibe(record.getTtlibe(), config));
        // PRO computes the next number exactly like INC but rolls back, so it previews without
        // consuming the number.
        if ("INC".equals(method) || "DEC".equals(method)) {
            // INC/DEC: write-back + COMMIT + UNLOCK.
            repository.update(record);
            repository.commitAndUnlock();
        } else {
            // LET/PRO: rollback + unlock — keeps data unchanged
            repository.rollbackAndUnlock();
        }

        // ── Step 6: format and return the result.
        String numerator = buildFormattedNumerator(config, year2digit, month, day);
        return successResult(numerator, config.commitMode);
    }

    // ── applyAutoReset ────────────────────────────────────────────────────────
    // Each check resets the counter when all conditions are true:
    //   - the matching "last" field is non-zero (a previous call set it), AND
    //   - the period has changed since the last call, AND
    //   - the matching mode byte in TTLIBE is non-blank.

    private void applyAutoReset(NumeratorConfig config, int year2digit, int month, int day) {
        // A zero last value means the record was never stamped, so the first use never resets. Any
        // one period change is enough to reset.
        if (config.lastYear != 0 && config.lastYear != year2digit && !config.yearMode.isBlank()) {
            config.progressiveCounter = 0;
        }
        if (config.lastMonth != 0 && config.lastMonth != month && !config.monthMode.isBlank()) {
            config.progressiveCounter = 0;
        }
        if (config.lastDay != 0 && config.lastDay != day && !config.dayMode.isBlank()) {
            config.progressiveCounter = 0;
        }
    }

    // ── buildFormattedNumerator ───────────────────────────────────────────────
    // Constructs the formatted numerator from the progressive counter +
    // the date fields, applying the 4 separators (SEP1–SEP4) and the mode
    // bytes (YY/MESE/DD) from NumeratorConfig.
    //
    // Orchestration:
    //   1) Build prefix portion from sequence of fields (PREF, sep, YY, sep, MM, sep, DD, sep)
    //   2) Construct the progressive counter
    //   3) Assemble: [prefix up to the first blank] + [progressive right-aligned to fill totalLength]
    //
    // Company-code positions are recognised but no company code is inserted.

    protected String buildFormattedNumerator(NumeratorConfig config, int year2digit,
                                             int month, int day) {
        int totalLen = (int) config.totalLength;
        // A zero, blank or too long length becomes 15, the fixed result width.
        if (totalLen <= 0 || totalLen > 15) totalLen = 15;

        StringBuilder sb = new StringBuilder(15);

        // Posizione codice azienda 1 (inizio): nessun inserimento
        if ("1".equals(config.companyCodePosition)) {
        }

        // Prefix
        if (config.prefix != null) sb.append(config.prefix.stripTrailing());

        // Posizione codice azienda 2 (dopo il prefisso): nessun inserimento
        if ("2".equals(config.companyCodePosition)) {
        }

        // ── Separatore sep1 ──────────────────────────────────────────────────────
        if (config.sep1 != null && !config.sep1.isBlank()) {
            sb.append(config.sep1);
        }

        // ── Anno: yearMode ───────────────────────────────────────────────────────
        if (config.yearMode != null && !config.yearMode.isBlank()) {
            switch (config.yearMode.stripTrailing()) {
                case "XX" -> sb.append(String.format("%02d", year2digit)); // YY: 2 cifre numeriche
                // "X" keeps the first year digit, e.g. year 25 gives '2'. " X" gives '5', because
                // a leading blank survives stripTrailing.
                case "X"  -> sb.append((char)('0' + year2digit / 10));     // Y:  prima cifra anno
                case " X" -> sb.append((char)('0' + year2digit % 10));     // Y:  ultima cifra anno
                // 20 letters repeat every 20 years, e.g. year 25 maps to AN[5], 'F'.
                case "A"  -> sb.append(AN[year2digit % 20]);               // A:  carattere pattern
                default -> { /* salta */ }
            }
        }

        // ── Separatore sep2 ──────────────────────────────────────────────────────
        if (config.sep2 != null && !config.sep2.isBlank()) {
            sb.append(config.sep2);
        }

        // ── Mese: monthMode ──────────────────────────────────────────────────────
        if (config.monthMode != null && !config.monthMode.isBlank()) {
            switch (config.monthMode) {
                case "X" -> sb.append(String.format("%02d", month));   // MM: 2 cifre numeriche
                // Months outside 1..12 add nothing instead of failing.
                case "A" -> { if (month >= 1 && month <= 12) sb.append(ME[month - 1]); } // MM: carattere pattern
                default -> {}
            }
        }

        // ── Separatore sep3 ──────────────────────────────────────────────────────
        if (config.sep3 != null && !config.sep3.isBlank()) {
            sb.append(config.sep3);
        }

        // ── Giorno: dayMode ──────────────────────────────────────────────────────
        if (config.dayMode != null && !config.dayMode.isBlank()) {
            switch (config.dayMode) {
                case "X" -> sb.append(String.format("%02d", day));     // DD: 2 cifre numeriche
                case "A" -> { if (day >= 1 && day <= 31) sb.append(GI[day - 1]); } // DD: carattere pattern
                case "J" -> {                                           // giorno giuliano
                    // The century is fixed at 2000 plus the two-digit year, e.g. year 25, month 3,
                    // day 1 gives 20250301.
                    long date8digit = (2000L + year2digit) * 10000L + month * 100L + day;
                    da8.setupDate("*YYMD", "", "", "", date8digit);
                    da8.performAction("R", "", 0L);
                    long julianDay = da8.getOutput().dayOfYear();
                    sb.append(String.format("%03d", julianDay));
                }
                default -> {} // salta
            }
        }

        // ── Separatore sep4 ──────────────────────────────────────────────────────
        if (config.sep4 != null && !config.sep4.isBlank()) {
            sb.append(config.sep4);
        }

        // Posizione codice azienda 3 (fine prefisso): nessun inserimento
        if ("3".equals(config.companyCodePosition)) {
        }

        // Prefisso assemblato come array di char a 15 posizioni
        char[] prefixChars = new char[15];
        java.util.Arrays.fill(prefixChars, ' ');
        // The prefix is cut to 15 characters before it is merged with the counter.
        String prefixStr = sb.toString();
        int copyLen = Math.min(prefixStr.length(), 15);
        for (int i = 0; i < copyLen; i++) {
            prefixChars[i] = prefixStr.charAt(i);
        }

        // Progressivo come carattere (giustificato a destra in 15 posizioni)
        char[] counterChars = String.format("%015d", config.progressiveCounter).toCharArray();

        // Risultato a totalLen byte
        char[] numeratorChars = new char[totalLen];
        java.util.Arrays.fill(numeratorChars, ' ');

        // Step 1: copia il prefisso fino al primo spazio
        int breakPos = totalLen;
        for (int i = 0; i < totalLen; i++) {
            // Prefix characters stop at the first blank, so a blank separator or a short prefix
            // ends the literal part there.
            if (i >= prefixChars.length || prefixChars[i] == ' ') {
                breakPos = i;
                break;
            }
            numeratorChars[i] = prefixChars[i];
        }

        // Step 2: riempi le posizioni rimanenti da destra verso sinistra
        // con le cifre del progressivo (counterChars[14] = cifra meno significativa, Java 0-based)
        int counterIdx = 14;
        int targetIdx = totalLen - 1;
        // Counter digits fill from the right for the width left after the prefix, e.g. prefix "AB"
        // with length 8 and counter 42 gives "AB000042". Higher digits that do not fit are
        // dropped.
        for (int i = breakPos; i < totalLen; i++) {
            numeratorChars[targetIdx] = counterChars[counterIdx];
            counterIdx--;
            targetIdx--;
        }

        // Converti in stringa
        String result = new String(numeratorChars);
        // Porta il risultato a 15 caratteri (padding con spazi a destra o troncamento)
        if (result.length() < 15) {
            // Results are always exactly 15 characters; a shorter totalLength is padded on the
            // right with spaces.
            result = String.format("%-15s", result);
        } else if (result.length() > 15) {
            result = result.substring(0, 15);
        }

        return result;
    }

    // ── TTLIBE codec ─────────────────────────────────────────────────────────

    protected NumeratorConfig deserializeTtlibe(String ttlibe) {
        // A null or short TTLIBE is padded with blanks, so a missing field reads as blank or zero.
        byte[] buf = paddedBytes(ttlibe, TTLIBE_SIZE);
        NumeratorConfig c = new NumeratorConfig();

        c.prefix    = getString(buf, OFF_PREF, 4);
        c.sep1      = getString(buf, OFF_SEP1, 1);
        c.yearMode  = getString(buf, OFF_ANNO, 2); // field 'YY', mnemonic ANNO
        c.sep2      = getString(buf, OFF_SEP2, 1);
        c.monthMode = getString(buf, OFF_MESE, 1);
        c.sep3      = getString(buf, OFF_SEP3, 1);
        c.dayMode   = getString(buf, OFF_GIOR, 1);
        c.sep4      = getString(buf, OFF_SEP4, 1);

        c.progressiveCounter = readZonedLong(buf, OFF_PROG, LEN_PROG);
        c.totalLength        = readZonedLong(buf, OFF_NLUN, LEN_NLUN);

        c.autoReset           = getString(buf, OFF_AZZE, 1);
        c.commitMode          = getString(buf, OFF_COMM, 1);
        c.commitLockStatus    = getString(buf, OFF_ATCO, 1);
        c.step                = readZonedLong(buf, OFF_CRN1, LEN_CRN1);
        c.companyCodePosition = getString(buf, OFF_CRN2, 1);

        c.commitLockTime = getString(buf, OFF_CTIM, 12);

        c.lastYear  = readZonedLong(buf, OFF_LANN, LEN_LANN);
        c.lastMonth = readZonedLong(buf, OFF_LMES, LEN_LMES);
        c.lastDay   = readZonedLong(buf, OFF_LGIO, LEN_LGIO);

        return c;
    }

    protected String serializeTtlibe(String ttlibe, NumeratorConfig config) {
        byte[] buf = paddedBytes(ttlibe, TTLIBE_SIZE);

        setString(buf, OFF_PREF, 4, config.prefix);
        setString(buf, OFF_SEP1, 1, config.sep1);
        setString(buf, OFF_ANNO, 2, config.yearMode);
        setString(buf, OFF_SEP2, 1, config.sep2);
        setString(buf, OFF_MESE, 1, config.monthMode);
        setString(buf, OFF_SEP3, 1, config.sep3);
        setString(buf, OFF_GIOR, 1, config.dayMode);
        setString(buf, OFF_SEP4, 1, config.sep4);

        writeZonedLong(buf, OFF_PROG, LEN_PROG, config.progressiveCounter);
        writeZonedLong(buf, OFF_NLUN, LEN_NLUN, config.totalLength);

        setString(buf, OFF_AZZE, 1, config.autoReset);
        setString(buf, OFF_COMM, 1, config.commitMode);
        setString(buf, OFF_ATCO, 1, config.commitLockStatus);
        writeZonedLong(buf, OFF_CRN1, LEN_CRN1, config.step);
        setString(buf, OFF_CRN2, 1, config.companyCodePosition);

        setString(buf, OFF_CTIM, 12, config.commitLockTime);

        writeZonedLong(buf, OFF_LANN, LEN_LANN, config.lastYear);
        writeZonedLong(buf, OFF_LMES, LEN_LMES, config.lastMonth);
        writeZonedLong(buf, OFF_LGIO, LEN_LGIO, config.lastDay);

        // ISO-8859-1 maps each char to one byte, which keeps the offsets of the 100-byte field
        // aligned on both read and write.
        return new String(buf, StandardCharsets.ISO_8859_1);
    }

    // ── Dati da data ──────────────────────────────────────────────────────────

    protected long computeCurrentMinutes() {
        String dateStr = g54.getCurrentDate(); // YYYYMMDD
        String timeStr = g54.getCurrentTime(); // starts with HHMM

        // Use DA to get the serial date from the date string
        long dateNumeric = Long.parseLong(dateStr); // YYYYMMDD numeric
        da8.setupDate("*YYMD", "", "", "", dateNumeric);
        da8.performAction("R", "", 0L);
        // This relies on DA8 returning a day count; one minute counter across days keeps lock ages
        // correct past midnight.
        long daysFrom1904 = da8.getOutput().progressiveFrom1904();

        // Convert time to minutes
        int hh = Integer.parseInt(timeStr.substring(0, 2));
        int mi = Integer.parseInt(timeStr.substring(2, 4));

        // Calculate minutes: days * 1440 + hours*60 + minutes
        return daysFrom1904 * 1440L + hh * 60L + mi;
    }

    /**
     * Resolves the reference date.
     *
     * <p>When {@code referenceDate} is zero the current date from
     * {@code G54.getCurrentDate()} (YYYYMMDD) is used; otherwise year, month
     * and day are taken from the last six digits of {@code referenceDate}.
     *
     * @return {@code int[]{year2digit, month, day}}
     */
    protected int[] getEffectiveDate(long referenceDate) {
        if (referenceDate == 0L) {
            String dateStr = g54.getCurrentDate(); // "YYYYMMDD"
            int year4 = Integer.parseInt(dateStr.substring(0, 4));
            int month = Integer.parseInt(dateStr.substring(4, 6));
            int day   = Integer.parseInt(dateStr.substring(6, 8));
            return new int[] { year4 % 100, month, day };
        } else {
            // Format YYMMDD as integer: % 10000 gives MMDD, % 100 gives DD
            int year2 = (int) ((referenceDate / 10000) % 100);
            int month = (int) ((referenceDate % 10000) / 100);
            int day   = (int) (referenceDate % 100);
            return new int[] { year2, month, day };
        }
    }

    // ── Commit lock helper ────────────────────────────────────────────────────
    protected boolean isCommitLockExpired(String commitLockTime) {
        try {
            long lockMinutes = Long.parseLong(commitLockTime.trim());
            long currentMinutes = computeCurrentMinutes();
            // A lock counts as expired only when it is more than 120 minutes old; exactly 120 is
            // still held.
            return (currentMinutes - lockMinutes) > MAXCOM_MINUTES;
        } catch (NumberFormatException e) {
            return true; // dato invalido → consideriamo il lock scaduto
        }
    }

    // ── Result builders ───────────────────────────────────────────────────────

    protected T01.T01Result successResult(String numerator, String commitMode) {
        return new T01.T01Result("0", "", "", numerator, commitMode);
    }

    protected T01.T01Result errorResult(String messageCode) {
        return new T01.T01Result("1", messageCode, T01.ERROR_FILE, "", "");
    }

    // ── Byte-level zoned-decimal helpers ─────────────────────────────────────

    protected long readZonedLong(byte[] buf, int byteOffset, int numBytes) {
        String raw = new String(buf, byteOffset, numBytes, StandardCharsets.ISO_8859_1).trim();
        if (raw.isEmpty()) return 0L;
        // A leading '-' marks a negative value.
        // We strip everything except digits and restore the sign afterwards.
        boolean negative = raw.startsWith("-");
        // Any sign or non-digit byte is discarded, so only a leading '-' survives as the sign.
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return 0L;
        try {
            long v = Long.parseLong(digits);
            return negative ? -v : v;
        } catch (NumberFormatException e) {
            // Digits that cannot be parsed mean a corrupted record.
            throw new RuntimeException(
                "CRN$DS zoned decode failed at offset " + byteOffset
                    + " ('" + raw + "'): " + e.getMessage(), e);
        }
    }

    protected void writeZonedLong(byte[] buf, int byteOffset, int numBytes, long value) {
        // Negative values are stored as zero.
        long v = value < 0 ? 0 : value;
        // Values too wide are cut to their lowest digits, e.g. 1234 in 3 bytes is stored as 234.
        String s = String.format("%0" + numBytes + "d", v);
        if (s.length() > numBytes) {
            s = s.substring(s.length() - numBytes);
        }
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, buf, byteOffset, numBytes);
    }

    private byte[] paddedBytes(String s, int size) {
        byte[] src = (s != null ? s : "").getBytes(StandardCharsets.ISO_8859_1);
        byte[] buf = new byte[size];
        Arrays.fill(buf, (byte) ' ');
        System.arraycopy(src, 0, buf, 0, Math.min(src.length, size));
        return buf;
    }

    private String getString(byte[] buf, int offset, int length) {
        return new String(buf, offset, length, StandardCharsets.ISO_8859_1);
    }

    private void setString(byte[] buf, int offset, int maxLen, String value) {
        if (value == null) return;
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < maxLen; i++) {
            // The value is blank padded or cut to maxLen. A null value leaves the bytes already in
            // the buffer untouched.
            buf[offset + i] = i < bytes.length ? bytes[i] : (byte) ' ';
        }
    }
}
