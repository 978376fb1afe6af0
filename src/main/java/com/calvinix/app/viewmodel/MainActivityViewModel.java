package com.calvinix.app.viewmodel;

import android.arch.lifecycle.ViewModel;

/**
 * Keeps, across configuration changes, whether a sign-in flow is running.
 */
public class MainActivityViewModel extends ViewModel {
    private boolean isSigningIn;

    public boolean getIsSigningIn() {
        return isSigningIn;
    }

    public void setIsSigningIn(boolean isSigningIn) {
        this.isSigningIn = isSigningIn;
    }
}
