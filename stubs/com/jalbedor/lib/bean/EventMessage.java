package com.jalbedor.lib.bean;

/**
 * Stand-in for the maker's event bean: one message string posted on EventBus.
 */
public class EventMessage {
    private final String message;

    public EventMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
