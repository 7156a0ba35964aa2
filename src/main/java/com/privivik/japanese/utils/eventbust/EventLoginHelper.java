/*
 * Carries a login or logout state as a small mutable object that code receiving it reads back
 * through getState.
 */
package com.privivik.japanese.utils.eventbust;

public class EventLoginHelper {
    public enum StateChange {
        LOGIN, LOGOUT
    }

    private StateChange state;

    public EventLoginHelper(StateChange state) {
        this.state = state;
    }

    public StateChange getState() {
        return state;
    }

    public void setState(StateChange state) {
        this.state = state;
    }
}
