/*
 * Immutable pair of an error message and its stack trace as text, both fixed by the constructor
 * and only read afterwards.
 */
package br.telnerio.ewok.model;

public class ExceptionResponse {

    private final String message;
    private final String stackTrace;

    public ExceptionResponse(final String message, final String stackTrace) {
        this.message = message;
        this.stackTrace = stackTrace;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
