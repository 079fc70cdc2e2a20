package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.core.lsp.model.TextEdit;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;
import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The text of a document open in the client, kept in step with its incremental changes.
 */
public class EditingDocument {
    private final String uri;
    private final StringBuilder source;
    /**
     * Set by the thread checking the document and read from others, hence volatile.
     */
    private volatile boolean checkingSyntax;

    EditingDocument(String uri, String text) {
        this.uri = uri;
        // Carriage returns are dropped here, in applyChange and in restoreEditingStatus, so offset
        // treats every line end as the single character \n.
        this.source = new StringBuilder(LspHandlersUtils.removeCarriageReturn(text));
    }

    public StringBuilder getSource() {
        return source;
    }

    public boolean isCheckingSyntax() {
        return checkingSyntax;
    }

    void setCheckingSyntax(boolean checkingSyntax) {
        this.checkingSyntax = checkingSyntax;
    }

    /**
     * Replaces the range with the text; without a range the text is the whole document.
     */
    synchronized void applyChange(Range range, String text) {
        text = LspHandlersUtils.removeCarriageReturn(text);
        if (range == null) {
            source.setLength(0);
            source.append(text);
        } else {
            // Both offsets are computed against the text as it was before this replace.
            source.replace(offset(range.getStart()), offset(range.getEnd()), text);
        }
    }

    /**
     * Takes again the text of the file, after it changed outside the editor.
     */
    public synchronized void restoreEditingStatus() throws IOException {
        String text = JarikoUtils.readUri(URI.create(uri));
        source.setLength(0);
        source.append(LspHandlersUtils.removeCarriageReturn(text));
    }

    /**
     * Asks the client to format the lines from start to end: each is trimmed and indented by two
     * spaces, except blank lines and ** directives.
     */
    public void formatLines(Context context, int start, int end) throws IOException {
        List<String> lines = source.toString().lines().collect(Collectors.toList());
        // end is capped at the last line; start is used as given.
        int last = Math.min(end, lines.size() - 1);
        String formatted = IntStream.rangeClosed(start, last).mapToObj(i -> {
            String line = lines.get(i).strip();
            return line.isEmpty() || line.startsWith("**") ? line : "  " + line;
        }).collect(Collectors.joining("\n"));
        // The edit runs from the start of line start to the end of line last, so the \n after the
        // last line is kept.
        sendApplyEdit(context, new Range(new Position(start, 0), new Position(last, lines.get(last).length())), formatted);
    }

    /**
     * Asks the client to replace the range of this document with the text.
     */
    public void sendApplyEdit(Context context, Range range, String text) throws IOException {
        WorkspaceEdit edit = new WorkspaceEdit();
        edit.setChanges(Map.of(uri, List.of(new TextEdit(range, text))));
        // The client's answer is ignored; this does not wait for the edit to be applied.
        context.sendRequestMessage("workspace/applyEdit", Map.of("edit", edit), responseMessage -> {
        });
    }

    /**
     * A line past the last maps to the end of the text. A character past the line's end runs into
     * the next line, capped at the length: in "ab\ncd", (1, 1) is 4 and (5, 0) is 5.
     */
    private int offset(Position position) {
        int offset = 0;
        for (int line = 0; line < position.getLine(); line++) {
            int newLine = source.indexOf("\n", offset);
            if (newLine < 0) {
                return source.length();
            }
            offset = newLine + 1;
        }
        return Math.min(offset + position.getCharacter(), source.length());
    }
}
