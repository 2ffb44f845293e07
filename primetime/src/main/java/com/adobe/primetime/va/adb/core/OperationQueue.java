/*
 * Runs submitted operations one at a time, in submission order, on a single background thread
 * until destroyed.
 */
package com.adobe.primetime.va.adb.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OperationQueue {
  private final ExecutorService executorService;
  private Boolean _isDestroyed = false;

  public OperationQueue() {
    executorService = Executors.newSingleThreadExecutor();
  }

  public synchronized void addOperation(Operation operation) {
    if (_isDestroyed) {
      Logger.warn(this, "#addOperation() > Cannot add new operation. This operation queue has been destroyed.");
      return;
    }

    executorService.submit(operation);
  }

  public synchronized void destroy() {
    if(_isDestroyed) {
      Logger.warn(this, "#destroy() > Operation queue already destroyed.");
      return;
    }

    _isDestroyed = true;
    // shutdownNow discards queued operations and interrupts the running one; later addOperation
    // calls are refused by the flag set above.
    executorService.shutdownNow();
  }
}
