// Plain stand-in for Firebase Authentication: an anonymous sign-in always succeeds on this device.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Never fails here, unlike Firebase.
     */
    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser();
        return new Task<>(new AuthResult(), null);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
