/*
 * Checked exception naming an unsupported operator; the two-argument form appends the supported
 * operators as given text.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class OperatorNotSupportedException extends Exception {

    public OperatorNotSupportedException(String operator) {
        super(String.format("Operator %s not supported", operator));
    }

    public OperatorNotSupportedException(String operator, String message) {
        super(String.format("Operator %s not supported. Operators supported: %s", operator, message));
    }

}
