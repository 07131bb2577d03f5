// Plain stand-in for Firebase Authentication's signed-in user, here always an anonymous one.
package com.google.firebase.auth;

public class FirebaseUser {
}
