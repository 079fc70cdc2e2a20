package com.telbetix.kokos.copy.da8;

/**
 * The DA8 routines: a date is set up from its input form, moved by the codes of the call, and given
 * back in the output format with its calendar information.
 */
public interface DA8 {

    /**
     * Sets the date: the alphanumeric value when not blank (its separators ignored), else the numeric
     * one, read in the input format (*YYMD when blank). A missing or invalid date raises the indicator.
     */
    void setupDate(String inputFormat, String outputFormat, String separator, String alphanumericDate, long numericDate);

    /** Applies a code to the date: SG shifts it by days, SM by months (param "-" backwards), R only informs. */
    void performAction(String code, String param, long quantity);

    /**
     * Reflects the last setupDate and the actions since; a failed setupDate clears the date,
     * giving returnCode "1".
     */
    DA8Output getOutput();

    /** The date as transformed, with its information; returnCode "1" when there is no valid date. */
    record DA8Output(
            String dateTransformedAlphanumeric,
            String dateTransformedNumeric,
            long dayOfYear,
            long dayOfMonth,
            long numberDayOfWeek,
            String descriptionDayOfWeek,
            long month,
            String descriptionMonth,
            long week,
            long yearOfWeek,
            long year,
            long progressiveFrom1904,
            String returnCode) {
    }
}
