// Stand-in for the Firebase Realtime Database SDK (firebase-database), used because the Firebase SDK is not
// served here. Marks a getter or public field that setValue must not write.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
