package com.bribetor.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A mechanism to setup a list of events by type that will fire at some point in the future
 *
 * @param <L> Type to be fired
 */
class ListenerList<L> {

    // Interface to implement to fire off the event
    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    // List of listeners
    private List<L> listenerList = new ArrayList<L>();

    public void add(L listener) {
        // Duplicates are kept, so a listener added twice fires twice; remove drops one occurrence.
        listenerList.add(listener);
    }

    // Call this method to fire the event
    public void fireEvent(FireHandler<L> handler) {
        // Iterating a snapshot lets a listener add or remove listeners while firing; those changes
        // apply from the next fireEvent.
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            handler.fireEvent(l);
        }
    }

    public void remove(L listener) {
        listenerList.remove(listener);
    }

    public List<L> getListenerList() {
        // Returns the live list, so changes made through it affect later firings.
        return listenerList;
    }
}
