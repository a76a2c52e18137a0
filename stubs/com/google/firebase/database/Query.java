/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): reads and listens at
 * one path of the in-memory tree.
 */
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** Hears the current value once, later, and again on every change at this path or below. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(path, listener);
        return listener;
    }

    /** Hears the value once, later. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addSingleListener(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void keepSynced(boolean keepSynced) {
        // The whole tree is held in memory, so every path is always in sync.
    }
}
