package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope (part of the Google sign-in stand-in): an OAuth scope
 * name.
 */
public class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
