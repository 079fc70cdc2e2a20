package com.telbetix.kokos.copy.cpy001;

import java.math.BigDecimal;

/**
 * Service interface for CPY001 mocked program
 *
 * Input and output fields are used just for test purpose
 */
public interface CPY001 {

    /**
     * Example: in001 = 3 gives out001 = 3 × 10 + 5 = 35.
     */
    int MULTIPLIER_001 = 10; // Moltiplicatore in001 x10
    int ADDEND_001 = 5; // Addendo in001 + 5
    /**
     * BigDecimal.valueOf goes through the double's string form, so this is exactly 100.5 with
     * scale 1; 2.00 + 100.5 gives 102.50.
     */
    BigDecimal ADDEND_002 = BigDecimal.valueOf(100.50); // Addendo per la trasformazione in002 (+100,50)
    /**
     * Applied only to positive in004: 1500 gives 500, 200 gives -800.
     */
    int SUBTRAHEND_004 = 1000;
    /**
     * Example: 200.00 × 1.15 gives 230.0000; the product scale is the sum of both scales, so
     * results carry four decimals for inputs with two.
     */
    BigDecimal PERCENTAGE_MULTIPLIER_005 = BigDecimal.valueOf(1.15);
    /**
     * out009 wraps the trimmed input: " ab " gives "<<ab>>".
     */
    String PREFIX_009 = "<<"; //per out009
    String SUFFIX_009 = ">>";

    /**
     * Process parameters according to business rules
     *
     * @param input Input parameter structure
     * @return Result structure
     */
    ParameterResult processParameters(ParameterInput input);

    // ======= INPUT STRUCTURES =======

    /**
     * Input structure for numeric and alphanumeric parameters
     */
    class ParameterInput {
        /**
         * in001 - Numeric 10,0 - Multiplies by 10 and adds 5
         */
        public long in001;

        /**
         * in002 - Numeric 15,2 - Addition of constant
         */
        public BigDecimal in002;

        /**
         * in003 - Numeric 15,2 - Multiplication by itself
         */
        public BigDecimal in003;

        /**
         * in004 - Numeric 10,0 - Subtraction or negation
         */
        public long in004;

        /**
         * in005 - Numeric 15,2 - Percentage increase
         */
        public BigDecimal in005;

        /**
         * in006 - Alphanumeric 30 - Space Trimming and UpperCase
         */
        public String in006;

        /**
         * in007 - Alphanumeric 40 - Reverso
         */
        public String in007;

        /**
         *  in008 - Alphanumeric 5 - Spaces mutation to _
         */
        public String in008;
        /**
         * in009 - Alphanumeric 20 - prefisso inizio e fine
         */
        public String in009;

        /**
         * in010 - Alphanumeric 50 - Tronca al primo spazio
         */
        public String in010;
    }


    /**
     * Output fields filled one to one from ParameterInput by processParameters.
     */
    class ParameterResult {
        /**
         * out001 - Numeric 10,0 - Multiplication and addition
         */
        public long out001;

        /**
         * out002 - Numeric 15,2 - Addition
         */
        public BigDecimal out002;

        /**
         * out003 - Numeric 15,2 - Self-multiplication
         */
        public BigDecimal out003;

        /**
         * out004 - Numeric 10,0 - Subtraction or negation
         */
        public long out004;

        /**
         * out005 - Numeric 15,2 - Percentage increase
         */
        public BigDecimal out005;


        /**
         * out006 - alpha - Uppercase Trim
         */
        public String out006;
        /**
         *out007 - alpha - it mutates a reversal of a string taking this from the input
         */
        public String out007;
        /**
         * out008 - alpha - from input, blank are mutated to `_`.
         */
        public String out008;
        /**
         *  out009 - alpha - typical prefix,suffix.
         */
        public String out009;
        /**
         *out010 - alpha - input truncated at the first space.
         */
        public String out010;
    }
}
