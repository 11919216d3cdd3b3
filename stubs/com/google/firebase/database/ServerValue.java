/*
 * Stand-in for the Firebase Realtime Database client: no registry reachable here serves
 * firebase-database and its server cannot be had. See FirebaseDatabase.java.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Written anywhere in a value, it is stored as the current time in milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
