/*
 * Immutable triple of a condition, the result it must return, and the log text used when it does
 * not.
 */
package com.adobe.primetime.va.simple;

/**
 * A rule's condition: the rule goes on only while fn returns expectedValue. message is logged
 * when it does not.
 */
public class Predicate {
    final IPredicate fn;
    final boolean expectedValue;
    final String message;

    Predicate(IPredicate fn, boolean expectedValue, String message) {
        this.fn = fn;
        this.expectedValue = expectedValue;
        this.message = message;
    }
}
