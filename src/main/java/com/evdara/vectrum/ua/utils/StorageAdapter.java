/*
 * Renders each StorageUtils.StorageInfo as a layout_storage_device row for the storage chooser,
 * and lets ArrayAdapter hold the list and serve items by position. getView fills the row's three
 * text views from one item: its display name, its free space, and its path. The free space is
 * shown as the free_space label followed by the size that IntroStoragePreferenceFragment formats.
 */
package com.evdara.vectrum.ua.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdara.vectrum.ua.IntroStoragePreferenceFragment;
import com.evdara.vectrum.ua.R;

import java.util.List;

/**
 * Rows of the storage chooser: name, free space and path of each storage.
 */
public class StorageAdapter extends ArrayAdapter<StorageUtils.StorageInfo> {

    /**
     * The list is handed to ArrayAdapter, so getItem and getCount read from it; the layout id
     * given here is only the base class's default.
     */
    public StorageAdapter(Context context, List<StorageUtils.StorageInfo> objects) {
        super(context, R.layout.layout_storage_device, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already holds the three text views and is only refilled; attachToRoot
        // false leaves adding the row to the list view itself.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(R.layout.layout_storage_device, parent, false);

        StorageUtils.StorageInfo storageInfo = getItem(position);
        // On a null item the row is returned unfilled, so a recycled row would keep the text of
        // whatever storage it showed before.
        if (storageInfo != null) {
            TextView storageDeviceName = (TextView) row.findViewById(R.id.storageName);
            TextView storageDeviceFreespace = (TextView) row.findViewById(R.id.storageFreespace);
            TextView storageDevicePath = (TextView) row.findViewById(R.id.storagePath);

            storageDeviceName.setText(storageInfo.getDisplayName());
            storageDeviceFreespace.setText(getContext().getResources().getString(R.string.free_space)
                    + readableFileSize(storageInfo.freeSpace));
            storageDevicePath.setText(storageInfo.path);
        }
        return row;
    }

    /**
     * converts bytes into proper KB/MB display
     */
    public static String readableFileSize(long size) {
        // Delegates so the chooser rows and the preference fragment format sizes the same way.
        return IntroStoragePreferenceFragment.readableFileSize(size);
    }
}
