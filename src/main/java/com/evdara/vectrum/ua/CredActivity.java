/*
 * Gets a login for the caller. It signs the user in with a Google account, silently first and then
 * through the sign-in screen if needed. It posts the account identity and any stored payload to an
 * auth server, and after a verified answer it merges the favourite groups from a groups server
 * into the local group and data caches. The flow runs onCreate, refreshSignIn, handleSignInResult,
 * updateUI, checkPayload, checkCredentials, getFavorites, userAuthenticated and terminate, which
 * returns the auth token and email with RESULT_OK. flow_tag records what the retry button will do
 * next, and the USER_PAYLOAD and PRODUCT preferences carry the payload from one run to the next.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.evdara.vectrum.ua.utils.Configuration;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the receiver listener so connectivity changes can mark a running request as
 * interrupted. The listener is attached in onResume and removed in onPause.
 */
public final class CredActivity extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    // [START declare_auth]
    private String uAccount;
    /**
     * Google account id, set in handleSignInResult and sent as UID.
     */
    private String uID;
    /**
     * ID token from the signed-in account, sent as UID_TOKEN to the auth server.
     */
    private String uIDtoken;
    /**
     * Read once in onCreate from Settings.Secure and sent as ANDROID_ID with each credential
     * check.
     */
    private String androidid;

    // [END declare_auth]
    private ImageView cred_icon;
    private TextView mStatusTextView;
    private Button mSignOutButton;
    private SignInButton mSignInButton;
    /**
     * Main content, hidden while the wait screen (cred_icon alone) is shown.
     */
    private LinearLayout screenMain;
    /**
     * Holds the status text and the sign-in and sign-out buttons. It is shown on first run or when
     * signed out, and hidden once a check starts.
     */
    private RelativeLayout mSignInGroup;
    /**
     * Running log. Messages are appended with a leading newline, and only onCreate clears it.
     */
    private TextView iabmess;
    private Button retryBut;
    private ProgressBar mPB;

    /**
     * Set by isOnline and by the receiver callbacks.
     */
    private boolean iConnected = false;
    /**
     * Reset to false before each request and set true by networkUnavailable. The failure handlers
     * read it to choose between the lost-connection toast and the retry-later toast.
     */
    private boolean iInterrupted = false;

    private NetworkStateReceiver networkStateReceiver;

    //Shared Preferences (Settings)
    private SharedPreferences prefs;

    /**
     * True when the FIRST_RUN preference is missing or "YES". It makes updateUI wait for a tap on
     * the continue button instead of checking at once.
     */
    private boolean first_run = false;

    private GoogleSignInClient mSignInClient;

    /**
     * Base URL from the calling intent. "/VectrumG_Auth/auth" is appended to it in
     * checkCredentials.
     */
    private String auth_server_addr = "";
    private String groups_server_addr = "";
    /**
     * Starts as the caller's AUTH_TOKEN extra. It is replaced only when the auth response carries
     * AUTH_TOKEN, and it is handed back in terminate.
     */
    private String auth_token = null;
    /**
     * Set from the signed-in account and returned as EMAIL. It stays null if sign-in never
     * succeeds.
     */
    private String user_email = null;
    private String auth_mode = "";

    /**
     * Cached favourite groups, looked up and removed by group name in getFavorites. getFavorites
     * replaces it with the contents of gcache.
     */
    private TreeMap<String, UserGroup> fav_groups_map;

    //Client
    private String mDevPayload;
    private List<String> skuList = new ArrayList<>();
    /**
     * Product from the PRODUCT preference, or "NONE". A PRODUCT field in the auth response
     * overwrites it.
     */
    private String SKU_SUB = "";
    /**
     * Null when the tile cache folder is missing or vectrum.db can be neither found nor created.
     */
    private GroupsCache gcache;
    private DataCache mDataCache;
    /**
     * Pending action for the retry button. -1 ignores taps, while 0 and 1 both rerun checkPayload
     * and differ only in the log line. handleSignInResult sets 1 on first run and 0 otherwise.
     */
    private int flow_tag = -1;
    /**
     * Gate for userAuthenticated. It is cleared at the start of every credential check and set
     * only by a successful auth response.
     */
    private boolean approved = false;
    private int expireIn = 0;
    /**
     * True when the product equals Utility.PRODUCTS.get(3). A verified subscriber gets the auth_ok
     * toast.
     */
    private boolean mSubscribed = false;
    /**
     * Kept so onPause can dismiss it before the window goes away.
     */
    private AlertDialog warnDialog;

    /**
     * The order matters here. Preferences, intent extras, caches, views and the sign-in client are
     * all set up before refreshSignIn, because its completion callback uses every one of them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cred);
        // Touches outside the activity window do not finish it, so the caller gets its result only
        // through terminate.
        setFinishOnTouchOutside(false);

        fav_groups_map = new TreeMap<>();

        networkStateReceiver = new NetworkStateReceiver();

        // Shared Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key gives "NONE". For example, "NONE" or "YES" makes first_run true, and any
        // other stored value such as "NO" makes it false.
        final String first_run_v = prefs.getString("FIRST_RUN", "NONE");
        first_run = (first_run_v.equals("NONE") || first_run_v.equals("YES"));

        //get incomming intent data
        Intent callingIntent = getIntent();
        //get arguments
        auth_server_addr = callingIntent.getStringExtra("com.evdara.vectrum.AUTH_SERVER");
        // getStringExtra gives null for any of these extras the caller did not set.
        groups_server_addr = callingIntent.getStringExtra("com.evdara.vectrum.GROUPS_SERVER");
        auth_token = callingIntent.getStringExtra("AUTH_TOKEN");
        auth_mode = callingIntent.getStringExtra("com.evdara.vectrum.AUTH_MODE");

        // The caches open when vectrum.db exists in the tile cache folder or can be made there
        // (GroupsCache creates it). Otherwise gcache stays null and mDataCache is set to null.
        String tileCachePath = Configuration.getInstance().getVectrumTileCache().getAbsolutePath();
        // Cache size limit that is passed on to DataCache below.
        long msize = Configuration.getInstance().getTileFileSystemCacheMaxBytes();
        File f = new File(tileCachePath);
        if (f.exists()) {
            File f2 = new File(f, "vectrum.db");
            // Both caches open on the same vectrum.db file.
            if (f2.exists() || f.canWrite()) {
                //Groups Cache
                gcache = new GroupsCache(this, null, f2.getAbsolutePath());
                //Data Cache
                mDataCache = new DataCache(this, null, f2.getAbsolutePath());
                // Applies the tile cache byte limit to the data cache.
                mDataCache.setCacheSize(msize);
            } else
                mDataCache = null;
        } else {
            mDataCache = null;
        }

        screenMain = (LinearLayout) findViewById(R.id.purchase_layout);
        cred_icon = (ImageView) findViewById(R.id.cred_view);
        mStatusTextView = (TextView) findViewById(R.id.status);

        mSignInButton = (SignInButton) findViewById(R.id.sign_in_button);
        // The interactive sign-in result comes back through onActivityResult with request code
        // 10002.
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        mSignOutButton = (Button) findViewById(R.id.sign_out_button);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out ends by opening system Settings. Its return shows the signed-out UI.
                signOut();
            }
        });


        mSignInGroup = (RelativeLayout) findViewById(R.id.lay_SignInGroup);

        iabmess = (TextView) findViewById(R.id.iabmessage);
        // Scrolling lets the growing log stay readable inside its fixed-size view.
        iabmess.setMovementMethod(new ScrollingMovementMethod());
        iabmess.setText("");

        mPB = (ProgressBar) findViewById(R.id.iabprogressBar);
        mPB.setVisibility(View.INVISIBLE);

        retryBut = (Button) findViewById(R.id.retry_but);
        retryBut.setVisibility(View.INVISIBLE);
        // A tap with flow_tag -1 does nothing. Otherwise the button hides itself and the sign-in
        // group, resets flow_tag and reruns the credential check.
        retryBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flow_tag == -1) return;

                v.setVisibility(View.GONE);
                mSignInGroup.setVisibility(View.GONE);
                if (flow_tag == 0) {
                    // flow_tag is cleared before the request, so a second tap while the check runs
                    // returns at the first line.
                    flow_tag = -1;
                    iabmess.append("\n" + getApplicationContext().getResources()
                            .getString(R.string.purchase_connect_gs));
                    checkPayload();
                } else if (flow_tag == 1) {
                    flow_tag = -1;
                    iabmess.append("\n" + getApplicationContext().getResources()
                            .getString(R.string.purchase_querydb));
                    checkPayload();
                }
            }
        });

        // Device identifier sent with the credential check.
        androidid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        //Set-up Google Account
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        mSignInClient = GoogleSignIn.getClient(this, gso);

        mSignInButton.setSize(SignInButton.SIZE_STANDARD);
        // Gives the sign-in button the same scopes the client requests.
        mSignInButton.setScopes(gso.getScopeArray());

        // Only the icon shows while the silent sign-in runs. updateUI replaces this screen later.
        setTotalWaitScreen(true);

        refreshSignIn();
    }

    /**
     * true shows only cred_icon and hides the main layout. false does the reverse.
     */
    void setTotalWaitScreen(boolean mode) {
        screenMain.setVisibility((mode) ? View.GONE : View.VISIBLE);
        cred_icon.setVisibility((mode) ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the stored product and payload, then starts the server check. The "NONE" default marks
     * an absent value: SKU_SUB keeps "NONE" as text, while the payload becomes null so no stored
     * payload is sent.
     */
    private void checkPayload() {
        //check payload is null
        final String prod = prefs.getString("PRODUCT", "NONE");
        if (prod.equals("NONE")) {
            SKU_SUB = "NONE";
        } else {
            SKU_SUB = prod;
        }

        final String payload = prefs.getString("USER_PAYLOAD", "NONE");
        if (payload.equals("NONE")) {
            mDevPayload = null;
        } else {
            mDevPayload = payload;
        }

        checkCredentials();
    }

    /**
     * Posts the device, account and payload to the auth server. The answer decides the path: a
     * verified payload goes on to getFavorites; a new payload is saved and the activity finishes;
     * an unchecked request restarts sign-in; a server error finishes the activity; and an obsolete
     * or invalidated payload shows a warning that leads back to sign-in.
     */
    private void checkCredentials() {
        // Cleared first, so no approval from an earlier check can let userAuthenticated finish
        // early.
        approved = false;
        RequestParams params = new RequestParams();

        params.put("AUTH", "com.evdara.vectrum");
        params.put("PAYLOAD", mDevPayload);
        params.put("ANDROID_ID", androidid);
        //Google User Data
        params.put("UID", uID);
        params.put("ACCOUNT", uAccount);
        params.put("UID_TOKEN", uIDtoken);

        //Check Auth Status
        params.put("PRODUCT", Utility.PRODUCTS.get(3));
        if (mPB != null) mPB.setVisibility(View.VISIBLE);
        if (mPB != null) mPB.setIndeterminate(true);

        // Only a connectivity loss during this request turns the failure toast into
        // lostconnection.
        iInterrupted = false;
        // Registers 8080 and 9443 as the default HTTP and HTTPS ports for URLs that name no port.
        AsyncHttpClient client = new AsyncHttpClient(false, 8080, 9443);

        client.post(auth_server_addr+"/VectrumG_Auth/auth", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (mPB != null) mPB.setIndeterminate(false);
                if (mPB != null) mPB.setVisibility(View.INVISIBLE);
                //Validate Payload Token

                boolean checked = false;
                boolean found = false;
                boolean verified = false;
                String reason = "";
                String payload = "";

                // A missing key leaves the default: false for the flags and an empty string for
                // REASON and PAYLOAD.
                if (response.has("CHECKED")) checked = response.optBoolean("CHECKED");
                if (response.has("FOUND")) found = response.optBoolean("FOUND");
                if (response.has("VERIFIED")) verified = response.optBoolean("VERIFIED");
                if (response.has("REASON")) reason = response.optString("REASON");
                if (response.has("PAYLOAD")) payload = response.optString("PAYLOAD");
                if (response.has("PRODUCT")) SKU_SUB = response.optString("PRODUCT");
                if (response.has("EXPIRE_IN")) {
                    response.optString("EXPIRE_IN");
                }

                // Without AUTH_TOKEN the token from the calling intent stays and is returned as it
                // is.
                if (response.has("AUTH_TOKEN"))
                    auth_token = response.optString("AUTH_TOKEN");

                //Check result (auth)
                if (!checked) {
                    //Not Checked
                    setTotalWaitScreen(false);
                    iabmess.append("\n"+getApplicationContext().getResources().getString(R.string.notauth));
                    mSubscribed = false;
                    approved = false;
                    flow_tag = 1;
                    signIn();
                    return;
                } else {
                    if (!found) {
                        //Payload Not Found
                        if (Utility.isNull(payload)) {
                            // Reset
                            mDevPayload = null;
                            mSubscribed = false;
                            approved = false;

                            // A server or database error ends the activity through terminate, with
                            // RESULT_OK and the token held so far.
                            if (reason.contains("SERVER_ERROR") || reason.contains("DB_ERROR")) {
                                //server proble
                                Toast.makeText(getApplicationContext(),
                                        getApplicationContext().getResources()
                                                .getString(R.string.retry_later),
                                        Toast.LENGTH_LONG).show();
                                terminate();
                                return;
                            }
                            // The stored payload is obsolete, so it is reset to "NONE". The
                            // warning's OK button sets flow_tag to 1 and starts sign-in to get a
                            // new one.
                            if (reason.contains("PAYLOAD_NOT_FOUND")) {
                                //Wrong obsolete payload clear it
                                SharedPreferences.Editor spe = prefs.edit();
                                spe.putString("USER_PAYLOAD", "NONE");
                                spe.apply();
                                setTotalWaitScreen(false);

                                final String smess = getApplicationContext().getResources()
                                        .getString(R.string.auth_required_message) + "\n" +
                                        getApplicationContext().getResources()
                                                .getString(R.string.payload_not_found);
                                iabmess.append(smess);
                                //Need to login again to recover payload
                                warning(3, smess);
                                return;
                            }
                        }
                        // This is reached when the server returns a new payload, and also when the
                        // payload is empty and the reason matches none of the cases above. In both
                        // cases the value is stored and the activity finishes without fetching
                        // favourites.
                        mDevPayload = payload;
                        // Case is ignored here when the product is compared with
                        // Utility.PRODUCTS.get(3).
                        mSubscribed = SKU_SUB.equalsIgnoreCase(Utility.PRODUCTS.get(3));

                        // Save payload in shared preferences
                        SharedPreferences.Editor spe = prefs.edit();
                        spe.putString("USER_PAYLOAD", mDevPayload);
                        spe.putString("PRODUCT", SKU_SUB);
                        spe.apply();

                        approved = true;
                        userAuthenticated();
                    } else {
                        // The payload is known and verified. It is saved again, and the favourite
                        // groups are synced before the activity finishes.
                        if (verified) {
                            //Payload Verified Sign
                            mDevPayload = payload;
                            mSubscribed = SKU_SUB.equals(Utility.PRODUCTS.get(3));

                            // Save payload in shared preferences
                            SharedPreferences.Editor spe = prefs.edit();
                            spe.putString("USER_PAYLOAD", mDevPayload);
                            spe.putString("PRODUCT", SKU_SUB);
                            spe.apply();

                            if (mSubscribed) {
                                String sauth = getApplicationContext().getResources()
                                        .getString(R.string.auth_ok_message);
                                Toast.makeText(getApplicationContext(), sauth, Toast.LENGTH_LONG).show();
                            }

                            approved = true;
                            // approved is already true, so each exit of getFavorites reaches
                            // terminate.
                            getFavorites();
                        } else {
                            //not verifies
                            setTotalWaitScreen(false);

                            // An invalidated payload is kept locally but not saved, and not
                            // approved. The warning leads the user back to sign-in. For any other
                            // reason only the main screen is shown, and no next step is started
                            // here.
                            if (reason.contains("INVALIDATED")) {
                                mDevPayload = payload;
                                mSubscribed = false;
                                approved = false;

                                final String sreason = getApplicationContext().getResources()
                                                        .getString(R.string.abusive_limit);
                                iabmess.append("\n" + sreason);
                                //Invalidated
                                warning(3, sreason);
                            }
                        }
                    }
                }
            }

            // On a network or HTTP failure the activity stays open. flow_tag becomes 1 and the
            // retry button is shown, so a tap reruns checkPayload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (mPB != null) mPB.setIndeterminate(false);
                if (mPB != null) mPB.setVisibility(View.INVISIBLE);
                if (iInterrupted) {
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getResources()
                                    .getString(R.string.lostconnection),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getResources()
                                    .getString(R.string.retry_later),
                            Toast.LENGTH_LONG).show();
                }
                setTotalWaitScreen(false);
                flow_tag = 1;
                // Hides the sign-in controls so only the log and the retry button remain.
                mSignInGroup.setVisibility(View.GONE);
                iabmess.append("\n" + getApplicationContext().getResources()
                        .getString(R.string.purchase_querydb_failure));
                iabmess.append("\n\n" + getApplicationContext().getResources()
                        .getString(R.string.retry) + "?");
                retryBut.setText(getApplicationContext().getResources()
                        .getString(R.string.retry));
                retryBut.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Finishes only after an approved credential check. Every call made in getFavorites sees
     * approved set to true.
     */
    private void userAuthenticated() {
        if (!approved) return;

        terminate();
    }

    /**
     * Returns the current auth token and email to the caller. Back presses, server errors and
     * completed flows all end here.
     */
    private void terminate() {
        // The group cache is disposed before finish. onDestroy then disposes the data cache.
        if (gcache != null) gcache.dispose();
        //send back
        Intent intent = new Intent();
        intent.putExtra("AUTH_TOKEN", auth_token);
        intent.putExtra("EMAIL", user_email);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back does not cancel. It returns RESULT_OK with whatever token is held, which may be the one
     * the caller passed in.
     */
    @Override
    public void onBackPressed() {
        terminate();
    }

    private void signIn() {
        iabmess.append("\n" + getApplicationContext().getResources().getString(R.string.purchase_wait));
        Intent signInIntent = mSignInClient.getSignInIntent();
        // Request code 10002 routes the result to handleSignInResult through onActivityResult.
        startActivityForResult(signInIntent, 10002);
    }

    protected void refreshSignIn() {
        // The silent sign-in is handled once it completes, which may be later.
        Task<GoogleSignInAccount> task = mSignInClient.silentSignIn();
        task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> completedTask) {
                handleSignInResult(completedTask);
            }
        });
    }

    /**
     * Handles both the silent and the interactive sign-in. On success it stores the account fields
     * used by the REST calls and sets flow_tag: 1 on first run, where the user must tap continue,
     * or 0, where updateUI checks at once.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if (completedTask.isSuccessful()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount signedInAccount = completedTask.getResult();
            user_email = signedInAccount.getEmail();
            //for REST
            uAccount = signedInAccount.getEmail();
            uID = signedInAccount.getId();
            uIDtoken = signedInAccount.getIdToken();

            if (first_run) flow_tag = 1;
            else flow_tag = 0;

            updateUI(true);
        } else {
            updateUI(false);
        }
    }

    /**
     * Signs out of the Google client. If no activity can handle the Settings intent, nothing
     * further happens and the UI is left as it was.
     */
    private void signOut() {
        Task<Void> task = mSignInClient.signOut();
        // Settings opens once the sign-out task has completed successfully. Its return (10005)
        // shows the signed-out UI.
        task.addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> rTask) {
                if (rTask.isSuccessful()) {
                    //Exit from Account
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the Settings screen out of the back
                    // stack and the recents list once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 10005);
                    }
                }
            }
        });
    }

    /**
     * signedIn true comes only from handleSignInResult, so flow_tag is 1 exactly on first run. For
     * example, on first run the account is shown, and the retry button is relabelled as continue,
     * and tapping it calls checkPayload. On later runs the wait screen stays up and checkPayload
     * runs at once.
     */
    private void updateUI(boolean signedIn) {
        if (signedIn) {
            if (first_run) {
                // 1st time log
                setTotalWaitScreen(false);

                mStatusTextView.setText(getString(R.string.signed_in_fmt, uAccount));
                mSignInGroup.setVisibility(View.VISIBLE);
                mSignInButton.setVisibility(View.GONE);
                mSignOutButton.setVisibility(View.VISIBLE);
                retryBut.setVisibility(View.VISIBLE);
                iabmess.append("\n" + getApplicationContext().getResources()
                        .getString(R.string.signed_in_fmt, uAccount));
            } else {
                setTotalWaitScreen(true);
                mSignInGroup.setVisibility(View.GONE);
                mSignInButton.setVisibility(View.GONE);
                mSignOutButton.setVisibility(View.GONE);
                retryBut.setVisibility(View.GONE);
            }
            if (flow_tag == 0) checkPayload();
            else if (flow_tag == 1) {
                iabmess.append("\n\n" + getApplicationContext().getResources()
                        .getString(R.string.signed_in_continue));
                retryBut.setText(getApplicationContext().getResources()
                        .getString(R.string.signed_in_continue_but));
            }

        } else {
            // With flow_tag -1 the retry button ignores taps until the user signs in again.
            flow_tag = -1;
            setTotalWaitScreen(false);

            mStatusTextView.setText("");
            mSignInGroup.setVisibility(View.VISIBLE);
            mSignInButton.setVisibility(View.VISIBLE);
            mSignOutButton.setVisibility(View.GONE);

            iabmess.append("\n" + getApplicationContext().getResources()
                    .getString(R.string.signed_out_error));

            // INVISIBLE keeps the button's space in the layout while hiding it.
            retryBut.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A dialog that the back key or an outside touch cannot cancel. Only mode 3 adds an OK button,
     * which sets flow_tag to 1 and restarts sign-in. Every call shown here passes 3.
     */
    void warning(int mode, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAppThemeDark);
        builder.setTitle(getApplicationContext().getResources().getString(R.string.purchase_warning))
                .setCancelable(false)
                .setMessage(message);
        if (mode == 3) {
            builder.setPositiveButton(R.string.response_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    flow_tag = 1;
                    signIn();
                    return;
                }
            });
        }
        // The main screen is shown under the dialog so the log stays visible.
        setTotalWaitScreen(false);
        warnDialog = builder.create();
        warnDialog.show();
    }

    /**
     * Sends the ids of the cached favourite groups to the groups server, then merges its answer
     * back into the caches. Disabled groups are removed. For the others the user's layer settings
     * are kept, and data for layers changed on the server is purged. It calls gcache directly, so
     * it relies on the cache having opened in onCreate.
     */
    public void getFavorites() {
        fav_groups_map = gcache.getAll();

        JSONArray gids = new JSONArray();

        // For example, cached groups with ids 4 and 9 give GROUPID "[4,9]", and an empty cache
        // gives "[]".
        for (UserGroup g : fav_groups_map.values()) {
            gids.put(g.getId());
        }

        RequestParams params = new RequestParams();

        params.put("AUTH", "com.evdara.vectrum");
        params.put("AUTH_TOKEN", auth_token);
        params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        params.put("EMAIL", user_email);
        params.put("GROUPID", gids.toString());
        params.put("PRODUCT", "Free Ukraine");


        iInterrupted = false;
        // Uses ports 80 and 443 as defaults and a 60000 ms timeout, which is longer than the auth
        // request gets.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(60000);

        client.post(groups_server_addr+"/vgroups/smart/getfavorites", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray groups = null;
                boolean checked = false;
                boolean found = false;
                String reason = "";
                String createduser = "";

                if (response.has("CHECKED")) checked = response.optBoolean("CHECKED");
                if (response.has("FOUND")) found = response.optBoolean("FOUND");
                if (response.has("REASON")) reason = response.optString("REASON");
                if (response.has("CREATEDUSER")) createduser = response.optString("CREATEDUSER");
                if (response.has("GROUPS"))
                    groups = response.optJSONArray("GROUPS");
                //check level
                if (!checked && !reason.isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getResources().getString(R.string
                                    .groups_checkfailure)+reason, Toast.LENGTH_LONG).show();
                    userAuthenticated();
                    return;
                }
                // An unknown user is accepted only when the server reports a created user.
                // Otherwise the activity finishes with a failure toast.
                if (!found) {
                    if (createduser.isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                getApplicationContext().getResources().getString(R.string
                                        .groups_newaccount_fail)+"\n"+
                                        getApplicationContext().getResources()
                                                .getString(R.string.payload_not_found),
                                Toast.LENGTH_LONG).show();
                        userAuthenticated();
                        return;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getApplicationContext().getResources()
                                        .getString(R.string.groups_newaccount_ok), Toast.LENGTH_LONG).show();
                    }
                }
                //refresh groups and update only status fields
                //check groups
                if (groups != null && groups.length() != 0) {
                    try {
                        for (int i = 0; i < groups.length(); i++) {
                            //Iterate
                            JSONObject g = groups.optJSONObject(i);
                            long gid = g.optLong("id");
                            String gname = g.optString("name");
                            String ustatus = g.optString("ustatus");

                            // The local entry whose id matches supplies the name, so removal uses
                            // the local key even if the server name differs. With no id match, the
                            // server name is used.
                            if (ustatus.equalsIgnoreCase("DISABLED")) {
                                for (UserGroup usr : fav_groups_map.values()) {
                                    if (gid == usr.getId()) {
                                        gname = usr.getName();
                                        break;
                                    }
                                }
                                //Clear data cache
                                fav_groups_map.remove(gname);
                                if (gcache != null) {
                                    if (gcache.exist(gname)) {
                                        gcache.deleteGroup(gname);
                                    }
                                }
                                if (mDataCache != null) {
                                    if (mDataCache.exist(gname)) {
                                        mDataCache.purgeCacheGroup(gname);
                                        //re-init
                                        mDataCache.setFavGroups(fav_groups_map);
                                    }
                                }

                            } else {
                                // The local copy may be null for a group the device has not cached
                                // yet. In that case the server's layers are saved unchanged.
                                UserGroup usrg = fav_groups_map.get(gname);

                                UserGroup saveg = gcache.userGroupFromJson(g);
                                //check layers
                                JSONArray vlayers = saveg.getLayers();
                                JSONArray jlayers = new JSONArray();

                                // Each server layer takes enabled, zmin and zmax from the local
                                // layer of the same name. A field missing locally gives false or
                                // 0.
                                for (int vidx = 0; vidx < vlayers.length(); vidx++) {
                                    JSONObject uobj = vlayers.optJSONObject(vidx);
                                    String ulname = uobj.optString("name");

                                    // groups not yet cached locally have no layer settings to keep
                                    JSONObject uobj2 = (usrg != null) ? usrg.getLayerByName(ulname) : null;

                                    if (uobj2 != null) {
                                        //sync enabled
                                        boolean enabled = uobj2.optBoolean("enabled");
                                        uobj.put("enabled", enabled);

                                        int uzmin = uobj2.optInt("zmin");
                                        uobj.put("zmin", uzmin);

                                        int uzmax = uobj2.optInt("zmax");
                                        uobj.put("zmax", uzmax);

                                        long mtime = uobj.optLong("modified", 0);
                                        long uptime = uobj2.optLong("modified", 0);

                                        // For example, a local modified time of 100 and a server
                                        // time of 150 purge that layer's cached data. Equal times,
                                        // or a newer local time, keep the data.
                                        if (uptime < mtime) {
                                            //detect and purge dataCache by changed
                                            if (mDataCache != null) {
                                                // Both branches purge the same layer. The layer is
                                                // purged whether the whole group or only that layer
                                                // is present in the data cache.
                                                if (mDataCache.exist(gname)) {
                                                    mDataCache.purgeCache(gname, ulname);
                                                } else if (mDataCache.exist(gname, ulname)) {
                                                    mDataCache.purgeCache(gname, ulname);
                                                }
                                                mDataCache.setFavGroups(fav_groups_map);
                                            }
                                        }
                                    }
                                    jlayers.put(uobj);
                                }
                                // The merged group is written to gcache under the name used for
                                // the lookup.
                                saveg.setLayers(jlayers);
                                JSONObject g2 = saveg.toJson();
                                //Save
                                gcache.saveGroup(gname, g2);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getResources().getString(R.string
                                    .no_group)+reason, Toast.LENGTH_LONG).show();
                    userAuthenticated();
                    return;
                }

                // After a merge the activity finishes 3000 ms later instead of at once.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userAuthenticated();
                    }
                }, 3000);

            }

            // A failed favourites request does not block the login. The token is already held, so
            // the activity finishes with it.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (iInterrupted) {
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getResources()
                                    .getString(R.string.lostconnection),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getResources()
                                    .getString(R.string.retry_later),
                            Toast.LENGTH_LONG).show();
                }
                userAuthenticated();
            }
        });

    }

    /**
     * Returns true only when an active network exists and is available and connected. Any
     * exception gives false and leaves iConnected unchanged.
     */
    public boolean isOnline() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable() && ni.isConnected()) {
                result = true;
            }
            iConnected = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void networkAvailable() {
        iConnected = true;
    }

    /**
     * Marks any request in flight as interrupted, so its failure handler shows lostconnection
     * instead of retry_later.
     */
    @Override
    public void networkUnavailable() {
        Toast.makeText(getApplicationContext(),
                getApplicationContext().getResources()
                        .getString(R.string.lostconnection),
                Toast.LENGTH_LONG).show();
        iConnected = false;
        iInterrupted = true;
    }

    /**
     * 10002 carries the interactive sign-in result. 10005 is the return from Settings after
     * sign-out, and it always shows the signed-out UI, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 10002) {
            // A cancelled or failed sign-in gives a failed task, which handleSignInResult turns
            // into the signed-out UI.
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
        } else if (requestCode == 10005) {
            updateUI(false);
        }
    }

    /**
     * Registers the connectivity receiver for as long as the activity is in the foreground. It is
     * paired with the unregister in onPause, which would throw for a receiver that was never
     * registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Shows the warning only. The sign-in and credential flow goes on regardless.
        if (!isOnline()) {
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getResources()
                            .getString(R.string.nointernet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);
        // Dismissing here keeps the dialog from outliving the activity window. The dialog is not
        // shown again on resume.
        if (warnDialog != null) {
            warnDialog.dismiss();
            warnDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases both caches when the activity is destroyed.
        if (gcache != null) gcache.dispose();
        if (mDataCache != null) mDataCache.dispose();
        super.onDestroy();
    }
}
