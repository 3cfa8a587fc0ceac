/*
 * Shows and edits the map tile download and file-system cache settings held in the Configuration
 * singleton, stored in the default SharedPreferences. onResume reloads Configuration from those
 * preferences and fills the fields, and onPause parses the fields back into Configuration, records
 * whether any value was rejected and saves. The pick-cache dialog lists candidate storage
 * directories, checks free space and writability, prepares the vectrum.db file and its GroupsCache
 * tables, then stores the new paths at once. A confirmed reset clears the preferences except a few
 * service keys and sets abortSave, so the following onPause writes nothing. The GroupsCache in
 * gcache is shared by successive picks and onDestroy, which disposes it.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evdara.vectrum.ua.utils.Configuration;
import com.evdara.vectrum.ua.utils.IConfigurationProvider;
import com.evdara.vectrum.ua.utils.PositiveLongTextValidator;
import com.evdara.vectrum.ua.utils.PositiveShortTextValidator;
import com.evdara.vectrum.ua.utils.StorageAdapter;
import com.evdara.vectrum.ua.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Map tile and cache preferences.
 */
public class PreferenceActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read-only labels filled in onResume from Configuration; the pick-cache dialog refreshes them
     * after a good pick and blanks them after a failed one.
     */
    TextView textViewCacheMaxSize;
    TextView textViewCacheFreeSpace;
    TextView textViewCacheCurrentSize;
    TextView textViewCacheTrimSize;
    TextView textViewCacheDirectory;
    /**
     * Editable fields; onPause reads each one back, and for the numeric ones only when getError()
     * is null.
     */
    EditText httpUserAgent;
    EditText tileDownloadThreads;
    EditText tileDownloadMaxQueueSize;
    EditText tileFileSystemThreads;
    EditText tileFileSystemMaxQueueSize;
    EditText additionalExpirationTime;
    EditText overrideExpirationTime;
    EditText gpsWaitTime;
    CheckBox checkBoxHardwareAcceleration;
    EditText cacheMaxSize;
    EditText cacheTrimSize;
    EditText cacheMapTileCount;
    Button buttonPickCache;
    Button buttonCacheContent;
    Button buttonReset;
    /**
     * Set to true only by a confirmed reset, just before finish(); onPause then returns at once,
     * so the stale field values can't overwrite the defaults that the reset just loaded.
     */
    boolean abortSave = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view is looked up from activity_prefs with the p-prefixed ids; the fields are
        // filled later by onResume, not here.
        setContentView(R.layout.activity_prefs);

        textViewCacheMaxSize = (TextView) this.findViewById(R.id.ptextViewCacheMaxSize);
        textViewCacheFreeSpace = (TextView) this.findViewById(R.id.ptextViewCacheFreeSpace);
        textViewCacheCurrentSize = (TextView) this.findViewById(R.id.ptextViewCacheCurrentSize);
        textViewCacheTrimSize = (TextView) this.findViewById(R.id.ptextViewCacheTrimSize);
        textViewCacheDirectory = (TextView) this.findViewById(R.id.ptextViewCacheDirectory);
        httpUserAgent = (EditText) this.findViewById(R.id.phttpUserAgent);
        tileDownloadThreads = (EditText) this.findViewById(R.id.ptileDownloadThreads);
        tileDownloadMaxQueueSize = (EditText) this.findViewById(R.id.ptileDownloadMaxQueueSize);
        cacheMaxSize = (EditText) this.findViewById(R.id.pcacheMaxSize);
        cacheTrimSize = (EditText) this.findViewById(R.id.pcacheTrimSize);
        cacheMapTileCount = (EditText) this.findViewById(R.id.pcacheMapTileCount);
        tileFileSystemThreads = (EditText) this.findViewById(R.id.ptileFileSystemThreads);
        tileFileSystemMaxQueueSize = (EditText) this.findViewById(R.id.ptileFileSystemMaxQueueSize);
        gpsWaitTime = (EditText) this.findViewById(R.id.pgpsWaitTime);
        additionalExpirationTime = (EditText) this.findViewById(R.id.padditionalExpirationTime);
        overrideExpirationTime = (EditText) this.findViewById(R.id.poverrideExpirationTime);
        checkBoxHardwareAcceleration = (CheckBox) this.findViewById(R.id.pcheckBoxHardwareAcceleration);

        buttonPickCache = (Button) this.findViewById(R.id.pbuttonPickCache);
        buttonCacheContent = (Button) this.findViewById(R.id.pbuttonCacheContent);
        buttonReset = (Button) this.findViewById(R.id.pbuttonReset);

        // The validators are attached before onResume sets any text, so they also see the loaded
        // values. onPause skips any numeric field whose getError() is non-null, so an error on a
        // field keeps its value out of Configuration.
        cacheMaxSize.addTextChangedListener(new PositiveLongTextValidator(cacheMaxSize, 50000000L));
        cacheTrimSize.addTextChangedListener(new PositiveLongTextValidator(cacheTrimSize, 40000000L));
        tileDownloadThreads.addTextChangedListener(new PositiveShortTextValidator(tileDownloadThreads));
        tileFileSystemThreads.addTextChangedListener(new PositiveShortTextValidator(tileFileSystemThreads));
        tileDownloadMaxQueueSize.addTextChangedListener(new PositiveShortTextValidator(tileDownloadMaxQueueSize));
        additionalExpirationTime.addTextChangedListener(new PositiveLongTextValidator(additionalExpirationTime, 0L));
        gpsWaitTime.addTextChangedListener(new PositiveLongTextValidator(gpsWaitTime, 5000L));
        tileFileSystemMaxQueueSize.addTextChangedListener(new PositiveShortTextValidator(tileFileSystemMaxQueueSize));
        cacheMapTileCount.addTextChangedListener(new PositiveShortTextValidator(cacheMapTileCount));
        // The checkbox's clicks reach onClick but match none of its cases; its state is only read
        // in onPause.
        checkBoxHardwareAcceleration.setOnClickListener(this);
        buttonPickCache.setOnClickListener(this);
        buttonCacheContent.setOnClickListener(this);

        buttonReset.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading from SharedPreferences first makes the fields show stored values, including
        // those written by a reset or by another screen since this activity was last shown.
        _updateStorage(this);
        final long max = Configuration.getInstance().getTileFileSystemCacheMaxBytes();
        final long trim = Configuration.getInstance().getTileFileSystemCacheTrimBytes();
        final long free = Configuration.getInstance().getVectrumTileCache().getFreeSpace();

        textViewCacheDirectory.setText(Configuration.getInstance().getVectrumTileCache().getAbsolutePath());
        textViewCacheMaxSize.setText(StorageAdapter.readableFileSize(max));
        textViewCacheTrimSize.setText(StorageAdapter.readableFileSize(trim));
        textViewCacheFreeSpace.setText(StorageAdapter.readableFileSize(free));

        // The current-size label counts only the vectrum.db file inside the tile cache directory;
        // when that file is missing the label is left empty.
        final File cf = new File(Configuration.getInstance().getVectrumTileCache(), "vectrum.db");
        if (cf.exists()) {
            textViewCacheCurrentSize.setText(StorageAdapter.readableFileSize(cf.length()));
        } else {
            textViewCacheCurrentSize.setText("");
        }

        // Concatenating with "" turns each number into its decimal text, the same form that
        // onPause parses back.
        cacheMaxSize.setText("" + max);
        cacheTrimSize.setText("" + trim);
        cacheMapTileCount.setText("" + Configuration.getInstance().getCacheMapTileCount());

        httpUserAgent.setText(Configuration.getInstance().getUserAgentValue());
        tileDownloadThreads.setText("" + Configuration.getInstance().getTileDownloadThreads());
        tileFileSystemThreads.setText("" + Configuration.getInstance().getTileFileSystemThreads());
        tileDownloadMaxQueueSize.setText("" + Configuration.getInstance().getTileDownloadMaxQueueSize());
        tileFileSystemMaxQueueSize.setText("" + Configuration.getInstance().getTileFileSystemMaxQueueSize());
        additionalExpirationTime.setText("" + Configuration.getInstance().getExpirationExtendedDuration());
        // A null override means none is set, and the field is then left with whatever text it
        // already holds.
        Long override = Configuration.getInstance().getExpirationOverrideDuration();
        if (override != null) {
            overrideExpirationTime.setText("" + override);
        }
        checkBoxHardwareAcceleration.setChecked(Configuration.getInstance().isMapViewHardwareAccelerated());
        gpsWaitTime.setText("" + Configuration.getInstance().getGpsWaitTime());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing below runs when abortSave is true, including the CONFIG_ERRORS flag and
        // Configuration.save.
        if (abortSave) {
            // user elected to abort changes.
            return;
        }
        // save any custom settings here:
        if (!httpUserAgent.getText().toString().isEmpty())
            Configuration.getInstance().setUserAgentValue(httpUserAgent.getText().toString());
        // Becomes true when any of the parses below throws; for example an empty field or "40000"
        // both make Short.parseShort throw, since a short only holds up to 32767.
        boolean error_config = false;

        try {
            // Each field has its own try block, so one unparsable entry does not stop the others
            // from being saved; a failed field keeps its previous Configuration value.
            if (this.tileDownloadThreads.getError() == null)
                Configuration.getInstance().setTileDownloadThreads(Short.parseShort(this.tileDownloadThreads.getText().toString()));
        } catch (Exception e) {
            error_config = true;
        }

        try {
            if (this.tileDownloadMaxQueueSize.getError() == null)
                Configuration.getInstance().setTileDownloadMaxQueueSize(Short.parseShort(this.tileDownloadMaxQueueSize.getText().toString()));
        } catch (Exception e) {
            error_config = true;
        }

        try {
            if (this.cacheMapTileCount.getError() == null)
                Configuration.getInstance().setCacheMapTileCount(Short.parseShort(this.cacheMapTileCount.getText().toString()));
        } catch (Exception e) {
            error_config = true;
        }

        try {
            if (this.tileFileSystemThreads.getError() == null)
                Configuration.getInstance().setTileFileSystemThreads(Short.parseShort(this.tileFileSystemThreads.getText().toString()));
        } catch (Exception e) {
            error_config = true;
        }

        try {
            if (this.tileFileSystemMaxQueueSize.getError() == null)
                Configuration.getInstance().setTileFileSystemMaxQueueSize(Short.parseShort(this.tileFileSystemMaxQueueSize.getText().toString()));
        } catch (Exception e) {
            error_config = true;
        }

        try {
            if (this.gpsWaitTime.getError() == null)
                Configuration.getInstance().setGpsWaitTime(Long.parseLong(this.gpsWaitTime.getText().toString()));
        } catch (Exception e) {
            error_config = true;
        }

        try {
            if (this.additionalExpirationTime.getError() == null)
                Configuration.getInstance().setExpirationExtendedDuration(Long.parseLong(this.additionalExpirationTime.getText().toString()));
        } catch (Exception e) {
            error_config = true;
        }

        // Empty text, zero or a negative number clears the override, and so does unparsable text,
        // which unlike the fields above does not set error_config. For example "0" clears it and
        // "3600000" stores 3600000.
        try {
            String candidate = this.overrideExpirationTime.getText().toString();
            long milliseconds = 0;
            if(!candidate.isEmpty()) {
                milliseconds = Long.parseLong(candidate);
            }
            if(milliseconds > 0) {
                Configuration.getInstance().setExpirationOverrideDuration(milliseconds);
            } else {
                Configuration.getInstance().setExpirationOverrideDuration(null);
            }
        } catch (Exception e) {
            Configuration.getInstance().setExpirationOverrideDuration(null);
        }
        // A maximum is stored only when it is at least 100,000,000 bytes; for example 50,000,000
        // is silently dropped, and a parse failure is ignored without setting error_config.
        try {
            String candidate = this.cacheMaxSize.getText().toString();
            long bytes = 0;
            if(!candidate.isEmpty()) {
                bytes = Long.parseLong(candidate);
            }
            if (bytes >= 100000000) {  // 100MB
                Configuration.getInstance().setTileFileSystemCacheMaxBytes(bytes);
            }
        } catch (Exception e) {

        }
        // The trim size is stored only when strictly greater than 100,000,000, so exactly
        // 100,000,000 is dropped while the maximum's check above would accept it; parse failures
        // are ignored.
        try {
            String candidate = this.cacheTrimSize.getText().toString();
            long bytes = 0;
            if(!candidate.isEmpty()) {
                bytes = Long.parseLong(candidate);
            }
            if (bytes > 100000000) {
                Configuration.getInstance().setTileFileSystemCacheTrimBytes(bytes);
            }
        } catch (Exception e) {

        }

        Configuration.getInstance().setMapViewHardwareAccelerated(this.checkBoxHardwareAcceleration.isChecked());

        // apply writes the flag asynchronously, but SharedPreferences updates its in-memory copy
        // at once, so the save call below, given the same prefs, sees it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit(); // use the commit method to wait for write completion.
        edit.putBoolean("CONFIG_ERRORS", error_config);
        edit.apply(); // use for "fire and forget"

        // Only the toast depends on the flag; the save below runs either way.
        if (error_config) {
            Toast toast = Toast.makeText(this,
                    this.getApplicationContext().getResources().getString(R.string.settings_rejected),
                    Toast.LENGTH_SHORT);
            toast.show();
        }


        // Persists every value now in Configuration, including any that an earlier pick changed,
        // such as a reduced cache maximum or a new cache path.
        Configuration.getInstance().save(this, prefs);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the hardware acceleration checkbox also registers this listener
        // but falls to the default case.
        switch (v.getId()) {
            case R.id.pbuttonPickCache:
                showPickCacheFromList();
                break;

            case R.id.pbuttonCacheContent:
                showCacheContent();
                break;

            case R.id.pbuttonReset:
                resetAllSettings();
                break;

            default:
                break;
        }
    }

    /**
     * Loads the shared Configuration instance from the default preferences of the given context;
     * onResume calls it before reading any value.
     */
    public void _updateStorage(Context ctx) {
        IConfigurationProvider provider = Configuration.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        provider.load(ctx, prefs);
    }

    /**
     * Reset all settings
     */
    public static void _resetSettings(Context ctx) {
        // save keys for services;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The service keys are read before the clear so they can be written back afterwards.
        // "NONE" and -1 stand for an absent key, so a key whose stored value is literally "NONE"
        // or -1 is not restored.
        final String service_FIRST_RUN = prefs.getString("FIRST_RUN", "NONE");
        final String service_USER_PAYLOAD = prefs.getString("USER_PAYLOAD", "NONE");
        final String service_PENDING = prefs.getString("com.evdara.vectrum.PENDING", "NONE");
        // product
        final String service_PRODUCT = prefs.getString("PRODUCT", "NONE");
        // service's cache location
        final String service_BASE_PATH = prefs.getString("vectrum.basePath", "NONE");
        final String service_CACHE_PATH = prefs.getString("vectrum.cachePath", "NONE");
        final long service_CACHE_MAX_BYTES = prefs.getLong("vectrum.cacheMaxBytes", -1);

        // clear() with apply() empties the in-memory preferences at once, so the load below
        // already sees no stored values.
        SharedPreferences.Editor edit = prefs.edit();// Use the commit method to wait for write, instead of apply.
        edit.clear(); // clear all the settings.
        edit.apply(); // use for "fire and forget".
        // reset Configuration to defaults
        final IConfigurationProvider config = new ConfigurationProvider();
        // A fresh ConfigurationProvider replaces the shared instance and loads from the emptied
        // preferences, so Configuration.getInstance() returns it from now on.
        Configuration.setConfigurationProvider(config);
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        // restore service's data
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit2 = prefs2.edit();// Use the commit method to wait for write, instead of apply.
        if (!service_FIRST_RUN.equals("NONE")) edit2.putString("FIRST_RUN", service_FIRST_RUN);
        if (!service_USER_PAYLOAD.equals("NONE"))
            edit2.putString("USER_PAYLOAD", service_USER_PAYLOAD);
        if (!service_PENDING.equals("NONE"))
            edit2.putString("com.evdara.vectrum.PENDING", service_PENDING);
        if (!service_PRODUCT.equals("NONE")) edit2.putString("PRODUCT", service_PRODUCT);
        if (!service_BASE_PATH.equals("NONE"))
            edit2.putString("vectrum.basePath", service_BASE_PATH);
        if (!service_CACHE_PATH.equals("NONE"))
            edit2.putString("vectrum.cachePath", service_CACHE_PATH);
        // The cache maximum is restored only when it was present, since -1 was the default used to
        // read it.
        if (service_CACHE_MAX_BYTES != -1)
            edit2.putLong("vectrum.cacheMaxBytes", service_CACHE_MAX_BYTES);
        edit2.apply(); // use for "fire and forget".
    }

    private void showCacheContent() {
        // Opens CacheContentActivity; this screen pauses, so onPause saves the current fields
        // first.
        Intent intent = new Intent(this, CacheContentActivity.class);
        startActivity(intent);
    }

    private void resetAllSettings() {
        // One listener serves both buttons; only the positive one resets, sets abortSave and
        // finishes, so onPause skips saving.
        DialogInterface.OnClickListener buttonListener = (dialog, which) -> {
            // The negative button reaches this listener too and does nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Yes clicked so reset all settings:
                _resetSettings(PreferenceActivity.this);
                // and exit without saving changes:
                abortSave = true;
                // The toast uses the activity as its context just before finish().
                Toast toast = Toast.makeText(PreferenceActivity.this,
                        PreferenceActivity.this.getApplicationContext().getResources().getString(R.string.reset_done),
                        Toast.LENGTH_SHORT);
                toast.show();
                PreferenceActivity.this.finish(); // bye
            }
        };
        // show dialog to confirm them:
        new AlertDialog.Builder(this, R.style.CustomAppThemeDark)
                .setMessage(getResources().getString(R.string.userconfirm) +
                        "\n" + getResources().getString(R.string.confirm_reset))
                .setPositiveButton(R.string.yes, buttonListener)
                .setNegativeButton(R.string.no, buttonListener)
                .show();
    }

    /**
     * Database of the most recently picked cache; each new pick disposes the previous one and
     * onDestroy disposes the last.
     */
    private GroupsCache gcache;

    /**
     * Builds the list of storage choices, with the app's private directory always first, then any
     * external directories, and shows them in a themed dialog whose item clicks set the cache.
     */
    private void showPickCacheFromList() {
        AlertDialog.Builder storageDialog = new AlertDialog.Builder(this, R.style.CustomAppThemeDark);
        storageDialog.setTitle(R.string.enterCacheLocation);
        // Only used below to skip external directories it already lists; none of its entries are
        // added to the dialog's list.
        List<StorageUtils.StorageInfo> tStorageInformation = StorageUtils.getStorageList();
        // lets add the application private area.
        List<StorageUtils.StorageInfo> storageInformation = new ArrayList<StorageUtils.StorageInfo>();

        // app specific area:
        final String packageName = getPackageName();
        // The private entry's path is "/data/data/" followed by the package name, and its free
        // space is read from that File.
        final String pkgPath = "/data/data/" + packageName;
        final File appSpecificStorage = new File(pkgPath);
        StorageUtils.StorageInfo app = new StorageUtils.StorageInfo(appSpecificStorage.getAbsolutePath(), true, false, 0);
        app.setDisplayName(this.getResources().getString(R.string.app_private_storage));
        app.freeSpace = appSpecificStorage.getFreeSpace();
        storageInformation.add(app);

        // From KitKat on, getExternalFilesDirs returns one directory per external storage volume;
        // older versions get a single directory below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final File[] externalCacheDirs = this.getExternalFilesDirs(null); // use this for above Kitkat.
            if (externalCacheDirs != null) {
                for (int i = 0; i < externalCacheDirs.length; i++) {
                    final File file = externalCacheDirs[i];
                    // entries are null for storages that are currently unavailable
                    if (file == null || !file.exists()) continue;
                    // Only existing, writable directories are offered.
                    if (file.isDirectory() && StorageUtils.isWritable(file)) {
                        // Now that we have a storage see if it's already there:
                        boolean storageFound = false;
                        // Linear scan comparing absolute paths exactly; a match means the
                        // directory is already listed by StorageUtils and is skipped.
                        for (int s = 0; s < tStorageInformation.size(); s++) {
                            final StorageUtils.StorageInfo si = tStorageInformation.get(s);
                            if (si.path.equals(file.getAbsolutePath())) {
                                // found, we don't need to add it.
                                storageFound = true;
                                break;
                            }
                        }
                        if (!storageFound) {
                            // we need to add this:
                            final String firstPath = file.getAbsolutePath();
                            StorageUtils.StorageInfo tInfo = new StorageUtils.StorageInfo(firstPath, false, false, 0);
                            // there is no label for removable storages, we need to define UI labels
                            tInfo.setDisplayName(this.getResources().getString(R.string.app_dependent_storage));
                            tInfo.freeSpace = file.getFreeSpace();
                            storageInformation.add(tInfo);
                            // then also add the public storage.
                            if (firstPath.contains("/storage/emulated/0/")) {
                                String retainedStorage = "/storage/emulated/0/" + "com.evdara.vectrum.ua";
                                StorageUtils.StorageInfo publicStorageInfo = new StorageUtils.StorageInfo(retainedStorage, false, false, 0);
                                publicStorageInfo.setDisplayName(this.getResources().getString(R.string.app_public_storage));
                                publicStorageInfo.freeSpace = file.getFreeSpace();
                                storageInformation.add(publicStorageInfo);

                            }
                        }
                    }
                }// for
            }// for != null

        } else {
            // below KitKat version
            final File externalCacheDirs = this.getExternalFilesDir(null); // use this path for below KitKat.
            // Before KitKat, the app's external directory and a public directory under
            // StorageUtils.getStorage() are added together, both with the app directory's free
            // space.
            if (externalCacheDirs != null) {
                StorageUtils.StorageInfo tInfo = new StorageUtils.StorageInfo(externalCacheDirs.getAbsolutePath(), false, false, 0);
                tInfo.setDisplayName(this.getResources().getString(R.string.app_dependent_storage));
                tInfo.freeSpace = externalCacheDirs.getFreeSpace();
                storageInformation.add(tInfo);
                // public storage:
                final File android_storage = StorageUtils.getStorage();
                File publicStorageDir = new File(android_storage.getAbsolutePath(), "com.evdara.vectrum.ua");
                StorageUtils.StorageInfo publicStorageInfo = new StorageUtils.StorageInfo(publicStorageDir.getAbsolutePath(), false, false, 0);
                publicStorageInfo.setDisplayName(this.getResources().getString(R.string.app_public_storage));
                publicStorageInfo.freeSpace = externalCacheDirs.getFreeSpace();
                storageInformation.add(publicStorageInfo);
            }
        } // < KitKat.

        // The adapter gives the item click the index, which getItem maps back to the chosen
        // StorageInfo.
        final StorageAdapter arrayAdapter = new StorageAdapter(PreferenceActivity.this, storageInformation);
        // to add the menu items to the dialog we add them and handle clicks in the onclick listener.
        storageDialog.setAdapter(arrayAdapter, (dialog, which) -> {
            // The cache goes in a "tiles" subdirectory of the chosen path, which serves as the
            // base path.
            StorageUtils.StorageInfo kt = arrayAdapter.getItem(which);
            final String storagePath = kt.path; // we have to set the value now
            File base = new File(storagePath);

            // okay this is the first time it should be created:
            File vectrum_cache = new File(base, "tiles");  // set the cache for now

            boolean writeable = true;
            // Free space is checked only against the current maximum. If free space is at most the
            // maximum and at least 100,000,000 bytes, the maximum shrinks to 95% of it; for
            // example 200,000,000 free against 500,000,000 gives 190,000,000. Below 100,000,000
            // the pick fails. With more free space than the maximum nothing changes.
            final long currentCacheSize = Configuration.getInstance().getTileFileSystemCacheMaxBytes();
            /* check the free space: */
            if (kt.freeSpace <= currentCacheSize) {
                if (kt.freeSpace >= 100000000) {
                    // 100 MB:
                    // take 95% of the free space as cache size
                    float ratio = 0.95f;
                    // The product is computed as a float and truncated to long, so large values
                    // lose precision below the float's roughly seven significant digits.
                    Configuration.getInstance().setTileFileSystemCacheMaxBytes((long) (kt.freeSpace * ratio));
                    writeable = true;
                } else {
                    alert(PreferenceActivity.this.getResources().getString(R.string.error_create_storage_space));
                    writeable = false;
                }
            }
            if (writeable) {
                // Each directory is created only when missing, and must then pass
                // StorageUtils.isWritable; the cache directory is checked even when the base check
                // fails.
                boolean baseWriteable = (!base.exists()) ? base.mkdirs() && StorageUtils.isWritable(base) : StorageUtils.isWritable(base);
                boolean cacheWriteable = (!vectrum_cache.exists()) ? vectrum_cache.mkdirs() && StorageUtils.isWritable(vectrum_cache) : StorageUtils.isWritable(vectrum_cache);
                writeable = baseWriteable && cacheWriteable;
                if (!writeable) {
                    alert(PreferenceActivity.this.getResources().getString(R.string.error_create_storage));
                }
            }

            // On failure the directory label turns red, the size labels are blanked and the dialog
            // closes; the paths stay unchanged, but a maximum already reduced above stays in
            // Configuration.
            if (!writeable) {
                textViewCacheDirectory.setTextColor(Color.RED);
                textViewCacheMaxSize.setText("");
                textViewCacheTrimSize.setText("");
                textViewCacheFreeSpace.setText("");
                textViewCacheCurrentSize.setText("");
                dialog.dismiss();
                return;
            }
            // if we are still in here everything went fine and we are setting the cache.
            File myDB = new File(vectrum_cache, "vectrum.db");
            // The database is usable when it already exists and is writable, or when createNewFile
            // creates it; a false return or an IOException leaves creatable false.
            boolean creatable = false;

            if (myDB.exists() && myDB.canWrite()) creatable = true;
            else {
                try {
                    creatable = myDB.createNewFile();
                } catch (IOException e) {
                    // just in case there really is no space left over.

                }
            }
            if (!creatable) {
                alert(PreferenceActivity.this.getResources().getString(R.string.error_create_storage));
                textViewCacheDirectory.setTextColor(Color.RED);
                textViewCacheMaxSize.setText("");
                textViewCacheTrimSize.setText("");
                textViewCacheFreeSpace.setText("");
                // Unlike the failure above, the current size shows "0" in red here rather than
                // staying blank.
                textViewCacheCurrentSize.setText("0");
                textViewCacheCurrentSize.setTextColor(0xffee2222); // red
                dialog.dismiss();
                return;
            } else {
                // The green size shows the database file's length, zero for a file just created.
                textViewCacheCurrentSize.setText(StorageAdapter.readableFileSize(myDB.length()));
                textViewCacheCurrentSize.setTextColor(Color.parseColor("#FF227722")); // green
            }
            // Set when tables are dropped, so the version can be written again below.
            boolean dropped = false; // we check if force refresh is needed.

            // Opened on each pick's database; the previous pick's one is disposed here, the last in onDestroy.
            if (gcache != null)
                gcache.dispose();
            // A negative stored version drops all five tables, tiles included; a version below
            // Utility.DB_VERSION drops all but the tiles table. For example version 3 with
            // DB_VERSION 5 keeps the stored tiles.
            gcache = new GroupsCache(PreferenceActivity.this, null, myDB.getAbsolutePath());
            long gcacheVersion = gcache.getDbVersion();

            if(gcacheVersion < 0){
                // they really should get refreshed.
                gcache.dropGroupsTable();
                gcache.dropDataTable();
                gcache.dropPendingTable();
                gcache.dropPathTable();
                gcache.dropTilesTable();
                dropped = true;
            } else {
                if (gcacheVersion < Utility.DB_VERSION) {
                    gcache.dropGroupsTable();
                    gcache.dropDataTable();
                    gcache.dropPendingTable();
                    gcache.dropPathTable();
                    dropped = true;
                }
            }
            // close the Groups dtabase:
            if (dropped) {
                // The database is reopened after the drops and stamped with Utility.DB_VERSION, so
                // the next pick of the same file finds a current version and drops nothing.
                gcache.dispose();
                // re-create it to set the property:
                gcache = new GroupsCache(PreferenceActivity.this, null, myDB.getAbsolutePath());
                // set the property for future tests:
                gcache.insertDbVersion(Utility.DB_VERSION);
            }
            // cache configuration:
            Configuration.getInstance().setVectrumBasePath(base);
            // The new paths are saved straight away, so the choice persists even if the activity
            // is later left through a reset, which skips onPause's save.
            Configuration.getInstance().setVectrumTileCache(vectrum_cache);

            IConfigurationProvider provider = Configuration.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferenceActivity.this);
            provider.save(PreferenceActivity.this, prefs);

            // The labels and the maximum's field are refreshed from Configuration so that a
            // reduction of the maximum made above is shown, and is not saved over by onPause.
            PreferenceActivity.this.textViewCacheMaxSize.setText(StorageAdapter.readableFileSize((Configuration.getInstance().getTileFileSystemCacheMaxBytes())));
            // Shows the trim size and the new directory's free space; the trim value itself is not
            // changed by a pick.
            PreferenceActivity.this.textViewCacheTrimSize.setText(StorageAdapter.readableFileSize((Configuration.getInstance().getTileFileSystemCacheTrimBytes())));
            PreferenceActivity.this.textViewCacheFreeSpace.setText(StorageAdapter.readableFileSize((vectrum_cache.getFreeSpace())));
            // The field is rewritten because onPause parses it back and would otherwise save the
            // old maximum over the reduced one.
            cacheMaxSize.setText("" + Configuration.getInstance().getTileFileSystemCacheMaxBytes());

        }); // end on click listener.
        // the cancel button:
        storageDialog.setNegativeButton(getResources().getString(R.string.response_cancel), (dialog, which) -> dialog.cancel());
        // and now create it:
        storageDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with an empty intent; finishing still runs onPause, which
        // saves the fields.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onDestroy() {
        // Disposes the last picked database before the activity is torn down.
        if (gcache != null) gcache.dispose();
        super.onDestroy();
    }

    /**
     * Shows a modal message with one OK button; setCancelable(false) means only that button closes
     * it, and it uses the default theme rather than CustomAppThemeDark.
     */
    void alert(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton(R.string.response_ok, (dialog, id) -> dialog.cancel());
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

}
