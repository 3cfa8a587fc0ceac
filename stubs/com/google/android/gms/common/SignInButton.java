package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play services' SignInButton (part of the Google sign-in stand-in): a plain
 * button labelled "Sign in".
 */
public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }

    public void setSize(int buttonSize) {
    }

    public void setScopes(Scope[] scopes) {
    }
}
