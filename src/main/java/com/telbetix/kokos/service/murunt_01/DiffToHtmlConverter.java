/*
 * Parses a unified diff into typed lines, each carrying its line numbers in the old and new text.
 * It then renders them as rows of a three-column table (expected number, actual number, text)
 * inside a self-contained HTML page with inline CSS. parseDiff's list is the input of
 * createDiffHtml, and createMessagesHtml renders a JSON array as a list on the same page frame.
 * All text put into the page goes through escape.
 */
package com.telbetix.kokos.service.murunt_01;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Turns a unified diff into an HTML page, as a side-by-side line numbered listing like a Git diff
 * (removed lines red, added lines green), or a list of messages into an HTML page.
 */
public class DiffToHtmlConverter {

    /**
     * Captures the start line of the old range (group 1) and of the new range (group 2), ignoring
     * the optional counts: "@@ -12,4 +15,6 @@ f()" gives 12 and 15.
     */
    private static final Pattern HUNK = Pattern.compile("^@@ -(\\d+)(?:,\\d+)? \\+(\\d+)(?:,\\d+)? @@.*$");

    public enum LineType { HEADER, HUNK, ADDED, REMOVED, CONTEXT }

    /** A line of the diff with its line numbers in the expected and actual text (0 when none). */
    public record ParsedLine(LineType type, String text, int expectedLine, int actualLine) {
    }

    private DiffToHtmlConverter() {
    }

    public static List<ParsedLine> parseDiff(String diff) {
        List<ParsedLine> lines = new ArrayList<>();
        // Both counters are set only by a hunk header; lines before any hunk count up from 0, and
        // number() shows 0 as blank.
        int expected = 0;
        int actual = 0;
        for (String line : diff.lines().toList()) {
            Matcher hunk = HUNK.matcher(line);
            // Headers are tested before the single "-" and "+" checks, so "--- a" and "+++ b" are
            // not read as a removed or an added line.
            if (line.startsWith("--- ") || line.startsWith("+++ ")) {
                lines.add(new ParsedLine(LineType.HEADER, line, 0, 0));
            } else if (hunk.matches()) {
                expected = Integer.parseInt(hunk.group(1));
                actual = Integer.parseInt(hunk.group(2));
                lines.add(new ParsedLine(LineType.HUNK, line, 0, 0));
            } else if (line.startsWith("-")) {
                // The line takes the current number, and the post-increment moves the counter on.
                // After "@@ -12 +15 @@", the lines "-a", "+b" and " c" get 12/none, none/15 and
                // 13/16.
                lines.add(new ParsedLine(LineType.REMOVED, line.substring(1), expected++, 0));
            } else if (line.startsWith("+")) {
                lines.add(new ParsedLine(LineType.ADDED, line.substring(1), 0, actual++));
            } else {
                // Any other line counts as context in both texts; its first character, the leading
                // space, is dropped, and an empty line stays empty.
                lines.add(new ParsedLine(LineType.CONTEXT, line.isEmpty() ? "" : line.substring(1), expected++, actual++));
            }
        }
        return lines;
    }

    /** The page of the diff; past maxLines changed (added or removed) lines the rest is cut. */
    public static String createDiffHtml(String title, List<ParsedLine> lines, int maxLines) {
        StringBuilder rows = new StringBuilder();
        // changed counts the changes shown and cut those dropped. Header, hunk and context lines
        // are always kept: with maxLines 2 and four removals in a row, the first two show and cut
        // ends at 2.
        int changed = 0;
        int cut = 0;
        for (ParsedLine line : lines) {
            boolean isChange = line.type() == LineType.ADDED || line.type() == LineType.REMOVED;
            // A maxLines of 0 or less hides every change but keeps all other rows.
            if (isChange && changed >= maxLines) {
                cut++;
                continue;
            }
            if (isChange) {
                changed++;
            }
            // The class names match the page's CSS rules; "ctx" has no rule and keeps the default
            // look.
            String style = switch (line.type()) {
                case HEADER -> "hd";
                case HUNK -> "hk";
                case ADDED -> "add";
                case REMOVED -> "del";
                case CONTEXT -> "ctx";
            };
            // The sign is added back because parseDiff stripped it from the text.
            String sign = switch (line.type()) {
                case ADDED -> "+";
                case REMOVED -> "-";
                default -> "";
            };
            rows.append("<tr class=\"").append(style).append("\"><td>").append(number(line.expectedLine())).append("</td><td>")
                    .append(number(line.actualLine())).append("</td><td><pre>").append(escape(sign + line.text())).append("</pre></td></tr>\n");
        }
        // An empty list gives the no-differences text; a list holding only headers still gets a
        // table.
        String body = lines.isEmpty() ? "<p>No differences.</p>"
                : "<table>\n" + rows + "</table>\n" + (cut > 0 ? "<p>" + cut + " more changed lines not shown.</p>\n" : "");
        return page(title, body);
    }

    public static String createMessagesHtml(String title, JSONArray messages) {
        StringBuilder items = new StringBuilder("<ul>\n");
        for (int i = 0; i < messages.length(); i++) {
            // Each element is turned to text with String.valueOf, so any JSON value type is
            // accepted; an empty array gives an empty list.
            items.append("<li class=\"err\"><pre>").append(escape(String.valueOf(messages.get(i)))).append("</pre></li>\n");
        }
        return page(title, items.append("</ul>\n").toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title><style>"
                + "table{border-collapse:collapse;font-family:monospace}td{padding:0 6px;vertical-align:top}pre{margin:0}"
                + ".add{background:#e6ffec}.del{background:#ffebe9}.hk{background:#ddf4ff}.hd{font-weight:bold}.err{color:#b00}"
                + "</style></head><body>\n<h1>" + escape(title) + "</h1>\n" + body + "</body></html>\n";
    }

    private static String number(int line) {
        return line == 0 ? "" : Integer.toString(line);
    }

    /**
     * "&" must be replaced first; otherwise the "&" of the entities made by the later replacements
     * would itself become "&amp;".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
