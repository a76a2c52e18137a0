/*
 * Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The in-memory
 * tree refuses no read or write, so none is ever made; the listeners name the type.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
