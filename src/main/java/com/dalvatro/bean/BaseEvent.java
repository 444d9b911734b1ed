package com.dalvatro.bean;

/**
 * EventBus message: an event code with an optional text.
 */
public class BaseEvent {
    private int event;
    private String message;

    public BaseEvent(int event, String message) {
        this.event = event;
        this.message = message;
    }

    public int getEvent() {
        return event;
    }

    public String getMessage() {
        return message;
    }
}
