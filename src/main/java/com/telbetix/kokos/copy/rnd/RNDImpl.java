package com.telbetix.kokos.copy.rnd;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Implementation of {@link RND} based on the current time of day.
 *
 * <p>State fields ({@code clock1, clock2, cont, toggle}) are mutable instance
 * vars and are retained across calls. The clocks are seeded from the time of
 * the first call.
 */
public class RNDImpl implements RND {

    // ===== STATE FIELDS (mutable, kept across calls) =====
    private long clock1;
    private long clock2;
    private long cont;
    private int toggle;
    private boolean initialized = false;

    /**
     * Constructor with the initial state used before the first call.
     */
    public RNDImpl() {
        this.cont = 1928374654L;
        this.toggle = 1;
    }

    @Override
    public long generateRandomNumber(String func, String method, long bottom, long top,
                                     long fldname, long n04_04, long n04_0202) {
        // Initialize on first call
        if (!initialized) {
            // The clocks are seeded here before func is validated, so even a rejected call fixes
            // the seed for later calls.
            initialize();
        }

        // Basic validation
        if (func == null || func.trim().isEmpty()) {
            throw new IllegalArgumentException("Function parameter cannot be null or empty");
        }

        // Normalize bounds: if bottom > top, swap them
        if (bottom > top) {
            long temp = bottom;
            bottom = top;
            top = temp;
        }

        // Branch on method
        long result;
        // Only the exact, case-sensitive string "MT2" selects MT2; null or any other value falls
        // to MT1.
        if ("MT2".equals(method)) {
            result = generateMT2(bottom, top);
        } else {
            result = generateMT1(bottom, top);
        }

        return result;
    }

    /**
     * Initialize the algorithm on first call:
     * clock from current time, rearrangement, and multiplier.
     */
    private void initialize() {
        LocalDateTime now = LocalDateTime.now();
        String timeStr = now.format(DateTimeFormatter.ofPattern("HHmmssSSS"));
        // HHmmssSSS is nine digits, e.g. 13:45:07.123 gives 134507123, so the value is below
        // 240000000.
        long clock = Long.parseLong(timeStr);

        // Zero-pad to 12 digits and swap the two six-digit halves
        String clockStr = String.format("%012d", clock);
        // With a nine-digit time the padded string is "000134507123"; swapping halves gives
        // "507123000134", which puts the fast-changing milliseconds in front.
        String leftPart = clockStr.substring(0, 6);
        String rightPart = clockStr.substring(6);
        String rearranged = rightPart + leftPart;
        clock = Long.parseLong(rearranged);

        clock1 = clock;
        clock2 = clock;

        // Calculation of a number for successive multiplications
        int nnn020 = (int) (clock % 100);

        // If the last two digits are '00' the multiplier will be 1
        if (nnn020 == 0) {
            // A zero multiplier would leave both clocks at zero and every MT1 result equal to
            // bottom.
            nnn020 = 1;
        }

        // Multiply to get bigger numbers for plausible randoms
        clock1 = clock1 * nnn020;
        clock2 = clock2 * nnn020;

        // Initialize other values
        cont = cont + 1;

        initialized = true;
    }

    /**
     * Generate random number using MT1 method.
     */
    private long generateMT1(long bottom, long top) {
        // Calculation delta
        long sup = top - bottom;

        // Empty range: the only possible value is the bound itself
        if (bottom == top) {
            return bottom;
        }

        // Extract randoms based on time (clocks)
        long clock3 = Math.abs(clock1 * clock2);

        // Shrink until the value fits in the range width
        while (clock3 > sup) {
            // Dividing by a number above 3 shrinks clock3 quickly and always terminates, because
            // sup is positive here and the value reaches 0 at worst. The product above can
            // overflow a long, and Math.abs of Long.MIN_VALUE stays negative, giving a result
            // below bottom.
            clock3 = (long) (clock3 / 3.1729); // Random normalization by magic number
        }

        // Result must be between bottom and top
        long result = clock3 + bottom;

        // Reverse and change the values of clock1 and clock2
        clock1 = clock2;
        clock2 = clock3;

        // Randoms change fast
        int nnn020 = 20;
        // Multiplying by 20 keeps the next product large; once clock3 becomes 0 the clocks are
        // seeded again from the time so they do not stay at 0.
        clock1 = clock1 * nnn020;
        clock2 = clock2 * nnn020;
        if (clock2 == 0) {
            initialize();
        }

        return result;
    }

    /**
     * Generate random number using MT2 method.
     *
     * <p>The result is {@code |cont| mod (top - bottom + 1)} shifted by
     * {@code bottom}. The {@code cont} accumulator is multiplied by the current
     * time on every call and folded when it exceeds 9999999999.
     */
    private long generateMT2(long bottom, long top) {
        // Number of values in the range
        long sup = top - bottom + 1;

        // ++ Random ++++++++++++++++++++++
        LocalDateTime now = LocalDateTime.now();
        long clock5 = Long.parseLong(now.format(DateTimeFormatter.ofPattern("HHmmssSSS")));

        // Every other call the time digits are rearranged
        if (toggle == 1) {
            // The toggle alternates, so only every second MT2 call rearranges the time digits.
            toggle = 0;
        } else {
            toggle = 1;
            String clock5Str = String.format("%012d", clock5);
            String lastTwoDigits = clock5Str.substring(clock5Str.length() - 2); // last two digits
            String firstFourDigits = clock5Str.substring(0, 4); // first four digits
            // Moves the last two digits to the front and appends the first four, e.g.
            // "000134507123" becomes "23" + "01345071" + "0001".
            String rearranged = lastTwoDigits + clock5Str.substring(2, clock5Str.length() - 2) + firstFourDigits;
            clock5 = Long.parseLong(rearranged);
        }

        // Accumulate and fold back when beyond the threshold
        cont = clock5 * cont;
        if (cont > 9999999999L) {
            // The product may overflow a long before this check; a negative cont skips the fold
            // and is handled by Math.abs below.
            cont = cont % 9999999999L;
        }

        // Keep cont above a minimum size
        if (999909999L > cont) {
            // Small or negative values of cont are lifted by a fixed offset so the next
            // multiplication does not stay near zero.
            cont = cont + 1239874964L;
        }

        // sup counts the values inclusively, e.g. bottom 5 and top 9 give sup 5 and a result in
        // 5..9.
        long ris = (Math.abs(cont)) % sup;

        // Map [0, sup-1] back to [bottom, top]
        return ris + bottom;
    }
}
