/*
 * Queues commands and runs them at once on the calling thread unless the queue is suspended, which
 * only the constructor can set; resume clears the flag and runs everything held, oldest first.
 * Every public method holds the queue's lock, including while commands run.
 */
package com.adobe.primetime.core.radio;

import java.util.ArrayDeque;

/**
 * Runs commands in the order they were added; while suspended it holds them until resume().
 */
public class CommandQueue {
    private final ArrayDeque<Command> _commands = new ArrayDeque<>();
    private boolean _suspended;

    public CommandQueue() {
        this(false);
    }

    public CommandQueue(boolean suspended) {
        _suspended = suspended;
    }

    public synchronized void addCommand(Command command) {
        _commands.add(command);
        _drain();
    }

    public synchronized boolean isEmpty() {
        return _commands.isEmpty();
    }

    public synchronized void cancelAllCommands() {
        _commands.clear();
    }

    public synchronized void resume() {
        _suspended = false;
        _drain();
    }

    private void _drain() {
        while (!_suspended && !_commands.isEmpty()) {
            // A command that throws has already been removed, so the exception leaves the call and
            // later commands wait for the next add or resume.
            _commands.poll().run();
        }
    }
}
