/*
 * Checked exception a handler throws to fail a request with a response error code. Every
 * constructor stores a code, and the ones that take none use -32001. getMessage appends that code
 * to the exception's text.
 */
package com.telbetix.jardis.core.lsp.handler;

public class HandlingRequestError extends Exception {

    /**
     * Final and set by every constructor, so it cannot change after creation.
     */
    private final int responseErrorCode;

    /**
     * Sets no message, so getMessage yields "null responseErrorCode: " followed by the code.
     */
    public HandlingRequestError(int responseErrorCode) {
        super();

        this.responseErrorCode = responseErrorCode;
    }

    // -32001: unknown error code
    public HandlingRequestError(String message) {
        this(-32001, message);
    }

    public HandlingRequestError(int responseErrorCode, String message) {
        super(message);

        this.responseErrorCode = responseErrorCode;
    }

    public HandlingRequestError(String message, Throwable cause) {
        this(-32001, message, cause);
    }

    public HandlingRequestError(int responseErrorCode, String message, Throwable cause) {
        super(message, cause);

        this.responseErrorCode = responseErrorCode;
    }

    public HandlingRequestError(Throwable cause) {
        this(-32001, cause);
    }

    public HandlingRequestError(int responseErrorCode, Throwable cause) {
        super(cause);

        this.responseErrorCode = responseErrorCode;
    }

    public int getResponseErrorCode() {
        return responseErrorCode;
    }

    @Override
    public String getMessage() {
        // For example, message "bad" with the default code gives "bad responseErrorCode: -32001";
        // the cause-only constructors take the cause's toString as the message.
        return super.getMessage() + " responseErrorCode: " + responseErrorCode;
    }
}
