/*
 * Stand-in for the Firebase Realtime Database client: no registry reachable here serves
 * firebase-database and its server cannot be had. See FirebaseDatabase.java.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
