/*
 * Single-method condition that RuleEngine tests before a rule's actions run.
 */
package com.adobe.primetime.va.simple;

/**
 * A condition of a rule. It is called with the RuleEngineContext of the call being checked.
 */
public interface IPredicate {
    boolean call(Object data);
}
