package com.telbetix.kokos.copy.cpy001;

import java.math.BigDecimal;

/**
 * Implementation class for CPY001 service
 *
 * Implements processing logic according to business rules
 * Each transformation has its own method
 */
public class CPY001Impl implements CPY001 {

    @Override
    public ParameterResult processParameters(ParameterInput input) {
        // Only the numeric BigDecimal inputs are also required; null text inputs yield empty or
        // default output.
        if (input == null) {
            throw new IllegalArgumentException("Input parameter cannot be null");
        }

        ParameterResult result = new ParameterResult();

        // Numeric processing
        result.out001 = transformNumeric001(input.in001);
        result.out002 = transformNumeric002(input.in002);
        result.out003 = transformNumeric003(input.in003);
        result.out004 = transformNumeric004(input.in004);
        result.out005 = transformNumeric005(input.in005);

        // Alphanumeric processing
        result.out006 = transformAlpha006(input.in006);
        result.out007 = transformAlpha007(input.in007);
        result.out008 = transformAlpha008(input.in008);
        result.out009 = transformAlpha009(input.in009);
        result.out010 = transformAlpha010(input.in010);

        return result;
    }

    /**
     * out001 = in001 × 10 + 5
     */
    private long transformNumeric001(long in001) {
        // Uses long arithmetic with no overflow check, so very large inputs wrap silently.
        return in001 * CPY001.MULTIPLIER_001 + CPY001.ADDEND_001;
    }

    /**
     * out002 = in002 + 100.50
     */
    private BigDecimal transformNumeric002(BigDecimal in002) {
        // in002, in003 and in005 must be set; a null stops processing with the first failing
        // field.
        if (in002 == null) {
            throw new IllegalArgumentException("in002 cannot be null");
        }
        return in002.add(CPY001.ADDEND_002);
    }

    /**
     * out003 = in003 × in003
     */
    private BigDecimal transformNumeric003(BigDecimal in003) {
        if (in003 == null) {
            throw new IllegalArgumentException("in003 cannot be null");
        }
        // Scale doubles: 1.50 × 1.50 gives 2.2500.
        return in003.multiply(in003);
    }

    /**
     * out004 = in004 > 0 ? in004 - 1000 : in004 × -1
     */
    private long transformNumeric004(long in004) {
        if (in004 > 0) {
            return in004 - CPY001.SUBTRAHEND_004;
        } else {
            // Zero stays 0 and negatives become positive, e.g. -7 gives 7; Long.MIN_VALUE stays
            // negative by overflow.
            return in004 * -1;
        }
    }

    /**
     * out005 = in005 × 1.15 Adds 15%
     */
    private BigDecimal transformNumeric005(BigDecimal in005) {
        if (in005 == null) {
            throw new IllegalArgumentException("in005 cannot be null");
        }
        return in005.multiply(CPY001.PERCENTAGE_MULTIPLIER_005);
    }

    /**
     * out006 = Maiuscolo + rimozione spazi iniziali e finali
     */
    private String transformAlpha006(String in006) {
        if (in006 == null) {
            return "";
        }
        // Upper-casing uses the default locale.
        return in006.toUpperCase().trim();
    }

    /**
     * out007 = Reversed
     */
    private String transformAlpha007(String in007) {
        // Blank input gives "" rather than a reversal of spaces.
        if (in007 == null || in007.trim().isEmpty()) {
            return "";
        }
        // Reversed + trim
        return new StringBuilder(in007.trim()).reverse().toString();
    }

    /**
     * out008 = replace spaces with `_`
     */
    private String transformAlpha008(String in008) {
        if (in008 == null) {
            return "";
        }
        // Only the plain space character is replaced; tabs and other whitespace are kept.
        return in008.replace(' ', '_');    }

    /**
     * out009 = [prefix] + in009 + [suffix]
     */
    private String transformAlpha009(String in009) {
        if (in009 == null) {
            // Null becomes empty, so the output is always at least "<<>>".
            in009 = "";
        }
        return PREFIX_009 + in009.trim() + SUFFIX_009;
    }

    /**
     * Tronca al primo spazio, estrae da 1 a posizione spazio-1
     */
    private String transformAlpha010(String in010) {
        if (in010 == null || in010.isEmpty()) {
            return "";
        }

        // Trova la posizione del primo spazio
        int spacePosition = in010.indexOf(' ');

        // A leading space gives position 0, which is not greater than 0, so the whole string is
        // returned unchanged; "ab cd" gives "ab".
        if (spacePosition > 0) {
            // Estrai da posizione 1 a spacePosition-1
            return in010.substring(0, spacePosition);
        }

        // Se non ci sono spazi o lo spazio è nella prima posizione ritorna la stringa
        return in010;
    }
}
