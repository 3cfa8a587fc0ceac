package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleSignInOptions (part of the Google sign-in stand-in):
 * records what was asked for; the local sign-in grants it all.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new Scope[]{new Scope("openid"), new Scope("profile")}, null);

    private final Scope[] mScopes;
    private final String mServerClientId;

    private GoogleSignInOptions(Scope[] scopes, String serverClientId) {
        mScopes = scopes;
        mServerClientId = serverClientId;
    }

    public Scope[] getScopeArray() {
        return mScopes.clone();
    }

    public static final class Builder {
        private final List<Scope> mScopes = new ArrayList<>();
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            for (Scope s : options.mScopes)
                mScopes.add(s);
            mServerClientId = options.mServerClientId;
        }

        public Builder requestEmail() {
            mScopes.add(new Scope("email"));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes.toArray(new Scope[0]), mServerClientId);
        }
    }
}
