package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' GoogleSignIn (Google sign-in is a sign-in service, so it is
 * not rebuilt here). It signs in one local account made from the device's ANDROID_ID, with no
 * network: getSignInIntent opens SignInHubActivity, which hands the account back in its result
 * intent, and getSignedInAccountFromIntent reads it from there. Whether the account is signed in
 * is kept in the app's private preferences, so silentSignIn succeeds after a sign-in and fails
 * after signOut.
 */
public final class GoogleSignIn {

    static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.ID";
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";

    private static final String PREFS = "google_signin_standin";
    private static final String KEY_SIGNED_IN = "signed_in";

    private static Context sContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    /**
     * The account from a sign-in result intent; a failed task when there is none (sign-in
     * cancelled).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null)
            return new Task<>(false, null);
        setSignedIn(true);
        return new Task<>(true, new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /**
     * The device's local account.
     */
    static GoogleSignInAccount localAccount(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty())
            id = "0000000000000000";
        return new GoogleSignInAccount(id, "local." + id + "@device.local", "local-token-" + id);
    }

    static boolean isSignedIn() {
        return sContext != null && prefs().getBoolean(KEY_SIGNED_IN, false);
    }

    static void setSignedIn(boolean signedIn) {
        if (sContext != null)
            prefs().edit().putBoolean(KEY_SIGNED_IN, signedIn).apply();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
