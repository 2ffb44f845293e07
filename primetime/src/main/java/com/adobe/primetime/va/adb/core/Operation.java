/*
 * Runnable carrying an EventData field that Deferrable fills before running it.
 */
package com.adobe.primetime.va.adb.core;

public abstract class Operation implements Runnable {

  public EventData data;
}
