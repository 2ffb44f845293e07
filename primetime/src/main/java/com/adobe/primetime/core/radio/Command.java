/*
 * Pairs a callback with its argument for a later call; run hands over that argument, or null if
 * none was given, and returns the callback's result.
 */
package com.adobe.primetime.core.radio;

import com.adobe.primetime.core.ICallback;

public class Command {
    private final ICallback _fn;
    private final Object _params;

    public Command(ICallback fn) {
        this(fn, null);
    }

    public Command(ICallback fn, Object params) {
        _fn = fn;
        _params = params;
    }

    public Object run() {
        return _fn.call(_params);
    }
}
