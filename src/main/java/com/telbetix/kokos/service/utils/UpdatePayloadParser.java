/*
 * Turns a Fun's text into update payloads. parse takes the operation from the bracketed OP key in
 * INPUT, plus before and after values; parseInit takes only the operation from P.
 */
package com.telbetix.kokos.service.utils;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.updatedatatable.UpdateDataTablePayload;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.UpdatePayload;
import com.telbetix.kokos.sdk.util.UpdatePayloadOperation;
import com.telbetix.kokos.sdk.util.UpdatePayloadUtils;

public final class UpdatePayloadParser {

    /**
     * Key whose bracketed value names the operation, in both INPUT and P.
     */
    private static final String OP = "OP";

    private UpdatePayloadParser() {
    }

    public record InitUpdateDataTablePayload(UpdatePayloadOperation operation) {
    }

    public static UpdateDataTablePayload parse(Fun fun) {
        // isBlank also rejects whitespace-only input, so parsePayload only sees text with content.
        if (fun.getINPUT().isBlank()) {
            throw new IllegalArgumentException("Update payload input is required");
        }

        return parsePayload(fun.getINPUT());
    }

    private static UpdateDataTablePayload parsePayload(String row) {
        final UpdatePayloadOperation operation = UpdatePayloadOperation.fromString(
                RegexManager.getValueOfSpecificKeyValueBetweenBrackets(row, OP)
        );

        final UpdatePayload rowPayload = UpdatePayloadUtils.parseUpdateString(row);
        // The first constructor argument stays null; only operation, before and after come from
        // the text.
        return new UpdateDataTablePayload(null, operation, rowPayload.getBefore(), rowPayload.getAfter());
    }

    public static InitUpdateDataTablePayload parseInit(Fun fun) {
        // Unlike parse, only a zero-length P returns null; whitespace-only P still reaches the OP
        // lookup.
        if (fun.getP().isEmpty()) {
            return null;
        }
        final UpdatePayloadOperation operation = UpdatePayloadOperation.fromString(
                RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getP(), OP)
        );

        return new InitUpdateDataTablePayload(operation);
    }
}
