/*
 * Parks operations under a key until a data_response event carries that key in its what field,
 * then runs them in the order registered, on the thread that dispatched the event.
 */
package com.adobe.primetime.va.adb.core;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Deferrable
{
  private final CommCenter _commCenter;
  private final HashMap<String, ArrayList<Operation>> _deferredOps;

  protected Deferrable(CommCenter commCenter)
  {
    _commCenter = commCenter;
    _deferredOps = new HashMap<String, ArrayList<Operation>>();
    _commCenter.getNotificationCenter().addListener("data_response", _onDataResponse);
  }

  protected void registerDeferred(Operation deferred, String what)
  {
    if(!_deferredOps.containsKey(what)) {
      _deferredOps.put(what, new ArrayList<Operation>());
    }

    _deferredOps.get(what).add(deferred);
  }

  /**
   * Unregisters the listener so later responses no longer reach this object, and drops all parked
   * operations.
   */
  protected void destroy()
  {
    _commCenter.getNotificationCenter().removeListener("data_response", _onDataResponse);
    _deferredOps.clear();
  }

  private void _executeDeferred(EventData eventData)
  {
    String what = eventData.getString("what");
    if(_deferredOps.containsKey(what)) {
      for(Operation deferred : _deferredOps.get(what)) {
        deferred.data = eventData;
        // Runs synchronously here rather than through the work queue.
        deferred.run();
      }

      // Removing the key after the loop means operations parked before a response are run by that
      // response only.
      _deferredOps.remove(what);
    }
  }

  private final IEventListener _onDataResponse = new IEventListener()
  {
    @Override
    public void onEvent(IEvent event)
    {
      _executeDeferred(event.getData());
    }
  };
}
