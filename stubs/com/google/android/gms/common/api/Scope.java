package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope (part of the Google sign-in stand-in): an OAuth scope
 * name, which nothing here reads.
 */
public class Scope {

    public Scope(String scopeUri) {
    }
}
