/*
 * Routes events to listeners by type string: addListener and removeListener edit a map of per-type
 * listener lists under a lock, and dispatchEvent calls each listener for the event's type on the
 * caller's thread.
 */
package com.adobe.primetime.va.adb.core;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher
{
  private static final String LOG_TAG = EventDispatcher.class.getSimpleName();

  private final HashMap<String, CopyOnWriteArrayList<IEventListener>> _listeners;

  public EventDispatcher()
  {
    _listeners = new HashMap<String, CopyOnWriteArrayList<IEventListener>>();
  }



  public void addListener(String type, IEventListener listener)
  {
    synchronized (_listeners)
    {
      CopyOnWriteArrayList<IEventListener> list = _listeners.get(type);
      if (list == null)
      {
        list = new CopyOnWriteArrayList<IEventListener>();
        _listeners.put(type, list);
      }

      list.add(listener);
    }
  }

  public void removeListener(String type, IEventListener listener)
  {
    synchronized (_listeners)
    {
      CopyOnWriteArrayList<IEventListener> list = _listeners.get(type);
      if (list == null)
      {
        return;
      }

      list.remove(listener);

      if (list.size() == 0)
      {
        // Dropping empty lists keeps the map free of types that have no listeners.
        _listeners.remove(type);
      }
    }
  }

  public void dispatchEvent(IEvent event)
  {
    if (event == null)
    {
      Log.e(LOG_TAG, "Event cannot be NULL");
      return;
    }

    String type = event.getType();
    CopyOnWriteArrayList<IEventListener> list;
    synchronized (_listeners)
    {
      // Only the lookup is locked; the copy-on-write list lets listeners add or remove listeners
      // during the loop, since the loop walks a snapshot.
      list = _listeners.get(type);
    }

    if (list == null)
    {
      return;
    }

    for (IEventListener listener : list)
    {
      listener.onEvent(event);
    }
  }

  public void dispose()
  {
    synchronized (_listeners) {
      _listeners.clear();
    }
  }
}
