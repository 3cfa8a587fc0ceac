package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' GoogleSignInClient (part of the Google sign-in stand-in, see
 * GoogleSignIn).
 */
public class GoogleSignInClient {

    private final Activity mActivity;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
    }

    /**
     * Opens SignInHubActivity, which signs in the local account and returns it as its result.
     */
    public Intent getSignInIntent() {
        return new Intent(mActivity, SignInHubActivity.class);
    }

    /**
     * Succeeds with the local account when it was signed in before and not signed out since.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (!GoogleSignIn.isSignedIn())
            return new Task<>(false, null);
        return new Task<>(true, GoogleSignIn.localAccount(mActivity));
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(false);
        return new Task<>(true, null);
    }
}
