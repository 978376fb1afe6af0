/*
 * The provider list and the Smart Lock flag are ignored in this stub, unlike FirebaseUI, which
 * applies both.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * Stand-in for FirebaseUI auth: the sign-in intent opens {@link SignInActivity}, a small local
 * sign-in screen (e-mail only, no password, no server).
 */
public final class AuthUI {
    private AuthUI() {
    }

    public static AuthUI getInstance() {
        FirebaseApp.getInstance();
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static final class SignInIntentBuilder {
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInActivity.class);
        }
    }
}
