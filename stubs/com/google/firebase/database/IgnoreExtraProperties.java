/*
 * Stand-in for the Firebase Realtime Database client: no registry reachable here serves
 * firebase-database and its server cannot be had. See FirebaseDatabase.java.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Keys that a class has no field for are ignored when a record is read into it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
