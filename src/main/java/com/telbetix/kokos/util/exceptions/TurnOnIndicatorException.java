/*
 * Unchecked exception that carries only a message, which it hands straight to RuntimeException.
 */
package com.telbetix.kokos.util.exceptions;

public class TurnOnIndicatorException extends RuntimeException {
    public TurnOnIndicatorException(String message){
        super(message);
    }
}
