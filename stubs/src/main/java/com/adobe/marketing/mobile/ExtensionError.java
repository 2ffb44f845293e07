/*
 * Stand-in for the host SDK's ExtensionError: the errors this stand-in reports.
 */
package com.adobe.marketing.mobile;

/**
 * The SDK defines many more ExtensionError constants than these two.
 */
public final class ExtensionError {
    public static final ExtensionError UNEXPECTED_ERROR = new ExtensionError(0, "general.unexpected");
    public static final ExtensionError DUPLICATE_NAME = new ExtensionError(2, "extension.dup_name");

    private final int _errorCode;
    private final String _errorName;

    private ExtensionError(final int errorCode, final String errorName) {
        _errorCode = errorCode;
        _errorName = errorName;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorName() {
        return _errorName;
    }
}
