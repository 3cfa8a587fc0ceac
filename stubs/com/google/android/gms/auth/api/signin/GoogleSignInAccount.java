package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInAccount (part of the Google sign-in stand-in):
 * the local account the stand-in signs in.
 */
public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String id, String email, String idToken) {
        mId = id;
        mEmail = email;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
