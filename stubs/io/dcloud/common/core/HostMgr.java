package io.dcloud.common.core;

import io.dcloud.common.DHInterface.IMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime's manager that takes the app's and window's numbered events: it
 * keeps each event it is handed, in order, and answers null.
 */
public class HostMgr implements IMgr {
    public static class Event {
        public final MgrType type;
        public final int event;
        public final Object args;

        Event(MgrType type, int event, Object args) {
            this.type = type;
            this.event = event;
            this.args = args;
        }

        @Override
        public String toString() {
            return type + " " + event;
        }
    }

    public final List<Event> events = new ArrayList<Event>();

    @Override
    public Object processEvent(MgrType type, int event, Object args) {
        events.add(new Event(type, event, args));
        return null;
    }
}
