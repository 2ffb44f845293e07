/*
 * Bundles one event dispatcher and one single-thread operation queue, each created once and
 * returned by its getter.
 */
package com.adobe.primetime.va.adb.core;

public class CommCenter {
  private final EventDispatcher _notificationCenter = new EventDispatcher();
  private final OperationQueue _workQueue = new OperationQueue();

  public EventDispatcher getNotificationCenter()
  {
    return _notificationCenter;
  }

  public OperationQueue getWorkQueue()
  {
    return _workQueue;
  }
}
