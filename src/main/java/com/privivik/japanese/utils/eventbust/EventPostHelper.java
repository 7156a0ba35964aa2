package com.privivik.japanese.utils.eventbust;

/**
 * Posted when a social post changes, so every list holding the post with this id can follow.
 */
public class EventPostHelper {
    public enum StateChange {
        REMOVE
    }

    private StateChange state;
    private int id;

    public EventPostHelper(StateChange state, int id) {
        this.state = state;
        this.id = id;
    }

    public StateChange getState() {
        return state;
    }

    public int getId() {
        return id;
    }
}
