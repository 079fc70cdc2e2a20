/*
 * Keeps one date between calls: setupDate parses it, performAction moves it and getOutput renders
 * it in the output format with its calendar details. The date, output format and separator are
 * shared fields, so setupDate has to come first; before it, or after a failed setup, performAction
 * raises the indicator for any code but blank or R, and getOutput gives returnCode "1". Every
 * failure is signalled by throwing TurnOnIndicatorException.
 */
package com.telbetix.kokos.copy.da8;

import com.telbetix.kokos.util.exceptions.TurnOnIndicatorException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.Locale;
import java.util.Map;

public class DA8Impl implements DA8 {

    /** The date formats: the order of year, month and day, and the year's digits. */
    private static final Map<String, String[]> FORMATS = Map.of(
            "*YYMD", new String[]{"uuuu", "MM", "dd"},
            "*DMYY", new String[]{"dd", "MM", "uuuu"},
            "*MDYY", new String[]{"MM", "dd", "uuuu"},
            "*YMD", new String[]{"uu", "MM", "dd"},
            "*DMY", new String[]{"dd", "MM", "uu"},
            "*MDY", new String[]{"MM", "dd", "uu"});
    private static final String DEFAULT_FORMAT = "*YYMD";
    private static final LocalDate BASE_1904 = LocalDate.of(1904, 1, 1);

    private LocalDate date;
    private String outputFormat = DEFAULT_FORMAT;
    private String separator = "";

    @Override
    public void setupDate(String inputFormat, String outputFormat, String separator, String alphanumericDate, long numericDate) {
        String input = inputFormat.isBlank() ? DEFAULT_FORMAT : inputFormat;
        // A blank output format takes the input format, itself already defaulted to *YYMD.
        this.outputFormat = outputFormat.isBlank() ? input : outputFormat;
        this.separator = separator;
        // Cleared before parsing so a failed setup leaves no earlier date behind.
        this.date = null;
        String[] parts = format(input);
        // Called only to raise the indicator now for an unknown output format, not later in
        // getOutput.
        format(this.outputFormat);
        // Separators are dropped, so "25/12/2024" becomes "25122024".
        String digits = alphanumericDate.isBlank() ? Long.toString(numericDate) : alphanumericDate.replaceAll("\\D", "");
        int length = String.join("", parts).length();
        if (numericDate == 0 && alphanumericDate.isBlank()) {
            throw new TurnOnIndicatorException("No date given");
        }
        // Left-pads with zeros to the pattern's length, e.g. numeric 1012024 with *DMYY (8 digits)
        // becomes "01012024", 1 January 2024.
        digits = "0".repeat(Math.max(0, length - digits.length())) + digits;
        try {
            // STRICT rejects impossible days such as 31 April instead of adjusting them; "uu"
            // years fall in 2000–2099.
            date = LocalDate.parse(digits, DateTimeFormatter.ofPattern(String.join("", parts)).withResolverStyle(ResolverStyle.STRICT));
        } catch (DateTimeParseException e) {
            throw new TurnOnIndicatorException("Invalid date '" + digits + "' for format " + input);
        }
    }

    @Override
    public void performAction(String code, String param, long quantity) {
        if (code.isBlank() || code.equals("R")) {
            return;
        }
        if (date == null) {
            throw new TurnOnIndicatorException("No date to apply " + code + " to");
        }
        // Only a param of "-", once trimmed, turns the quantity negative.
        long amount = "-".equals(param.trim()) ? -quantity : quantity;
        switch (code) {
            case "SG" -> date = date.plusDays(amount);
            // plusMonths keeps the date valid, e.g. 31 January 2024 plus 1 month gives 29 February
            // 2024.
            case "SM" -> date = date.plusMonths(amount);
            default -> throw new TurnOnIndicatorException("Unknown code " + code);
        }
    }

    @Override
    public DA8Output getOutput() {
        if (date == null) {
            return new DA8Output("", "", 0, 0, 0, "", 0, "", 0, 0, 0, 0, "1");
        }
        String[] parts = format(outputFormat);
        StringBuilder alphanumeric = new StringBuilder();
        StringBuilder numeric = new StringBuilder();
        // Each part is formatted on its own, with the separator only between parts, e.g. *DMY with
        // "/" on 29 February 2024 gives "29/02/24" and "290224".
        for (int i = 0; i < parts.length; i++) {
            String part = DateTimeFormatter.ofPattern(parts[i]).format(date);
            alphanumeric.append(i > 0 ? separator : "").append(part);
            numeric.append(part);
        }
        return new DA8Output(
                alphanumeric.toString(),
                numeric.toString(),
                date.getDayOfYear(),
                date.getDayOfMonth(),
                date.getDayOfWeek().getValue(),
                capitalized(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ITALIAN)),
                date.getMonthValue(),
                capitalized(date.getMonth().getDisplayName(TextStyle.FULL, Locale.ITALIAN)),
                date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR),
                date.get(IsoFields.WEEK_BASED_YEAR),
                date.getYear(),
                ChronoUnit.DAYS.between(BASE_1904, date),
                "");
    }

    private static String[] format(String name) {
        String[] parts = FORMATS.get(name);
        if (parts == null) {
            throw new TurnOnIndicatorException("Unknown date format " + name);
        }
        return parts;
    }

    private static String capitalized(String text) {
        // Upper-cases the first letter of the Italian name, e.g. "lunedì" becomes "Lunedì".
        return text.substring(0, 1).toUpperCase(Locale.ITALIAN) + text.substring(1);
    }
}
