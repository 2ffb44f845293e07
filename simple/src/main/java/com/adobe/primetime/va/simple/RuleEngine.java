/*
 * Keeps rules under integer names, each a list of predicates and a list of actions that share one
 * context. processRule looks the rule up, resets the context for it, and stops at the first
 * predicate whose result differs from its expected value. Otherwise it calls the engine-wide enter
 * action, then the rule's actions in list order until one asks to stop, then the exit action.
 */
package com.adobe.primetime.va.simple;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Checks each call against the predicates of its rule and, when all hold, runs the enter action,
 * the rule's actions and the exit action.
 */
public class RuleEngine {
    private Logger _logger;
    private String _logTag;
    private HashMap<Integer, Rule> _rules = new HashMap<Integer, Rule>();
    private ICallback _enterAction;
    private ICallback _exitAction;

    private static class Rule {
        String description;
        List<Predicate> predicates;
        List<ICallback> actions;
    }

    /**
     * The enter and exit callbacks start out null; registerEnterExitAction must run before the
     * first processRule whose predicates all pass, since both are called without a check.
     */
    public RuleEngine(Logger logger) {
        _logger = logger;
        _logTag = this.getClass().getSimpleName();
    }

    public static RuleEngineContext createContext() {
        return new RuleEngineContext();
    }

    public static Predicate createPredicate(IPredicate fn, boolean expectedValue, String message) {
        return new Predicate(fn, expectedValue, message);
    }

    /**
     * Both run for every rule whose predicates hold: enter before its actions, exit after them.
     */
    public void registerEnterExitAction(ICallback enterAction, ICallback exitAction) {
        _enterAction = enterAction;
        _exitAction = exitAction;
    }

    /**
     * Registering a name again replaces the earlier rule. The lists are stored by reference, so
     * later changes to them apply to later calls.
     */
    public void registerRule(int ruleName, String description, List<Predicate> predicates, List<ICallback> actions) {
        Rule rule = new Rule();
        rule.description = description;
        rule.predicates = predicates;
        rule.actions = actions;
        _rules.put(ruleName, rule);
    }

    /**
     * Returns false, after logging the message of the first predicate that fails, when the call
     * is refused; true once the actions have run (an action may have stopped the rest).
     */
    public boolean processRule(int ruleName, RuleEngineContext context) {
        // ruleName must be registered; an unknown name leaves rule null and the next lines throw.
        Rule rule = _rules.get(ruleName);
        context.startRule(ruleName);

        for (Predicate predicate : rule.predicates) {
            // Example: a predicate made with expectedValue false refuses the call as soon as fn
            // returns true.
            if (predicate.fn.call(context) != predicate.expectedValue) {
                _logger.error(_logTag, "#processRule: " + rule.description + " - " + predicate.message);
                return false;
            }
        }

        _enterAction.call(context);

        for (ICallback action : rule.actions) {
            // Checked before each action, so a stop set by an action skips only the actions after
            // it.
            if (context.isProcessingStopped()) {
                break;
            }
            action.call(context);
        }

        _exitAction.call(context);

        return true;
    }
}
