/*
 * Lets the user choose where the map tile cache is stored and shows whether that location works.
 * setStorage runs from onCreateView, fills the spinner with candidate folders and attaches its
 * listener. Choosing a folder checks free space, creates the base and tiles folders and a
 * vectrum.db file. Only when all of that succeeds are the base path and tile cache written into
 * Configuration and saved to default shared preferences. onResume reloads Configuration and fills
 * the status fields from it. The storageOK flag is set by onResume and by each selection, and
 * onPause reads it to decide whether the tile cache setting is cleared.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evdara.vectrum.ua.utils.Configuration;
import com.evdara.vectrum.ua.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class IntroStoragePreferenceFragment extends Fragment {
    /**
     * These status fields are bound in onCreateView, and both onResume and the spinner listener
     * write to them, so both depend on onCreateView having run first.
     */
    TextView textViewBaseDirectory;
    TextView textViewCacheMaxSize;
    TextView textViewCacheFreeSpace;
    TextView textViewCacheTrimSize;
    TextView textViewCacheCurrentSize;
    Spinner pSpinner;
    TextView textViewCache;

    /**
     * True when the current tile cache location passed its checks. It is written by onResume and
     * by each spinner selection, and read by onPause, so only the latest writer counts.
     */
    boolean storageOK = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.intro_storage, container, false);


        textViewBaseDirectory = (TextView) view.findViewById(R.id.textViewBaseDirectory);
        textViewCacheMaxSize = (TextView) view.findViewById(R.id.textViewCacheMaxSize);
        textViewCacheFreeSpace = (TextView) view.findViewById(R.id.textViewCacheFreeSpace);
        textViewCacheCurrentSize = (TextView) view.findViewById(R.id.textViewCacheCurrentSize);
        textViewCacheTrimSize = (TextView) view.findViewById(R.id.textViewCacheTrimSize);

        textViewCache = view.findViewById(R.id.cache_text);
        pSpinner = view.findViewById(R.id.cache_spinner);
        // The spinner is filled and its listener attached here, once per view, because the
        // listener writes to the text views looked up just above.
        setStorage();




        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configuration is reloaded from default shared preferences first, so the values shown
        // below are those a previous selection saved.
        updateStorage(getContext());

        // Проверка доступности ПЗУ и радительской папки
        File base = Configuration.getInstance().getVectrumTileCache();
        // Only a null tile cache counts as failure here; whether the folder exists is not checked.
        // If it is missing, createNewFile below throws, the exception is caught, and the result is
        // reported as a failure.
        storageOK = (base != null);
        if(storageOK) { //установим тектовые поля для вывода информации о хранилище
            long cacheBytes = Configuration.getInstance().getTileFileSystemCacheMaxBytes();
            long cacheBytesTrim = Configuration.getInstance().getTileFileSystemCacheTrimBytes();
            // Free space is measured on the tile cache folder, not on the base path shown in the
            // directory field.
            long freeSpaceBytes = Configuration.getInstance().getVectrumTileCache().getFreeSpace();

            textViewBaseDirectory.setTextColor(Color.parseColor("#FF227722"));
            textViewBaseDirectory.setText(Configuration.getInstance().getVectrumBasePath().getAbsolutePath());
            textViewCacheMaxSize.setText(readableFileSize(cacheBytes));
            textViewCacheTrimSize.setText(readableFileSize(cacheBytesTrim));
            textViewCacheFreeSpace.setText(readableFileSize(freeSpaceBytes));

            // Проверка файла cache
            File file = new File(Configuration.getInstance().getVectrumTileCache(), "vectrum.db");
            // createNewFile returns false for a file that already exists, so an existing but
            // unwritable vectrum.db ends up reported the same way as one that could not be
            // created.
            boolean fileResult = file.exists() && file.canWrite();
            if(!fileResult){
                try { fileResult = file.createNewFile(); }
                catch (IOException e) {  }
            }

            if(fileResult) {
                // The file size appears in green only when free space covers the whole cache
                // limit. For example, 3,000,000,000 bytes free against a 2,000,000,000-byte limit
                // shows the size, while 1,000,000,000 free against the same limit shows a red "0"
                // even though the file exists.
                if (freeSpaceBytes >= cacheBytes) {
                    textViewCacheCurrentSize.setText(readableFileSize(file.length()));
                    textViewCacheCurrentSize.setTextColor(Color.parseColor("#FF227722"));
                }
                else {
                    textViewCacheCurrentSize.setText("0");
                    textViewCacheCurrentSize.setTextColor(Color.parseColor("#FFee2222"));
                }
            } else {
                textViewCacheCurrentSize.setText("0");
                textViewCacheCurrentSize.setTextColor(Color.parseColor("#FFee2222"));
            }

        }
        else{
            // With no usable location, the error text replaces the path and every size field is
            // blanked.
            textViewBaseDirectory.setTextColor(Color.RED);
            textViewBaseDirectory.setText(R.string.default_directory_error);
            textViewCacheMaxSize.setText("");
            textViewCacheTrimSize.setText("");
            textViewCacheFreeSpace.setText("");
            textViewCacheCurrentSize.setText("");
        }


    }

    @Override
    public void onPause() {
        // If the last check, made either in onResume or by a selection, failed, the tile cache
        // setting is cleared before pausing so the failed location does not stay set in
        // Configuration.
        if (!storageOK) Configuration.getInstance().setVectrumTileCache( null);
        super.onPause();

    }

    /**
     * Reads Configuration from the app's default shared preferences, the same preferences the
     * spinner listener saves to.
     */
    public void  updateStorage(Context ctx){
        Configuration.getInstance().load(
                ctx,
                PreferenceManager.getDefaultSharedPreferences(ctx));
    }


    /**
     * Builds the spinner entries in order: external choices first, then the private app folder.
     * The private folder is always appended, so the list is never empty and position 0 is an
     * external choice whenever one was found.
     */
    public void setStorage(){
        List<StorageUtils.StorageInfo> knownStorages = StorageUtils.getStorageList();
        List<StorageUtils.StorageInfo> storageChoices = new ArrayList<StorageUtils.StorageInfo>();
        // Before Android 4.4 there is a single external files folder. It yields a public entry, a
        // package-named folder on the storage returned by StorageUtils.getStorage, and a dependent
        // entry, the folder itself. Both entries report the external files folder's free space.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {  //older than android 4.4
            File externalFilesDir = getContext().getExternalFilesDir(null);
            if(externalFilesDir != null) {

                File publicDir = new File(StorageUtils.getStorage().getAbsolutePath(), "com.evdara.vectrum.ua");
                StorageUtils.StorageInfo si = new StorageUtils.StorageInfo(publicDir.getAbsolutePath(), false, false, 0);
                si.setDisplayName(getResources().getString(R.string.app_public_storage));
                si.freeSpace = externalFilesDir.getFreeSpace();
                storageChoices.add(si);
                // append dependent
                StorageUtils.StorageInfo si2 = new StorageUtils.StorageInfo(externalFilesDir.getAbsolutePath(), false, false, 0);
                si2.setDisplayName(getResources().getString(R.string.app_dependent_storage));
                si2.freeSpace = externalFilesDir.getFreeSpace();


                storageChoices.add(si2);
            }
        }
        else {
            // From Android 4.4 each volume has its own external files folder, and an entry can be
            // null when that volume is unavailable.
            File[] dirs = getContext().getExternalFilesDirs(null);
            if(dirs != null) {
                for (int i = 0; i < dirs.length; i++) {
                    File f = dirs[i];
                    // skip an unavailable volume (null entry), a missing folder or a non-directory
                    if (f == null || !f.exists() || !f.isDirectory()) continue;
                    // check that the folder is writable
                    if(StorageUtils.isWritable(f)){

                        // knownStorages is used only for this duplicate check; its own entries are
                        // never offered in the spinner.
                        boolean bUniq = true;
                        // Matching is by exact absolute path string; a folder also listed by
                        // StorageUtils.getStorageList is left out entirely.
                        for (int k = 0; k < knownStorages.size(); k++) {
                            if(knownStorages.get(k).path.equals(f.getAbsolutePath())){
                                bUniq= false;
                                break;
                            }
                        }

                        if(bUniq){
                            String path = f.getAbsolutePath();
                            // A folder on the primary emulated volume also yields a public entry
                            // at a fixed package-named path, placed before its dependent entry. So
                            // such a path gives two entries, while any other volume's folder gives
                            // one.
                            if(path.contains("/storage/emulated/0/")) {
                                StorageUtils.StorageInfo si = new StorageUtils.StorageInfo("/storage/emulated/0/" + "com.evdara.vectrum.ua", false, false, 0);
                                si.setDisplayName(getResources().getString(R.string.app_public_storage));
                                si.freeSpace = f.getFreeSpace();
                                storageChoices.add(si);
                            }
                            StorageUtils.StorageInfo si2 = new StorageUtils.StorageInfo(path, false, false, 0);
                            si2.setDisplayName(getResources().getString(R.string.app_dependent_storage));
                            si2.freeSpace = f.getFreeSpace();
                            storageChoices.add(si2);
                        }

                    }
                }
            }
        }

        // The private entry is built from a fixed /data/data/ prefix plus the package name, and
        // gets that folder's free space.
        String privateDir = "/data/data/" + getContext().getPackageName();
        File privateFile = new File(privateDir);
        StorageUtils.StorageInfo si3 = new StorageUtils.StorageInfo(privateFile.getAbsolutePath(), true, false, 0);
        si3.setDisplayName(getResources().getString(R.string.app_private_storage));
        si3.freeSpace = privateFile.getFreeSpace();

        storageChoices.add(si3);


        final MyStorageAdapter storageAdapter = new MyStorageAdapter( getContext()
                ,R.layout.layout_storage_device
                ,storageChoices);

        // Add the adapter2 for storage devices into the storage_spinner
        pSpinner.setAdapter(storageAdapter);
        pSpinner.setSelection(0);

        // Set the on item selected listener for storage_spinner
        pSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Checks the chosen location in order: free space, then both folders, then the
            // vectrum.db file. Any failure updates the fields and returns early, leaving
            // Configuration's paths unchanged, although a reduced cache limit may already have
            // been set by then.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Get the storage info
                StorageUtils.StorageInfo storageInfo = storageAdapter.getItem(position);
                // getItem can return null, and in that case nothing is changed.
                if (storageInfo == null)
                    return;
                File base = new File(storageInfo.path);
                File tileCache = new File(base,"tiles");

                // Set the new vectrum base path
                long cacheBytes = Configuration.getInstance().getTileFileSystemCacheMaxBytes();
                // This is the free space captured when the list was built, not a fresh
                // measurement.
                long freeSpace = storageInfo.freeSpace;

                // The flag is reset on every selection so that an earlier failure does not carry
                // over to this one.
                storageOK = true; //default selected storageOK

                // Сыжение размера, если место недостаточно
                if(freeSpace <= cacheBytes){
                    // Rule: under 100,000,000 bytes free (decimal) the location is rejected.
                    // Otherwise the cache limit becomes 95% of the free space.
                    if(freeSpace < 100 * 1000 * 1000){
                        alert(getResources().getString(R.string.error_create_storage_space));
                        storageOK = false;
                    }
                    else{
                        // With a 3,000,000,000-byte limit and 2,000,000,000 bytes free, the limit
                        // becomes about 1,900,000,000. The product is computed in float, so large
                        // values are rounded. Free space equal to the limit also takes this path.
                        cacheBytes = (long)(freeSpace * 0.95f);
                        Configuration.getInstance().setTileFileSystemCacheMaxBytes(cacheBytes);
                    }
                }
                if(storageOK){
                    // Unless the location was rejected above, both the base and its "tiles"
                    // subfolder must exist, being created if needed, and be writable.
                    boolean directoryResult = false;
                    // mkdirs returns false when nothing was created, so writability is checked
                    // only once the folder exists.
                    if(!base.exists()) {
                        directoryResult = base.mkdirs();
                        if(directoryResult) directoryResult = StorageUtils.isWritable(base);
                    }
                    else
                        directoryResult = StorageUtils.isWritable(base);

                    boolean directoryResult2 = false;
                    if(!tileCache.exists()) {
                        directoryResult2 = tileCache.mkdirs();
                        if(directoryResult2) directoryResult2 = StorageUtils.isWritable(tileCache);
                    }
                    else
                        directoryResult2 = StorageUtils.isWritable(tileCache);

                    // The location is usable only when both the base folder and its tiles
                    // subfolder passed.
                    storageOK = directoryResult && directoryResult2;
                    if (!storageOK) {
                        alert(getResources().getString(R.string.error_create_storage));
                    }

                }

                // The failure state keeps the previously shown path text but turns it red.
                if(!storageOK) {
                    textViewBaseDirectory.setTextColor(Color.RED);
                    textViewCacheMaxSize.setText("");
                    textViewCacheTrimSize.setText("");
                    textViewCacheFreeSpace.setText("");
                    textViewCacheCurrentSize.setText("");

                    return;
                }

                // Проверка файла
                File file = new File(tileCache, "vectrum.db");
                // This is the same existence-or-create test as in onResume, but run inside the new
                // tiles folder, which the checks above have just made sure exists.
                boolean fileResult = file.exists() && file.canWrite();
                if(!fileResult){
                    try { fileResult = file.createNewFile(); } catch (IOException e) {  }
                }

                if(!fileResult) {
                    alert(getResources().getString(R.string.error_create_storage));
                    textViewBaseDirectory.setTextColor(Color.RED);
                    textViewCacheMaxSize.setText("");
                    textViewCacheTrimSize.setText("");
                    textViewCacheFreeSpace.setText("");

                    // Unlike the folder failure above, the current size here shows a red "0"
                    // instead of being left blank.
                    textViewCacheCurrentSize.setText("0");
                    textViewCacheCurrentSize.setTextColor(Color.parseColor("#FFee2222"));
                    return;
                }
                textViewCacheCurrentSize.setText(readableFileSize(file.length()));
                textViewCacheCurrentSize.setTextColor(Color.parseColor("#FF227722"));

                // Paths are stored only after every check has passed, then saved to default shared
                // preferences, where updateStorage reads them on the next onResume.
                Configuration.getInstance().setVectrumBasePath(base);
                Configuration.getInstance().setVectrumTileCache(tileCache);
                Configuration.getInstance().save(
                        getContext(),
                        PreferenceManager.getDefaultSharedPreferences(getContext()));

                textViewBaseDirectory.setTextColor(Color.parseColor("#FF227722"));
                textViewBaseDirectory.setText(base.getAbsolutePath());
                // Reads the limit back from Configuration, so it reflects any reduction made
                // above.
                textViewCacheMaxSize.setText(readableFileSize(Configuration.getInstance().getTileFileSystemCacheMaxBytes()));
                textViewCacheTrimSize.setText(readableFileSize(Configuration.getInstance().getTileFileSystemCacheTrimBytes()));
                // Free space is measured again here, on the tiles folder.
                textViewCacheFreeSpace.setText(readableFileSize(tileCache.getFreeSpace()));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // Adapter listing storage devices with their free space
    class MyStorageAdapter extends ArrayAdapter<StorageUtils.StorageInfo> {
         /**
          * The adapter keeps the same list it hands to ArrayAdapter, so getCount and getCustomView
          * read the same entries that getItem returns in the listener.
          */
         private Context m_context;
         private int rowViewId;
         private List<StorageUtils.StorageInfo> data;

        public MyStorageAdapter(Context context, int resource, List<StorageUtils.StorageInfo> objects) {
            super(context, resource, objects);
             m_context = context;
             rowViewId = resource;
             data = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return  getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return data.size();
        }

         /**
          * Inflates a new row on every call, ignoring convertView, through the host activity's
          * inflater, so the fragment must be attached. A null entry leaves the row texts as
          * inflated, and every row is tagged with its position.
          */
         View getCustomView(int position, View convertView, ViewGroup parent) {

             View row = getActivity().getLayoutInflater().inflate(rowViewId, parent, false);

             StorageUtils.StorageInfo storageInfo = data.get(position);
             if (storageInfo != null) {

                 TextView storageDeviceName = (TextView) row.findViewById(R.id.storageName);
                 TextView storageDeviceFreespace = (TextView) row.findViewById(R.id.storageFreespace);
                 TextView storageDevicePath = (TextView) row.findViewById(R.id.storagePath);

                 // Set storage name
                 storageDeviceName.setText(storageInfo.getDisplayName());
                 // Set storage free space
                 storageDeviceFreespace.setText(m_context.getResources().getString(R.string.free_space)
                                + readableFileSize(storageInfo.freeSpace));
                 storageDevicePath.setText(storageInfo.path);
             }
             row.setTag(position);
             return row;
         }
     };

    /**
     * converts bytes into proper KB/MB display
     * @param size
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes return "0" before the logarithm, which is undefined for them.
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // digitGroups is the integer part of the base-1024 logarithm and picks the unit. For
        // example, 1,536 gives 1.06, so 1, shown as "1.5 kB"; 100,000,000 gives 2.66, so 2, shown
        // as "95.4 MB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        // The pattern keeps at most one decimal place and groups thousands, using the default
        // locale's symbols.
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }



    //назначлим сообщение
    void alert(String message) {
        // Shows a one-button dialog on the host activity. Because it is not cancelable, back or an
        // outside touch does not close it; only the OK button does, by cancelling it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNeutralButton(R.string.response_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
