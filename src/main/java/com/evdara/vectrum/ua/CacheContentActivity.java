/*
 * Shows what the on-disk map cache holds and lets the user clear parts of it. Each time the screen
 * resumes it opens a tile cache and a data cache over the same vectrum.db file, or closes itself
 * if that file is absent. On pause it disposes both caches and dismisses any open dialog, so every
 * cache call must happen between those two points. showStats builds one row per source from both
 * caches, adds expired-tile, expired-data and usage rows, and binds them to a list. Three dialogs
 * purge expired entries, everything, or chosen sources, and each refreshes the stats afterwards.
 */
package com.evdara.vectrum.ua;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.cache.Counters;
import org.oscim.android.cache.TileCache;

/**
 * Every button handler here works on the two cache fields, which onResume fills before any click
 * can arrive.
 */
public class CacheContentActivity extends Activity {

    /**
     * Both caches are non-null only from a successful onResume until onPause, and the purge and
     * stats paths use them without a null check.
     */
    private TileCache tilecache = null;
    private DataCache datacache = null;

    /**
     * Holds the last dialog shown for each action so onPause can dismiss it; showing that action
     * again replaces the reference.
     */
    private AlertDialog cacheMetricsDial = null;
    private AlertDialog purgeSourceDial = null;
    private AlertDialog purgeCacheExpiredDial = null;
    private AlertDialog purgeAllCacheDial = null;

    /**
     * Header labels above the stats list: they show a loading or processing message while counts
     * are gathered, then switch to column titles once the list is bound.
     */
    private TextView statsTextSrc;
    private TextView statsTextCnt;

    /**
     * Locale-aware percent format, so a ratio of 0.25 is rendered as a percentage such as 25%.
     */
    private NumberFormat percentFormat = NumberFormat.getPercentInstance();
    /**
     * Size limit in bytes, read once in onCreate and used only as the denominator of the usage
     * ratio in showStats.
     */
    private long cacheMaxBytes = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cache_content);
        // Locks the screen to the sensor variant of the orientation it started in, so turning the
        // device can flip within portrait or within landscape but never switches between them.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        cacheMaxBytes = com.evdara.vectrum.ua.utils.Configuration.getInstance().getTileFileSystemCacheMaxBytes();

        statsTextSrc = (TextView) findViewById(R.id.cache_src);
        statsTextCnt = (TextView) findViewById(R.id.cache_cnt);
        // Placeholder text that stays until showStats replaces it on resume.
        statsTextSrc.setText(getResources().getString(R.string.loading_stats));
        statsTextCnt.setText("");

        Button bshow_metrics = (Button) findViewById(R.id.bshow_metrics);
        Button bpurge_source = (Button) findViewById(R.id.bpurge_source);
        Button bpurge_expired = (Button) findViewById(R.id.bpurge_expired);
        Button bpurge_all = (Button) findViewById(R.id.bpurge_all);


        bshow_metrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCacheMetrics();
            }
        });

        bpurge_source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purgeSource();
            }
        });

        bpurge_expired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purgeCacheExpired();
            }
        });

        bpurge_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purgeAllCache();
            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();
        // The cache path and size limit are read again on every resume, so a changed configuration
        // takes effect on return to this screen.
        String cacheMapPath = com.evdara.vectrum.ua.utils.Configuration.getInstance().getVectrumTileCache().getAbsolutePath();
        long cacheSize = com.evdara.vectrum.ua.utils.Configuration.getInstance().getTileFileSystemCacheMaxBytes();
        File myCacheFile = new File(cacheMapPath, "vectrum.db");
        if (myCacheFile.exists()) {
            // Both caches are built over the same vectrum.db file and receive the same size limit.
            tilecache = new TileCache(this, null, myCacheFile.getAbsolutePath());
            datacache = new DataCache(this, null, myCacheFile.getAbsolutePath());
            tilecache.setCacheSize(cacheSize);
            datacache.setCacheSize(cacheSize);
            showStats();
        } else {
            // Without a cache file there is nothing to show, so the screen closes rather than run
            // with null caches.
            finish();
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        // Disposing and nulling here pairs with the fresh instances created in onResume, so the
        // caches are not left open while the activity is in the background.
        if (tilecache != null) {
            tilecache.dispose();
        }
        if (datacache != null) {
            datacache.dispose();
        }

        tilecache = null;
        datacache = null;

        // Dialogs are dismissed because their buttons call into the caches, which are null from
        // here until the next resume.
        if (cacheMetricsDial != null) {
            cacheMetricsDial.dismiss();
        }
        if (purgeSourceDial != null) {
            purgeSourceDial.dismiss();
        }
        if (purgeCacheExpiredDial != null) {
            purgeCacheExpiredDial.dismiss();
        }
        if (purgeAllCacheDial != null) {
            purgeAllCacheDial.dismiss();
        }
        cacheMetricsDial = null;
        purgeSourceDial = null;
        purgeCacheExpiredDial = null;
        purgeAllCacheDial = null;

    }

    /**
     * The counters are static values read once when the button is pressed, so the text does not
     * change while the dialog stays open.
     */
    private void showCacheMetrics() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.cache_tilesource));
        String measure = getResources().getString(R.string.cache_metrics) + "\n\n";
        measure += getResources().getString(R.string.cache_out_of_memory_errors) + " " + Counters.countOOM + "\n";
        measure += getResources().getString(R.string.cache_file_cache_hit) + " " + Counters.fileCacheHit + "\n";
        measure += getResources().getString(R.string.cache_file_cache_miss) + " " + Counters.fileCacheMiss + "\n";
        measure += getResources().getString(R.string.cache_file_cache_oom) + " " + Counters.fileCacheOOM + "\n";
        measure += getResources().getString(R.string.cache_file_save_errors) + " " + Counters.fileCacheSaveErrors + "\n";
        measure += getResources().getString(R.string.cache_tile_download_errors) + " " + Counters.tileDownloadErrors + "\n";
        builder.setMessage(measure);
        // builder.show creates the dialog, shows it and returns it in one step, which gives
        // onPause a reference to dismiss.
        cacheMetricsDial = builder.show();
    }

    private void purgeCacheExpired() {

        // The positive button runs the purge and refresh, and the negative button only closes.
        // This listener already runs on the UI thread, so runOnUiThread executes the Runnable at
        // once, and the purge finishes before the dialog is cancelled.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statsTextSrc.setText(getResources().getString(R.string.cache_processing));
                                statsTextCnt.setText("");
                                // Expired entries are removed from both caches, then showStats
                                // rebuilds the whole list with the new counts.
                                tilecache.purgeCacheExpired();
                                datacache.purgeCacheExpired();
                                showStats();
                            }
                        });
                        dialog.cancel();
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        // The message joins the purge prompt and the confirmation question with a newline.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAppThemeDark);
        builder.setMessage(getResources().getString(R.string.purge_expired_confirm) + "\n" + getResources().getString(R.string.userconfirm))
                .setPositiveButton(R.string.response_yes, dialogClickListener)
                .setNegativeButton(R.string.close, dialogClickListener);

        purgeCacheExpiredDial = builder.show();

    }

    private void purgeAllCache() {

        // Same flow as purgeCacheExpired, except that the positive button empties both caches
        // entirely instead of removing only expired entries.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statsTextSrc.setText(getResources().getString(R.string.cache_processing));
                                statsTextCnt.setText("");
                                tilecache.purgeCache();
                                datacache.purgeCache();
                                showStats();
                            }
                        });
                        dialog.cancel();
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAppThemeDark);
        builder.setMessage(getResources().getString(R.string.purge_all_confirm) + "\n" + getResources().getString(R.string.userconfirm))
                .setPositiveButton(R.string.response_yes, dialogClickListener)
                .setNegativeButton(R.string.close, dialogClickListener);

        purgeAllCacheDial = builder.show();

    }

    /**
     * Call only while both caches are open. Row order is fixed: tile sources, then data-cache item
     * sources, then path sources, then the expired-tiles, expired-data and usage rows.
     * StatsAdapter depends on those three summary rows coming last.
     */
    public void showStats() {
        statsTextSrc.setText(getResources().getString(R.string.loading_stats));
        statsTextCnt.setText("");
        ArrayList<MapSourceCount> srcNames = new ArrayList<>();
        List<TileCache.SourceCount> tiles = tilecache.getSources();
        List<DataCache.SourceCount> items = datacache.getSourcesItem();
        List<DataCache.SourceCount> paths = datacache.getSourcesPath();
        // Item and path sources are merged so one loop handles both; a source name found in
        // several lists gets one row per list.
        List<DataCache.SourceCount> datas = new ArrayList<>();
        datas.addAll(items);
        datas.addAll(paths);

        MapSourceCount data;
        for (int i = 0; i < tiles.size(); i++) {
            data = new MapSourceCount();
            data.setSource(tiles.get(i).source);
            data.setCount("" + tiles.get(i).rowCount);
            // Tile rows get an empty description so the adapter shows the source name, while data
            // rows carry a description that the adapter shows instead whenever it is non-empty.
            data.setDesc("");
            srcNames.add(data);
        }
        for (int i = 0; i < datas.size(); i++) {
            data = new MapSourceCount();
            data.setSource(datas.get(i).source);
            data.setCount("" + datas.get(i).rowCount);
            data.setDesc("" + datas.get(i).desc);
            srcNames.add(data);
        }
        long expiredEntriesTiles = tilecache.getRowCountExpired();
        long expiredEntriesDatas = datacache.getRowCountExpired();
        data = new MapSourceCount();
        data.setSource(getResources().getString(R.string.cache_expired_tiles));
        data.setCount("" + expiredEntriesTiles);
        data.setDesc("");
        srcNames.add(data);
        data = new MapSourceCount();
        data.setSource(getResources().getString(R.string.cache_expired_datas));
        data.setCount("" + expiredEntriesDatas);
        data.setDesc("");
        srcNames.add(data);

        // Usage compares only the tile cache's file size with the limit. For example, 50 MB
        // against 200 MB gives 0.25, shown as 25%. A zero limit divides by 0.0, which gives
        // infinity or NaN rather than throwing.
        double usage = (double) tilecache.getDBfileSize() / (double) cacheMaxBytes;

        // The count field is a CharSequence so this bold span can sit in the same column as the
        // plain-text counts.
        SpannableString spanString = new SpannableString(percentFormat.format(usage));
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        data = new MapSourceCount();
        data.setSource(getResources().getString(R.string.cache_usage));
        data.setCount(spanString);
        data.setDesc("");
        srcNames.add(data);

        // The row list and adapter are built on the calling thread, and only the view updates go
        // through runOnUiThread. A failure there is printed and does not stop the activity.
        final StatsAdapter sAdapter = new StatsAdapter(CacheContentActivity.this, srcNames);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    statsTextSrc.setText(getResources().getString(R.string.cache_tilesource));
                    statsTextCnt.setText(getResources().getString(R.string.cache_tilecount));
                    ListView list_stats = (ListView) findViewById(R.id.list_stats);
                    list_stats.setAdapter(sAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the same source order as showStats, but without counts or summary rows, so each list
     * position maps one to one onto an srcNames entry.
     */
    private void purgeSource() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CacheContentActivity.this, R.style.CustomAppThemeDark);
        ArrayList<MapSourceCount> srcNames = new ArrayList<>();
        List<TileCache.SourceCount> tiles = tilecache.getSources();
        List<DataCache.SourceCount> items = datacache.getSourcesItem();
        List<DataCache.SourceCount> paths = datacache.getSourcesPath();
        List<DataCache.SourceCount> datas = new ArrayList<>();
        datas.addAll(items);
        datas.addAll(paths);

        MapSourceCount data;
        for (int i = 0; i < tiles.size(); i++) {
            data = new MapSourceCount();
            data.setSource(tiles.get(i).source);
            data.setCount("");
            data.setDesc("");
            srcNames.add(data);
        }
        for (int i = 0; i < datas.size(); i++) {
            data = new MapSourceCount();
            data.setSource(datas.get(i).source);
            data.setCount("");
            data.setDesc(datas.get(i).desc);
            srcNames.add(data);
        }

        // The view is inflated without a parent because the dialog builder attaches it.
        View view = View.inflate(CacheContentActivity.this, R.layout.cache_purge_list, null);
        final ListView list_mapsources = (ListView) view.findViewById(R.id.list_purge);

        // Multiple choice mode lets getCheckedItemPositions report every ticked row.
        list_mapsources.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list_mapsources.setAdapter(new PurgeSourceAdapter(CacheContentActivity.this, srcNames));

        final Button bpurgeSel = (Button) view.findViewById(R.id.bpurge_selected);
        final Button bcancel = (Button) view.findViewById(R.id.bpurge_cancel);

        bcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; nothing is purged.
                purgeSourceDial.dismiss();
            }
        });

        bpurgeSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statsTextSrc.setText(getResources().getString(R.string.cache_processing));
                statsTextCnt.setText("");
                // The sparse array can hold entries for rows that were unticked, so only true
                // values count. Each selected source name is purged from both caches, whichever
                // list it came from.
                SparseBooleanArray checked = list_mapsources.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        int idx = checked.keyAt(i);
                        String source = srcNames.get(idx).getSource();
                        tilecache.purgeCache(source);
                        datacache.purgeCache(source);
                        showStats();
                    }
                }
                showStats();
                // The dialog closes only after every selected source has been purged and the stats
                // rebuilt.
                purgeSourceDial.dismiss();
            }
        });

        builder.setView(view);
        // Back and outside touches cannot close this dialog, so only the cancel and purge buttons
        // dismiss it.
        builder.setCancelable(false);
        purgeSourceDial = builder.create();
        purgeSourceDial = builder.show();
    }

    /**
     * Row model shared by both adapters. The count is a CharSequence so styled text fits, and a
     * non-empty desc replaces source as the label shown.
     */
    private class MapSourceCount {
        private String source;
        private CharSequence count;
        private String desc;

        String getSource() {
            return source;
        }

        void setSource(String value) {
            source = value;
        }

        CharSequence getCount() {
            return count;
        }

        void setCount(CharSequence value) {
            count = value;
        }

        String getDesc() {
            return desc;
        }

        void setDesc(String value) {
            desc = value;
        }
    }

    /**
     * Shows a label and a count for each row and highlights the trailing summary rows in yellow.
     */
    private class StatsAdapter extends ArrayAdapter<MapSourceCount> {

        private final Context mContext;
        private final ArrayList<MapSourceCount> itemsList;

        public StatsAdapter(Context context, ArrayList<MapSourceCount> list) {
            super(context, 0, list);
            mContext = context;
            itemsList = list;
        }

        @Override
        public View getView(int position, View listItem, ViewGroup parent) {

            ViewHolder holder;
            if (listItem == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                listItem = inflater.inflate(R.layout.row_cache_stats, null);
                holder = new ViewHolder();
                holder.mViewSource = (TextView) listItem.findViewById(R.id.src);
                holder.mViewCount = (TextView) listItem.findViewById(R.id.cnt);
                // The inflated default text colours are stored once per row view so that a
                // recycled view can be reset before any highlighting.
                holder.mColors = holder.mViewSource.getTextColors();
                listItem.setTag(holder);
            } else {
                holder = (ViewHolder) listItem.getTag();
            }
            // A non-empty description wins; tile rows and summary rows have empty descriptions, so
            // they show the source name.
            String source = itemsList.get(position).getDesc().isEmpty() ? itemsList.get(position).getSource() : itemsList.get(position).getDesc();
            holder.mViewSource.setText(source);
            holder.mViewCount.setText(itemsList.get(position).getCount());

            // The last three positions are the summary rows that showStats appends at the end:
            // expired tiles, expired data, and usage. A recycled row first gets its own colours.
            holder.mViewSource.setTextColor(holder.mColors);
            holder.mViewCount.setTextColor(holder.mColors);
            // showStats always appends exactly three summary rows, so these offsets from the end
            // never land on a source row.
            if (position == itemsList.size() - 3) {
                holder.mViewSource.setTextColor(Color.YELLOW);
                holder.mViewCount.setTextColor(Color.YELLOW);
            }
            if (position == itemsList.size() - 2) {
                holder.mViewSource.setTextColor(Color.YELLOW);
                holder.mViewCount.setTextColor(Color.YELLOW);
            }
            if (position == itemsList.size() - 1) {
                holder.mViewSource.setTextColor(Color.YELLOW);
                holder.mViewCount.setTextColor(Color.YELLOW);
            }

            return listItem;
        }

        private class ViewHolder {
            private TextView mViewSource;
            private TextView mViewCount;
            private ColorStateList mColors;
        }
    }

    /**
     * Lists source labels for selection in purgeSource and has no count column.
     */
    private class PurgeSourceAdapter extends ArrayAdapter<MapSourceCount> {

        private final Context mContext;
        private final ArrayList<MapSourceCount> itemsList;

        public PurgeSourceAdapter(Context context, ArrayList<MapSourceCount> list) {
            super(context, 0, list);
            mContext = context;
            itemsList = list;
        }

        @Override
        public View getView(int position, View listItem, ViewGroup parent) {

            ViewHolder holder;
            if (listItem == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                listItem = inflater.inflate(R.layout.row_mapsource_purge, null);
                holder = new ViewHolder();
                holder.mViewSource = (TextView) listItem.findViewById(R.id.text1);
                listItem.setTag(holder);
            } else {
                holder = (ViewHolder) listItem.getTag();
            }
            String desc = itemsList.get(position).getDesc().isEmpty() ? itemsList.get(position).getSource() : itemsList.get(position).getDesc();
            holder.mViewSource.setText(desc);

            return listItem;
        }

        /**
         * MapSourceCount does not override hashCode, so each id is the identity hash of its entry
         * object, which stays fixed for that object. hasStableIds reports this to the ListView.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private class ViewHolder {
            private TextView mViewSource;
        }
    }

}
