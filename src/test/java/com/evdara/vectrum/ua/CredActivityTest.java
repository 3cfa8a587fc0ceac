package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

/**
 * The sign-in screen, CredActivity, with the sign-in stand-in and the server stand-in: the licence
 * server's refusal, and the favourites sync that only an approval reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class CredActivityTest {

    @Test
    public void licenceRefusalApprovesNothingAndInitExits() throws Exception {
        TestSupport.useCache(true, true);
        CredActivity cred = Robolectric.buildActivity(CredActivity.class, credIntent(null)).setup().get();
        signIn(cred);
        // first run: the account is shown and Continue starts the check
        cred.findViewById(R.id.retry_but).performClick();
        View progress = cred.findViewById(R.id.iabprogressBar);
        TestSupport.idleUntil(() -> progress.getVisibility() != View.VISIBLE, 30);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cred);
        assertFalse(cred.isFinishing());
        assertNull(shadowOf(cred).getResultIntent());
        assertEquals("NONE", prefs.getString("USER_PAYLOAD", null));
        // the refusal's message, in the dialog and on the screen
        String message = cred.getString(R.string.payload_not_found);
        assertTrue(shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains(message));
        assertTrue(((TextView) cred.findViewById(R.id.iabmessage)).getText().toString().contains(message));

        // leaving gives the caller no token, and the start-up gate ends there
        cred.onBackPressed();
        Intent result = shadowOf(cred).getResultIntent();
        assertNull(result.getStringExtra("AUTH_TOKEN"));
        InitActivity init = Robolectric.buildActivity(InitActivity.class).create().get();
        shadowOf(init).callOnActivityResult(101, Activity.RESULT_OK, result);
        assertTrue(init.isFinishing());
    }

    @Test
    public void favouritesSyncSavesGroupsAndPurgesDisabledOnes() throws Exception {
        File cache = TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic", "Kyiv Volunteers");
        GroupsCache groups = new GroupsCache(TestSupport.context(), null,
                new File(cache, Utility.DATABASE_FILENAME).getAbsolutePath());
        // a layer the user turned off and zoomed in
        JSONObject basic = groups.getGroup("Vectrum Basic");
        basic.getJSONArray("layers").getJSONObject(0).put("enabled", false).put("zmin", 12);
        groups.saveGroup("Vectrum Basic", basic);

        CredActivity cred = Robolectric.buildActivity(CredActivity.class, credIntent("test-token")).setup().get();
        String email = signIn(cred);
        // joined on the server only: the sync brings it in
        TestSupport.post("/vgroups/smart/joingroup", "EMAIL=" + URLEncoder.encode(email, "UTF-8") + "&GROUPID=4");
        cred.getFavorites();
        // Kyiv Volunteers is private and this user is no member: DISABLED
        TestSupport.idleUntil(() -> !groups.exist("Kyiv Volunteers"), 30);

        assertTrue(groups.exist("Transit Plus"));
        JSONObject layer = groups.getGroup("Vectrum Basic").getJSONArray("layers").getJSONObject(0);
        assertFalse(layer.getBoolean("enabled"));
        assertEquals(12, layer.getInt("zmin"));
        groups.dispose();
        // still behind the licence gate: the sync alone does not let the user through
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(cred.isFinishing());
    }

    @Test
    public void favouritesSyncWithoutDatabaseMakesOne() throws Exception {
        File cache = TestSupport.useCache(true, false);
        CredActivity cred = Robolectric.buildActivity(CredActivity.class, credIntent("test-token")).setup().get();
        signIn(cred);
        cred.getFavorites();
        assertTrue(new File(cache, Utility.DATABASE_FILENAME).exists());
    }

    @Test
    public void signOutAndSilentSignIn() {
        TestSupport.useCache(true, true);
        CredActivity cred = Robolectric.buildActivity(CredActivity.class, credIntent(null)).setup().get();
        signIn(cred);
        // a later run signs in silently and goes on without the sign-in button
        PreferenceManager.getDefaultSharedPreferences(cred).edit().putString("FIRST_RUN", "NO").commit();
        CredActivity later = Robolectric.buildActivity(CredActivity.class, credIntent(null)).setup().get();
        assertEquals(View.GONE, later.findViewById(R.id.sign_in_button).getVisibility());

        // signing out opens the system's settings (10005); back from there, signed out
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(cred.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        cred.findViewById(R.id.sign_out_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(cred).getNextStartedActivityForResult();
        assertEquals(10005, started.requestCode);
        shadowOf(cred).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, cred.findViewById(R.id.sign_in_button).getVisibility());
        CredActivity again = Robolectric.buildActivity(CredActivity.class, credIntent(null)).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.sign_in_button).getVisibility());
    }

    /** CredActivity's start as InitActivity.startCred makes it. */
    private static Intent credIntent(String token) {
        Intent intent = new Intent(TestSupport.context(), CredActivity.class);
        for (String server : new String[]{"AUTH", "LOC", "ITINERARY", "GROUPS"})
            intent.putExtra("com.evdara.vectrum." + server + "_SERVER", TestSupport.SERVER);
        intent.putExtra("com.evdara.vectrum.AUTH_MODE", "MODE_INIT");
        intent.putExtra("AUTH_TOKEN", token);
        return intent;
    }

    /**
     * Signs in through the sign-in button (silent sign-in fails on a fresh device), handing the
     * sign-in screen's result back as the system would; returns the account shown.
     */
    private static String signIn(CredActivity cred) {
        ShadowActivity shadow = shadowOf(cred);
        assertEquals(View.VISIBLE, cred.findViewById(R.id.sign_in_button).getVisibility());
        cred.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(10002, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, shadowOf(hub).getResultIntent());

        String status = ((TextView) cred.findViewById(R.id.status)).getText().toString();
        String prefix = cred.getString(R.string.signed_in_fmt, "");
        assertTrue(status, status.startsWith(prefix) && status.length() > prefix.length());
        return status.substring(prefix.length());
    }
}
