/*
 * Walks the text from left to right, reading one keyword and its bracketed value at a time and
 * storing each into a LegacyFun by keyword. closingBracket finds the bracket that ends each value,
 * and assign routes the value to its setter. A repeated keyword overwrites the earlier value, and
 * the result must hold an F part.
 */
package com.telbetix.kokos.sdk.fun;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;

/**
 * Parses the text form of a FUN, e.g. "F(EXB;SERVICE;METHOD) 1(CN;COL;ACME) INPUT(A(1) B(2))".
 * Each part is a keyword followed by a bracketed value; brackets inside a value must balance, so a
 * value may hold further keyword(value) pairs or a whole FUN. The text "PING" alone is a ping.
 */
public class LegacyFunParser {

    public LegacyFun parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Empty FUN");
        }
        LegacyFun fun = new LegacyFun();
        // PING is matched ignoring case and surrounding spaces, and it returns before any F part
        // is required.
        if (text.trim().equalsIgnoreCase("PING")) {
            fun.setPing(true);
            return fun;
        }
        int i = 0;
        int length = text.length();
        while (i < length) {
            while (i < length && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= length) {
                break;
            }
            // The keyword is everything up to the next '(' and is trimmed only at its ends. For
            // example, "1 (CN;COL;X)" gives keyword "1".
            int open = text.indexOf('(', i);
            if (open < 0) {
                throw new IllegalArgumentException("Malformed FUN, '(' expected after '" + text.substring(i) + "': " + text);
            }
            String keyword = text.substring(i, open).trim().toUpperCase();
            int close = closingBracket(text, open);
            String value = text.substring(open + 1, close);
            assign(fun, keyword, value, text);
            // Parsing resumes right after the matching bracket, so brackets nested inside a value
            // are never read as parts.
            i = close + 1;
        }
        // Only F sets funzione. F() with an empty value sets it to the empty string, which passes
        // this check.
        if (fun.getFunzione() == null) {
            throw new IllegalArgumentException("Malformed FUN, F(...) missing: " + text);
        }
        return fun;
    }

    /**
     * Depth is counted from the opening bracket itself. For "INPUT(A(1) B(2))" it goes 1, 2, 1, 2,
     * 1, 0, and the last ')' is returned.
     */
    private static int closingBracket(String text, int open) {
        int depth = 0;
        for (int j = open; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return j;
                }
            }
        }
        throw new IllegalArgumentException("Malformed FUN, unbalanced brackets: " + text);
    }

    private static void assign(LegacyFun fun, String keyword, String value, String text) {
        switch (keyword) {
            case "F" -> {
                // The limit of -1 keeps trailing empty fields, so "EXB;SERVICE;" yields three
                // parts with an empty metodo.
                String[] parts = value.split(";", -1);
                fun.setProgramma(part(parts, 0));
                fun.setFunzione(part(parts, 1));
                fun.setMetodo(part(parts, 2));
            }
            case "1", "2", "3", "4", "5", "6" -> {
                // The limit of 3 leaves any further semicolons inside the code, so "CN;COL;A;B"
                // gives code "A;B".
                String[] parts = value.split(";", 3);
                TelbetixObject object = new TelbetixObject();
                object.setType(part(parts, 0));
                object.setParameter(part(parts, 1));
                object.setCode(part(parts, 2));
                // Keyword "1" fills slot 0, up to "6" in slot 5, matching the six slots of
                // LegacyFun.
                fun.setTelbetixObjs(Integer.parseInt(keyword) - 1, object);
            }
            case "P" -> fun.setParametro(value);
            case "INPUT" -> fun.setInput(value);
            case "SG" -> fun.setSetupGrafico(value);
            case "SS" -> fun.setSetupSetup(value);
            case "G" -> fun.setGraphicMode(value);
            case "CRO" -> fun.setCro(value);
            case "NOTIFY" -> fun.setNotify(value);
            default -> throw new IllegalArgumentException("Malformed FUN, unknown part '" + keyword + "': " + text);
        }
    }

    /**
     * A missing field reads as the empty string, not null. For example, F(EXB) gives programma EXB
     * with empty funzione and metodo.
     */
    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }
}
