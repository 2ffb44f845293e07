/*
 * Same call contract as the core ICallback, kept under the radio package.
 */
package com.adobe.primetime.core.radio;

public interface ICallback extends com.adobe.primetime.core.ICallback {
}
