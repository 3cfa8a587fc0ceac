package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play services' sign-in screen (part of the Google sign-in stand-in, see
 * GoogleSignIn): shows nothing, signs in the device's local account and finishes with it in the
 * result intent (RESULT_OK).
 */
public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignIn.localAccount(this);
        Intent result = new Intent();
        result.putExtra(GoogleSignIn.EXTRA_ID, account.getId());
        result.putExtra(GoogleSignIn.EXTRA_EMAIL, account.getEmail());
        result.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, account.getIdToken());
        setResult(RESULT_OK, result);
        finish();
    }
}
