package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI's sign-in result: null when the user left the sign-in screen.
 */
public class IdpResponse {
    static final String EXTRA_EMAIL = "extra_idp_response_email";
    static final String EXTRA_ERROR = "extra_idp_response_error";
    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR)) {
            return new IdpResponse(new FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR, ErrorCodes.UNKNOWN_ERROR)));
        }
        // Here a success keeps no e-mail, unlike FirebaseUI's response, which carries the user's
        // e-mail.
        return resultIntent.hasExtra(EXTRA_EMAIL) ? new IdpResponse(null) : null;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
