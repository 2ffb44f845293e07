/*
 * One-method callback the plugin core uses for listeners, commands and data resolvers.
 */
package com.adobe.primetime.core;

public interface ICallback {
    Object call(Object param);
}
