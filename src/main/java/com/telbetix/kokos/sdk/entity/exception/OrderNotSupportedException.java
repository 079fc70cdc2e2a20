/*
 * Checked exception naming an unsupported order and, as given text, the supported orders.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class OrderNotSupportedException extends Exception {

    public OrderNotSupportedException(String operator, String message) {
        super(String.format("Order %s not supported. Orders supported: %s", operator, message));
    }

}
