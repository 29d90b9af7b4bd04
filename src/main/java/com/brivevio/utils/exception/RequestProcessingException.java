/*
 * Unchecked; tests expect doPost to throw it on send failures, bad statuses or unverifiable
 * replies.
 */
package com.brivevio.utils.exception;

public class RequestProcessingException extends RuntimeException {

    public RequestProcessingException(String message) {
        super(message);
    }

    public RequestProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
