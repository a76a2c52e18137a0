/*
 * Stand-in for Firebase Realtime Database's GenericTypeIndicator (see FirebaseDatabase). GeoFire
 * subclasses it for reads that this app never makes; the class must exist for GeoFire to load.
 */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
