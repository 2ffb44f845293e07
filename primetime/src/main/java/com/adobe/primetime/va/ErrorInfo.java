/*
 * Immutable pair of an error message and its details, as handed to the delegates' onError methods.
 */
package com.adobe.primetime.va;

public class ErrorInfo {
    private final String _message;
    private final String _details;

    public ErrorInfo(String message, String details) {
        _message = message;
        _details = details;
    }

    public String getMessage() {
        return _message;
    }

    public String getDetails() {
        return _details;
    }
}
