/*
 * Builds options from scopes; this stub's requestIdToken ignores its client ID, while Play
 * services requests an ID token for it.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleSignInOptions (part of the Google sign-in stand-in):
 * records the scopes asked for; the local sign-in grants them all.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new Scope[]{new Scope("openid"), new Scope("profile")});

    private final Scope[] mScopes;

    private GoogleSignInOptions(Scope[] scopes) {
        mScopes = scopes;
    }

    public Scope[] getScopeArray() {
        return mScopes.clone();
    }

    public static final class Builder {
        private final List<Scope> mScopes = new ArrayList<>();

        public Builder(GoogleSignInOptions options) {
            for (Scope s : options.mScopes)
                mScopes.add(s);
        }

        public Builder requestEmail() {
            mScopes.add(new Scope("email"));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes.toArray(new Scope[0]));
        }
    }
}
