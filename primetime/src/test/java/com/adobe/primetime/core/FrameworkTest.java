/*
 * Exercises the core plugin framework through TestPlugin instances that a Heartbeat wires to one
 * PluginManager. The tests cover event listeners, behaviours that map data from other plugins into
 * a command's params, and disabled plugins. They also cover removal by context, CommandQueue
 * ordering and cancellation, the clock service's pause and resume, and error routing and teardown
 * in Heartbeat. Each test bootstraps the plugins by constructing the Heartbeat before it reaches
 * for manager().
 */
package com.adobe.primetime.core;

import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.core.plugin.ParamMapping;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.core.radio.Command;
import com.adobe.primetime.core.radio.CommandQueue;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.HeartbeatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    /** A plugin that answers "value" from its resolver and records the commands it gets. */
    static class TestPlugin extends BasePlugin {
        /**
         * A copy-on-write list is used because the clock test polls its size while ticks are being
         * added to it.
         */
        final List<Object> received = new CopyOnWriteArrayList<>();
        boolean tornDown;

        TestPlugin(String name) {
            super(name);
            _dataResolver = new ICallback() {
                @Override
                public Object call(Object keys) {
                    Map<String, Object> result = new HashMap<>();
                    // Only the key "value" resolves. A plugin named "source" answers
                    // "source-value", and every other key maps to null.
                    for (String key : (List<String>) keys) result.put(key, key.equals("value") ? _name + "-value" : null);
                    return result;
                }
            };
        }

        /**
         * Registers a command under this plugin, and each param the command receives is stored in
         * received.
         */
        void handle(String command) {
            _pluginManager.comply(this, command, new ICallback() {
                @Override
                public Object call(Object param) {
                    received.add(param);
                    return null;
                }
            });
        }

        PluginManager manager() {
            return _pluginManager;
        }

        /**
         * Exposes the protected _trigger so tests can raise events as this plugin.
         */
        void fire(String event, Object data) {
            _trigger(event, data);
        }

        /**
         * Records teardown so the heartbeat test can confirm destroy reached the plugin.
         */
        @Override
        protected void _teardown() {
            tornDown = true;
        }
    }

    static ICallback recordInto(final List<Object> list) {
        return new ICallback() {
            @Override
            public Object call(Object param) {
                list.add(param);
                return null;
            }
        };
    }

    @Test
    public void behaviourGetsMappedValuesAndPayload() {
        TestPlugin source = new TestPlugin("source");
        TestPlugin sink = new TestPlugin("sink");
        // Constructing the Heartbeat bootstraps both plugins; without it manager() would have
        // nothing to return.
        new Heartbeat(null, Arrays.<IPlugin>asList(source, sink));
        List<Object> heard = new ArrayList<>();
        source.manager().on("source", "go", recordInto(heard), this);
        sink.handle("handleGo");
        // The second mapping names a plugin that doesn't exist, so its param "n" must arrive as
        // null rather than fail the behaviour.
        source.manager().registerBehaviour(new Trigger("source", "go"), sink, "handleGo",
                Arrays.asList(new ParamMapping("source", "value", "v"), new ParamMapping("nobody", "value", "n")));

        source.fire("go", "payload");
        // No behaviour or listener is bound to "other", so neither heard nor sink.received grows.
        source.fire("other", "ignored");

        assertEquals(Arrays.asList("payload"), heard);
        Map<String, Object> params = (Map<String, Object>) sink.received.get(0);
        assertEquals("source-value", params.get("v"));
        assertNull(params.get("n"));
        // The event's payload travels alongside the mapped values under the key "_eventData".
        assertEquals("payload", params.get("_eventData"));
        assertEquals(1, sink.received.size());
    }

    @Test
    public void disabledPluginNeitherAnswersNorRunsBehaviours() {
        TestPlugin source = new TestPlugin("source");
        TestPlugin sink = new TestPlugin("sink");
        new Heartbeat(null, Arrays.<IPlugin>asList(source, sink));
        sink.handle("handleGo");
        source.manager().registerBehaviour(new Trigger("source", "go"), sink, "handleGo", null);

        // Disabling the sink blocks both the behaviour's command and requests for the sink's data.
        sink.disable();
        source.fire("go", null);
        assertTrue(sink.received.isEmpty());
        assertNull(source.manager().request("sink", "value"));
        // An enabled plugin still answers null for a key its resolver doesn't know.
        assertNull(source.manager().request("source", "unknown"));
        assertEquals("source-value", source.manager().request("source", "value"));
    }

    @Test
    public void offWithContextDropsListenersBehavioursAndCommands() {
        TestPlugin source = new TestPlugin("source");
        TestPlugin sink = new TestPlugin("sink");
        new Heartbeat(null, Arrays.<IPlugin>asList(source, sink));
        List<Object> heard = new ArrayList<>();
        source.manager().on("source", "go", recordInto(heard), sink);
        sink.handle("handleGo");
        source.manager().registerBehaviour(new Trigger("source", "go"), sink, "handleGo", null);

        // Passing "*" with the sink as context removes everything registered under that context.
        // That covers the listener, the behaviour and the command, so even a direct command call
        // reaches nothing.
        source.manager().off("*", null, null, sink);
        source.fire("go", null);
        source.manager().command("sink", "handleGo", null);
        assertTrue(heard.isEmpty());
        assertTrue(sink.received.isEmpty());
    }

    @Test
    public void commandQueueRunsInOrderAfterResumeAndDropsOnCancel() {
        final List<Object> ran = new ArrayList<>();
        ICallback record = recordInto(ran);
        // The queue starts held, as the empty list before resume shows.
        CommandQueue queue = new CommandQueue(true);
        queue.addCommand(new Command(record, 1));
        queue.addCommand(new Command(record, 2));
        assertTrue(ran.isEmpty());
        queue.resume();
        // Once resumed, a newly added command runs at once after the queued ones, which gives the
        // order 1, 2, 3.
        queue.addCommand(new Command(record, 3));
        assertEquals(Arrays.<Object>asList(1, 2, 3), ran);

        CommandQueue held = new CommandQueue(true);
        held.addCommand(new Command(record, 4));
        // Cancelling before resume discards the held command, so resuming runs nothing.
        held.cancelAllCommands();
        held.resume();
        assertTrue(held.isEmpty());
        assertEquals(3, ran.size());
    }

    @Test
    public void clockTicksOnlyWhileResumed() throws Exception {
        TestPlugin plugin = new TestPlugin("timed");
        Heartbeat heartbeat = new Heartbeat(null, Arrays.<IPlugin>asList(plugin));
        plugin.handle("tick");
        // The clock named "t" raises "t.tick" from "service.clock", and this behaviour turns each
        // tick into a "tick" command.
        plugin.manager().registerBehaviour(new Trigger("service.clock", "t.tick"), plugin, "tick", null);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "t");
        params.put("interval", 0.02);
        plugin.manager().command("service.clock", "create", params);

        Thread.sleep(100);
        // A newly created clock does not tick until it is resumed.
        assertTrue(plugin.received.isEmpty());

        params.put("reset", true);
        plugin.manager().command("service.clock", "resume", params);
        // The loop polls for up to five seconds for two ticks, so a slow machine doesn't fail the
        // test.
        long end = System.currentTimeMillis() + 5000;
        while (plugin.received.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(plugin.received.size() >= 2);

        plugin.manager().command("service.clock", "pause", params);
        int count = plugin.received.size();
        Thread.sleep(100);
        // After pause the count stays fixed through a further 100 ms.
        assertEquals(count, plugin.received.size());
        heartbeat.destroy();
    }

    @Test
    public void heartbeatRoutesErrorsAndTearsDownPlugins() {
        final List<ErrorInfo> errors = new ArrayList<>();
        TestPlugin plugin = new TestPlugin("failing");
        Heartbeat heartbeat = new Heartbeat(new HeartbeatDelegate() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                errors.add(errorInfo);
            }
        }, Arrays.<IPlugin>asList(plugin));

        // An "error" event from any plugin reaches the HeartbeatDelegate's onError with its
        // ErrorInfo intact.
        plugin.fire("error", new ErrorInfo("bad", "details"));
        assertEquals("details", errors.get(0).getDetails());

        heartbeat.destroy();
        assertTrue(plugin.tornDown);
    }
}
