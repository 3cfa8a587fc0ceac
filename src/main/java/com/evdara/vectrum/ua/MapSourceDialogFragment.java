/*
 * Shows the current map tile source and online/offline mode in a dialog and lets the user pick
 * another source from two spinners, start caching, or switch mode. onCreate reads the arguments
 * and splits the class-keyed Utility.tileSources map into offline entries (URL starting with
 * "file") and online entries (URL starting with "http"), each list headed by a label item. setUI
 * then binds the prebuilt view, which onCreateDialog wraps in an AlertDialog. Each action is sent
 * to the hosting activity, which must implement MapSourceActionListener, as an integer code plus
 * an optional name.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapSourceDialogFragment extends DialogFragment {

    /**
     * Receives the dialog as stored in thisDialog, an action code (offline spinner position,
     * online spinner position plus 10, 30 for caching, 41 after switching online, 42 after
     * confirmed switch offline) and a source name or null.
     */
    public interface MapSourceActionListener {
        public void onMapSourceAction(AlertDialog dialog, int source, String name);
    }

    /**
     * Index 0 of each list holds a label string; later indices hold simple class names, so a
     * spinner position indexes directly into its list.
     */
    private ArrayList<String> offline_source_array;
    private ArrayList<String> online_source_array;
    private Spinner offline_source_spinner;
    private Spinner online_source_spinner;
    private TextView currText;
    private TextView currMode;
    private Button source_cache;
    private Button switchMode;
    private boolean currentOfflineMode;
    /**
     * True when the current source name matched an http entry during the scan in onCreate; it
     * decides whether the mode switch button is shown.
     */
    private boolean isOnlineSource = false;
    private String currentTileSource;
    private View rootview;
    /**
     * Assigned in onCreateDialog and cleared on configuration change, so listener calls made
     * outside that window pass null.
     */
    private AlertDialog thisDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply arguments holding both keys; the same keys are reused by
        // onSaveInstanceState.
        currentTileSource = getArguments().getString("currentSource");
        currentOfflineMode = getArguments().getBoolean("offlineMode");

        // The view is inflated here rather than in onCreateDialog so that setUI can bind it before
        // the dialog exists.
        int orientation = getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootview = View.inflate(getActivity(), R.layout.fragment_mapsource_dialog, null);
        }
        else {
            rootview = View.inflate(getActivity(), R.layout.fragment_mapsource_dialog, null);
        }
        // Prepare list criterias.
        offline_source_array = new ArrayList<>();
        offline_source_array.add(getString(R.string.mapsource_offline));
        online_source_array = new ArrayList<>();
        online_source_array.add(getString(R.string.mapsource_online));
        // Sources whose URL starts with neither "http" nor "file" appear in neither spinner.
        Iterator<Class<?>> iterator = Utility.tileSources.keySet().iterator();
        while(iterator.hasNext()) {
            Class c = iterator.next();
            String source_url = Utility.tileSources.get(c);
            if(source_url.startsWith("http")) {
                online_source_array.add(c.getSimpleName());
                if(c.getSimpleName().equals(currentTileSource))
                    isOnlineSource = true;
            }
            else if(source_url.startsWith("file")) {
                offline_source_array.add(c.getSimpleName());
                if(c.getSimpleName().equals(currentTileSource))
                    isOnlineSource = false;
            }
        }
        setUI();
    }

    private void setUI() {
        currText = (TextView) rootview.findViewById(R.id.current_map_source);
        currText.setText(currentTileSource);
        currMode = (TextView) rootview.findViewById(R.id.current_mode);
        currMode.setText((getActivity().getResources().getString(currentOfflineMode ? R.string.offline_mode : R.string.online_mode)));
        // Red marks the case where the selected source is online while offline mode is on; every
        // other combination shows green.
        currMode.setTextColor((isOnlineSource && currentOfflineMode) ? Color.RED : Color.GREEN);
        offline_source_spinner = (Spinner) rootview.findViewById(R.id.offline_source_spinner);
        MyAdapter myAdapter_offline = new MyAdapter(getActivity(), 0, offline_source_array);
        offline_source_spinner.setAdapter(myAdapter_offline);
        offline_source_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the label, so selecting it, including the spinner's automatic
                // initial selection, sends nothing; reselecting the current source, compared
                // ignoring case, is also skipped. With [label, A, B] and current A, picking B
                // sends code 2 and name B.
                if((position != 0) && !offline_source_array.get(position).equalsIgnoreCase(currentTileSource)) {
                    String prov_name = offline_source_array.get(position);
                    ((MapSourceActionListener) getActivity()).onMapSourceAction(thisDialog, position, prov_name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        online_source_spinner = (Spinner) rootview.findViewById(R.id.online_source_spinner);
        MyAdapter myAdapter_online = new MyAdapter(getActivity(), 0, online_source_array);
        online_source_spinner.setAdapter(myAdapter_online);
        online_source_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same filtering as the offline spinner, but the code is offset by 10, so the
                // second online entry at position 2 is sent as 12.
                if((position != 0) && !online_source_array.get(position).equalsIgnoreCase(currentTileSource)) {
                    String prov_name = online_source_array.get(position);
                    ((MapSourceActionListener) getActivity()).onMapSourceAction(thisDialog, position + 10, prov_name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Caching sends code 30 with a null name and leaves the choice of source to the activity.
        source_cache = (Button) rootview.findViewById(R.id.source_cache);
        source_cache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do data caching
                ((MapSourceActionListener) getActivity()).onMapSourceAction(thisDialog, 30, null);
            }
        });
        switchMode = (Button) rootview.findViewById(R.id.switch_mode);
        // The button only exists for online sources, and its label offers the opposite of the
        // current mode.
        if (isOnlineSource) {
            switchMode.setVisibility(View.VISIBLE);
            if(currentOfflineMode)
                switchMode.setText(getActivity().getResources().getString(R.string.mapsource_switch_online));
            else
                switchMode.setText(getActivity().getResources().getString(R.string.mapsource_switch_offline));
        }
        else
            switchMode.setVisibility(View.GONE);
        switchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapsOnlineSwitch();
            }
        });
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog holds only the custom view and can be dismissed by back or outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAppThemeDark);

        builder.setView(rootview);
        builder.setCancelable(true);
        thisDialog = builder.create();
        return thisDialog;
    }

    /**
     * The lists are dropped and the dialog cancelled, so the fragment does not keep showing a view
     * built for the old configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        offline_source_array = null;
        online_source_array = null;
        thisDialog.cancel();
        thisDialog = null;
    }

    /**
     * Going online happens at once with a toast and code 41; going offline first opens a separate,
     * non-cancelable confirmation dialog, and only its Yes button flips the flag, relabels the
     * button and sends 42. The currMode label set in setUI is not changed by either branch.
     */
    private void mapsOnlineSwitch() {
        if(currentOfflineMode) {
            currentOfflineMode = false;
            switchMode.setText((getActivity().getResources().getString(R.string.mapsource_switch_offline)));
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.online_message), Toast.LENGTH_SHORT).show();
            // Send action to the hosting activity
            ((MapSourceActionListener) getActivity()).onMapSourceAction(thisDialog, 41, null);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAppThemeDark);

            builder.setTitle(getActivity().getResources().getString(R.string.offline_title));
            builder.setMessage(getActivity().getResources().getString(R.string.offline_message))
                    .setCancelable(false)
                    .setPositiveButton(getActivity().getResources().getString(R.string.response_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentOfflineMode = true;
                            switchMode.setText((getActivity().getResources().getString(R.string.mapsource_switch_online)));
                            // Send action to the hosting activity
                            ((MapSourceActionListener) getActivity()).onMapSourceAction(thisDialog, 42, null);
                            // This dismisses only the confirmation dialog; the source dialog stays
                            // open.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.response_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Stores the fields under the same keys the arguments use, so restoring reads them the same
     * way.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("currentSource", currentTileSource);
        savedInstanceState.putBoolean("offlineMode", currentOfflineMode);
    }

    /**
     * The restored values feed the later comparisons in the spinner listeners and adapter; the
     * texts and button state already set by setUI are not rebuilt here.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        currentTileSource = savedInstanceState.getString("currentSource");
        currentOfflineMode = savedInstanceState.getBoolean("offlineMode");
    }

    /**
     * Serves both the closed spinner view and its dropdown rows from one layout; the resource id
     * passed to super is unused because getCustomView inflates its own rows.
     */
    private class MyAdapter extends ArrayAdapter<String> {

        private ArrayList<String> listState;
        private Context mContext;

        public MyAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            // The cast requires callers to pass an ArrayList, which both call sites in setUI do.
            listState = (ArrayList<String>) objects;
        }

        /**
         * Kept in the row's tag so a recycled row skips the findViewById lookup.
         */
        private class ViewHolder {
            private TextView mTextView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        View getCustomView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.row_spinner_mapsource, null);
                holder = new ViewHolder();
                holder.mTextView = (TextView) convertView
                        .findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mTextView.setText(listState.get(position));

            // Colors encode the row role: the label row is white, the current source (matched
            // ignoring case) uses the accent color, and other sources use a fixed light tint; each
            // branch sets a color so recycled rows never keep a stale one.
            if(position == 0)
                holder.mTextView.setTextColor(Color.WHITE);
            else {
                if(listState.get(position).equalsIgnoreCase(currentTileSource))
                    holder.mTextView.setTextColor(getResources().getColor(R.color.colorAccent));
                else
                    holder.mTextView.setTextColor(Color.rgb(245, 245, 200));
            }
            return convertView;
        }
    }
}
