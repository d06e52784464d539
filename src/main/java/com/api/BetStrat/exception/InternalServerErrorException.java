/*
 * Unchecked error carrying a message, thrown when a page can't be read or a result is missing.
 */
package com.api.BetStrat.exception;

public class InternalServerErrorException extends RuntimeException {

    public InternalServerErrorException(String message) {
        super(message);
    }

}
