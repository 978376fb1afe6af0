package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth, a sign-in service that cannot be had here. Sign-in is local: an
 * e-mail address signs its user in on this device (the uid derived from the address), kept in the
 * app's private preferences.
 */
public class FirebaseAuth {
    private static final String PREFS = "firebase_auth_standin";
    private final SharedPreferences prefs;

    private FirebaseAuth(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Throws IllegalStateException when the default FirebaseApp was not initialised. */
    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
    }

    public FirebaseUser getCurrentUser() {
        String email = prefs.getString("email", null);
        return email == null ? null : new FirebaseUser(prefs.getString("uid", null), email);
    }

    /** Signs the user with this e-mail address in on this device. */
    public FirebaseUser signInLocally(String email) {
        String uid = UUID.nameUUIDFromBytes(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
        prefs.edit().putString("email", email.trim()).putString("uid", uid).apply();
        return getCurrentUser();
    }
}
