package com.evdara.vectrum.ua.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mounted storages: the primary shared storage, then any other volume mounted under
 * /storage (SD cards, USB drives), as /proc/mounts names them.
 */
public class StorageUtils {

    public static class StorageInfo {

        public final String path;
        public long freeSpace = 0;
        private String displayName;

        /**
         * internal, readonly and number are not kept: nothing reads them.
         */
        public StorageInfo(String path, boolean internal, boolean readonly, int number) {
            this.path = path;
            // Shown until a caller names the storage.
            this.displayName = path;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * The primary shared storage folder.
     */
    public static File getStorage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Mounted storages, the primary one first.
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();

        File primary = getStorage();
        String state = Environment.getExternalStorageState();
        boolean primaryMounted = Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        if (primary != null && primaryMounted) {
            StorageInfo info = new StorageInfo(primary.getAbsolutePath(), false, false, 0);
            info.freeSpace = primary.getFreeSpace();
            list.add(info);
        }

        // /proc/mounts lines read: device mount-point type options dump pass
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length < 2) continue;
                String mountPoint = parts[1];
                // Only volumes under /storage; the emulated and self entries are views of the
                // primary storage.
                if (!mountPoint.startsWith("/storage/")
                        || mountPoint.startsWith("/storage/emulated")
                        || mountPoint.startsWith("/storage/self")) continue;
                boolean known = false;
                for (StorageInfo si : list) {
                    if (si.path.equals(mountPoint)) {
                        known = true;
                        break;
                    }
                }
                File dir = new File(mountPoint);
                if (known || !dir.isDirectory() || !dir.canRead()) continue;
                StorageInfo info = new StorageInfo(mountPoint, false, false, 0);
                info.freeSpace = dir.getFreeSpace();
                list.add(info);
            }
        } catch (IOException e) {
            // Without /proc/mounts only the primary storage is listed.
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return list;
    }

    /**
     * True when a file can be created in the folder and deleted again.
     */
    public static boolean isWritable(File path) {
        try {
            File test = File.createTempFile("vectrum", ".tmp", path);
            return test.delete();
        } catch (Exception e) {
            return false;
        }
    }
}
