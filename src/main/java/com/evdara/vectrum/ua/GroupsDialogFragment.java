/*
 * Shows a dialog where the user browses groups listed by the groups server and manages a list of
 * favourite groups, kept in a local group cache stored in vectrum.db next to a tile data cache.
 * onCreate reads the server addresses, token, email and an optional bounding box from the
 * arguments, opens the caches, loads the stored favourites, builds the views, and then posts two
 * requests: getFavorites for the favourites' server status and getGroupsBB for groups inside the
 * box. Picking a row in the spinner or the favourites list sets selected_group, selected_cat and
 * selected_pos. showGroupDetails, joinGroup, addToFavorites and removeFromFavorites all read that
 * shared selection, so it must be set before any of them runs. On cancel, the change flags are
 * folded into groups_changed, and the favourites whose status is ALLOWED go to the host activity,
 * which must implement GroupsActionListener.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.rangebar.RangeBar;
import com.evdara.vectrum.ua.utils.Configuration;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.BoundingBox;

public class GroupsDialogFragment extends DialogFragment{
	//***** Inner interface *****************************************************
    
    public interface GroupsActionListener {
        /**
         * mChanged is groups_changed. In mode 2, checkData has not run first, so the flag may not
         * yet reflect edits made in this dialog.
         */
        void onGroupsAction( AlertDialog mAlertDialog, int mMode, TreeMap<String, UserGroup> mGroups, boolean mChanged );
    }
    //******** Dialog variables ************************************************    
    private DataCache mDataCache;
    /**
     * Default shared preferences, read once in onCreate for the stored subscription product.
     */
    private SharedPreferences prefs;
    
    /**
     * The dialog built in onCreateDialog. It is handed back through GroupsActionListener and
     * cancelled on a configuration change.
     */
    private AlertDialog thisDialog   = null;
 
    /**
     * call_groups_mode and loc_server_addr are read from the arguments and saved and restored with
     * the instance state; nothing else here reads them.
     */
    private String call_groups_mode   = "";
    private String auth_server_addr = "";
    private String loc_server_addr = "";
    /**
     * Base URL of the groups server; each request appends a /vgroups/smart/... path to it.
     */
    private String groups_server_addr = "";
    /**
     * Sent as AUTH_TOKEN with every request, next to the fixed AUTH value and the auth server
     * address.
     */
    private String auth_token = null;
    /**
     * Sent as EMAIL by getFavorites and joinGroup.
     */
    private String usermail = "";
    /**
     * Area parsed from the DEGBBOX argument. It stays null when the argument is empty, and
     * getGroupsBB then sends an empty DEGBBOX.
     */
    private BoundingBox mBoundingBox =null;
    /**
     * Subscription product from preferences, "NONE" by default. Only the value "sub_2" lets the
     * user add extension groups, and it also triggers the extension warning after an add.
     */
    private String SKU_SUB="";
    
    /**
     * Reset to false before every request. Each response handler checks it first and reports a
     * lost connection instead of using the answer.
     */
    private boolean iInterrupted = false;
    
    private EditText search;
    /**
     * Hidden in setUI. Its click handler still disposes gcache and returns the full favourites map
     * to the host in mode 2.
     */
    private ImageButton bounds;
    
    
    /**
     * Inflated in onCreate and used as the dialog content in onCreateDialog, which the fragment
     * lifecycle runs after onCreate.
     */
    private View rootview;
    /**
     * Set when a search is submitted from the keyboard. If the answer fills the spinner, the
     * spinner is opened automatically; every other outcome of a search request only clears the
     * flag.
     */
    private boolean search_active = false;
    
    /**
     * Group cache keyed by group name: stores and deletes favourites, and turns server JSON into
     * UserGroup objects.
     */
    private GroupsCache gcache;
    
    /**
     * Spinner data. Index 0 always holds selectPrompt and the server's groups follow, so spinner
     * positions and list indices stay the same.
     */
    private ArrayList<UserGroup> all_groups= new ArrayList();
    
    private AllGroupsAdapter all_groups_adapter;
    /**
     * ListView data, rebuilt from fav_groups_map when getFavorites answers and edited in place by
     * addToFavorites and removeFromFavorites.
     */
    private ArrayList<UserGroup> fav_groups = new ArrayList();
    /**
     * Favourites keyed by name, first loaded from gcache.getAll(). Their ids are sent as GROUPID,
     * and getFavorites replaces or removes entries from the server's answer.
     */
    private TreeMap<String,UserGroup>fav_groups_map = new TreeMap<String,UserGroup>();
    /**
     * Placeholder row at spinner position 0; selecting it opens nothing.
     */
    private UserGroup selectPrompt; 
    
    private GroupAdapter fav_groups_adapter;
    
    private Spinner pSpinner;
    private ListView pListView;
    
    /**
     * selected_cat is "all" for a spinner pick and "fav" for a favourites-list pick. selected_pos
     * indexes all_groups or fav_groups to match, and selected_layer_pos indexes the layers of
     * selected_group.
     */
    private UserGroup selected_group;
    private String selected_cat;
    private int selected_pos;
    private int selected_layer_pos;
    
    /**
     * Sent as RLIMIT with the group search requests.
     */
    private int rlimit = 25;
    
    /**
     * servertime holds the last SERVER_TIME received. timeshift is the device clock in
     * milliseconds minus that value, recomputed on each answer, for example 1000500 - 1000000 =
     * 500.
     */
    private long timeshift;
    private long servertime;
    
    /**
     * Names of the favourites as last rebuilt from fav_groups_map. checkData compares them with
     * the current list to detect additions and removals.
     */
    private Set<String>init_fav_groups = new TreeSet<String>();
    private boolean groups_changed = false;
    private boolean layers_changed = false;
    /**
     * layers_changed is set by edits to layer zooms or enabled flags, status_changed by server
     * status updates or a successful join. Both feed groups_changed in checkData.
     */
    private boolean status_changed = false;
    
    /**
     * Nested dialogs for the selected group and the selected layer. Their buttons dismiss them
     * through these fields, so each field must point at the dialog that is currently shown.
     */
    private AlertDialog grpDetailDialog = null;
    private AlertDialog layDetailDialog = null;	
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
        
        // getArguments() must be non-null. The plain getString calls yield null for absent keys;
        // only DEGBBOX defaults to "".
        call_groups_mode = getArguments().getString("com.evdara.vectrum.CALL_GROUPS_MODE");
        auth_server_addr = getArguments().getString("com.evdara.vectrum.AUTH_SERVER");
        loc_server_addr = getArguments().getString("com.evdara.vectrum.LOC_SERVER");
        groups_server_addr = getArguments().getString("com.evdara.vectrum.GROUPS_SERVER");
        auth_token = getArguments().getString("AUTH_TOKEN");
        usermail = getArguments().getString("EMAIL");      
        String degBBox = getArguments().getString("DEGBBOX", ""); 
        
        // DEGBBOX holds four numbers separated by commas or '#', which are unified and then split.
        // For example, "1.0,2.0,3.0,4.0" gives the parts 1.0, 2.0, 3.0 and 4.0, passed to
        // BoundingBox in that order. At least four numeric parts are needed.
        if(!degBBox.isEmpty()){
    		 String[]coord=degBBox.replace(",", "#").split("#");
    	     mBoundingBox=new BoundingBox(Double.parseDouble(coord[0]),Double.parseDouble(coord[1]),Double.parseDouble(coord[2]),Double.parseDouble(coord[3]));
    	}
        // Set the views and do the binding
        rootview = View.inflate(getActivity(), R.layout.activity_group, null);
	        
        // Create caches 	        	        
        String cHome = Configuration.getInstance().getVectrumTileCache().getAbsolutePath();
        // Byte limit for the tile file cache, applied to mDataCache below.
        long tileFsCacheSize = Configuration.getInstance().getTileFileSystemCacheMaxBytes();        
        File pInternalCacheDir =new File(cHome);
        	
        // Both caches open vectrum.db in the tile cache directory; GroupsCache creates a missing
        // file. When the directory is missing, or the file is and cannot be made there, mDataCache
        // is null, and the DISABLED path in getFavorites checks for that.
        if(pInternalCacheDir.exists()){
        		File db_file = new File(pInternalCacheDir,"vectrum.db");
        		// The database is opened when the file is already there, or when the directory is
        		// writable so that GroupsCache can create it.
        		if (db_file.exists() || pInternalCacheDir.canWrite()) {
        			gcache = new GroupsCache(getActivity(),null,db_file.getAbsolutePath() );
        			mDataCache = new DataCache(getActivity(),null,db_file.getAbsolutePath());
                	mDataCache.setCacheSize(tileFsCacheSize); 
                }else{
        	        mDataCache = null;
        	    } 	        
            }else{
        	    mDataCache = null;
        	}    
        // Get current subscription product
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// "NONE" when no product has been stored.
		SKU_SUB = prefs.getString("PRODUCT", "NONE");
 
        // The variables that we need       
        layers_changed = false;
        
     // The initial prompt user group    
        selectPrompt = new UserGroup(0,getResources().getString(R.string.select_from_groups_prompt),"",false,true,"","","",
  				   getActivity().getResources().getDrawable(R.mipmap.arrow),null,null,null,null,"en","");
        // The prompt goes in first so that it occupies spinner position 0 before any server groups
        // arrive.
        all_groups.clear();        
        all_groups.add(selectPrompt);
        // Get user favorites fav_groups
        fav_groups_map = gcache.getAll();
        // Both stay empty until a getFavorites response copies fav_groups_map into them. setUI
        // runs before the requests because the response handlers notify the adapters it creates.
        init_fav_groups.clear();
        fav_groups.clear();
		
		// Hook it together       
        setUI();
        // Get user groups favorites 
        getFavorites();
        // Get all available groups
        getGroupsBB("");
    }

/**
 * Wires the search box, the hidden bounds button, the group spinner and the favourites list. It
 * also creates the two adapters over all_groups and fav_groups, which later code notifies after
 * changing those lists.
 */
private void setUI(){
	      
	
        search = (EditText) rootview.findViewById(R.id.all_groups_search);
        // Only the Done action starts a search. The typed text is sent as FILTER, and returning
        // true consumes the event.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                	String query = v.getText().toString();
                	search_active=true;
                    dismissKeyBoard(v);             
                    getGroupsBB(query);
                    return true;
                }
                return false;
            }
        });
        
        bounds = (ImageButton) rootview.findViewById(R.id.change_bounds);
        // The button starts hidden, although its click handler is still attached below.
        bounds.setVisibility(View.GONE);
        
        bounds.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				// Releases the group cache before control goes to the host; onDestroy checks
 				// gcache again when the fragment is destroyed.
 				gcache.dispose();  
 				((GroupsActionListener)getActivity()).onGroupsAction(thisDialog, 2, fav_groups_map,groups_changed);
 			}
 		});

        // Now add the top list
        all_groups_adapter = new AllGroupsAdapter(getActivity(), R.layout.row_allgroups, all_groups);
        pSpinner = (Spinner) rootview.findViewById(R.id.all_groups_spinner);
        pSpinner.setAdapter(all_groups_adapter);
        // Each change of selection in the spinner opens the detail dialog for that group.
        pSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	
        		// Position 0 is the prompt. This also makes the setSelection(0) calls used to
        		// reset the spinner open nothing.
        		if(pos == 0) return;
        		selected_group = all_groups.get(pos);
        		selected_cat = "all";
        		// For "all", selected_pos is the spinner position, which addToFavorites later
        		// removes from all_groups.
        		selected_pos = pos;
        		showGroupDetails();
        		        	
        		}
            public void onNothingSelected(AdapterView<?> parent) {
           	
            }
        });

 
        fav_groups_adapter = new GroupAdapter(getActivity(), R.layout.row_favgroups, fav_groups);
        pListView = (ListView) rootview.findViewById(R.id.favorite_groups_list);
        pListView.setAdapter(fav_groups_adapter);
        // Taps on a favourite select it in the "fav" category, so that the detail dialog offers
        // removal and layer editing.
        pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            	selected_group = fav_groups.get(pos);  
        		selected_cat = "fav";
        		selected_pos = pos;
        		showGroupDetails();            	
            	
            }
        });
	
}
/**
 * Runs after a successful join. The group is saved to gcache first, and it moves from all_groups
 * to fav_groups only when the save reports success. selected_pos must still be the spinner
 * position of selected_group; position 0, the prompt, is rejected.
 */
public void addToFavorites(){
	if(selected_pos==0)return;
	if(
	gcache.saveGroup(selected_group.getName(), selected_group.toJson())
	){
	all_groups.remove(selected_pos);	
	fav_groups.add(selected_group);
	// Refresh dataset
	fav_groups_adapter.notifyDataSetChanged();
	all_groups_adapter.notifyDataSetChanged();
	// Resetting to the prompt lets the user pick the same group again later, because the spinner
	// only reports changes of selection.
	pSpinner.setSelection(0);
	// Display ext warning
	boolean isExt = selected_group.isExtension();
    // The extension warning is shown only when the added group is an extension and the product is
    // "sub_2".
    boolean hasSub = SKU_SUB.equals("sub_2");
    if(isExt && hasSub) alert(getActivity().getResources().getString(R.string.group_extension_warn));  
	}
}


/**
 * Deletes the group from gcache by name. Only on success does it take fav_groups[selected_pos] out
 * and append the group to the end of all_groups. selected_pos must be the favourites-list position
 * set by the list click.
 */
public void removeFromFavorites(){
	if(
	gcache.deleteGroup(selected_group.getName())
		) {
	fav_groups.remove(selected_pos);	
	all_groups.add(selected_group);
	// Refresh dataset
	fav_groups_adapter.notifyDataSetChanged();
	all_groups_adapter.notifyDataSetChanged();
	pSpinner.setSelection(0);
	}
}


/**
 * Builds and shows the detail dialog for selected_group. Which buttons and notices appear depends
 * on selected_cat and on the group's public and extension flags.
 */
public void showGroupDetails(){
    View grpdView = View.inflate(getActivity(), R.layout.fragment_groups_dialog, null);
    LinearLayout picto_lay = (LinearLayout) grpdView.findViewById(R.id.picto_lay);
    // Layout params of the template pictogram in the layout, reused for every pictogram image
    // added below.
    ViewGroup.LayoutParams  lp = ((ImageView) grpdView.findViewById(R.id.group_picto)).getLayoutParams();
    ImageView GROUP_LOGO = (ImageView) grpdView.findViewById(R.id.group_logo);
    TextView GROUP_NAME = (TextView) grpdView.findViewById(R.id.group_name);
    TextView GROUP_DESC = (TextView) grpdView.findViewById(R.id.group_desc);
    TextView GROUP_URL = (TextView) grpdView.findViewById(R.id.group_url);
	CheckBox GROUP_PUBLIC_CHECK =(CheckBox) grpdView.findViewById(R.id.group_public_check);
	TextView GROUP_PUBLIC_LABEL =(TextView) grpdView.findViewById(R.id.group_public_label);
	LinearLayout GROUP_PUBLIC_BLOCK = (LinearLayout) grpdView.findViewById(R.id.group_public_block);
	TextView GROUP_PUBLIC_NOTICE = (TextView) grpdView.findViewById(R.id.group_public_notice);
	EditText GROUP_PUBLIC_COMMENT = (EditText) grpdView.findViewById(R.id.group_public_comment);
	
	GROUP_LOGO.setImageDrawable(selected_group.getLogo());
	GROUP_NAME.setText(selected_group.getName());
	GROUP_DESC.setText(selected_group.getDesclong());
	GROUP_URL.setText(selected_group.getUrl());
	
	final EditText pubcomm = GROUP_PUBLIC_COMMENT;
	// The checkbox only mirrors the group's public flag: any toggle by the user is set straight
	// back to isPublic().
	GROUP_PUBLIC_CHECK.setChecked(selected_group.isPublic());
	GROUP_PUBLIC_CHECK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		 public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {	 
			 buttonView.setChecked(selected_group.isPublic());
		 }
		 });
	
    // Each pictogram image gets the matching entry of pLogosD as its tag, so pLogosD needs at
    // least as many entries as pLogos.
    Drawable[] pLogos = selected_group.getPictos();
    String[] pLogosD = selected_group.getPictosD();
    GROUP_PUBLIC_BLOCK.setVisibility(View.GONE);
    // Add grouplogos
    for(int i=0; i < pLogos.length; i++ ){
    ImageView pImage = new ImageView(getActivity());
    pImage.setImageDrawable(pLogos[i]);
    pImage.setTag(pLogosD[i]);
    picto_lay.addView(pImage,lp);
    }

    // For favourites, adding is hidden, and removal is offered for every group except the one
    // named "Vectrum Basic".
    if(selected_cat.equals("fav")){ 	
    	grpdView.findViewById(R.id.group_add_but).setVisibility(View.GONE);
    	grpdView.findViewById(R.id.group_remove_but).setVisibility(!selected_group.getName().equals("Vectrum Basic") ? View.VISIBLE:View.GONE);
       }else if(selected_cat.equals("all")){
    	   grpdView.findViewById(R.id.group_remove_but).setVisibility(View.GONE);
    	   if(!selected_group.isPublic()){
    		   GROUP_PUBLIC_BLOCK.setVisibility(View.VISIBLE);
    		   GROUP_PUBLIC_NOTICE.setText(getActivity().getResources().getString(R.string.group_private_warn, selected_group.getMan()));
    		   GROUP_PUBLIC_COMMENT.setVisibility(View.VISIBLE);
    		   grpdView.findViewById(R.id.group_add_but).setVisibility(View.VISIBLE);
    		      		   
    	   }
    	   if(selected_group.isExtension()){		   		   
    		   GROUP_PUBLIC_COMMENT.setVisibility(View.GONE);   	  
    		   boolean hasSub = SKU_SUB.equals("sub_2");
    		   if(!hasSub) { 
    			   GROUP_PUBLIC_NOTICE.setText(getActivity().getResources().getString(R.string.group_extension_sub_req)); 
    			   }
    		   GROUP_PUBLIC_BLOCK.setVisibility(hasSub ? View.GONE : View.VISIBLE);
    		   grpdView.findViewById(R.id.group_add_but).setVisibility(hasSub ? View.VISIBLE :View.GONE); 
    		  
    	   }  
       }

    grpdView.findViewById(R.id.group_add_but).setOnClickListener(new View.OnClickListener(){
		 			 			
		 			@Override
		 			public void onClick(View v) {
		 				// A join comment is sent only for private groups; public ones send an
		 				// empty comment.
		 				String pComment = !selected_group.isPublic() ? pubcomm.getText().toString() : "";
		 				joinGroup(pComment);
		 			}
		 		});

    grpdView.findViewById(R.id.group_remove_but).setOnClickListener(new View.OnClickListener(){						
		 			@Override
		 			public void onClick(View v) {
		 				// The favourites row is removed before the dialog closes.
		 				// removeFromFavorites relies on selected_pos still being the position that
		 				// opened this dialog.
		 				removeFromFavorites();
		 				grpDetailDialog.dismiss();
		 			}
		 		});

    grpdView.findViewById(R.id.group_ok_but).setOnClickListener(new View.OnClickListener(){						
		 			@Override
		 			public void onClick(View v) {
		 				// For favourites, OK also saves the group to gcache. This is where layer
		 				// zoom and enabled edits made in the sub-dialogs are stored.
		 				if(selected_cat.equals("fav"))gcache.saveGroup(selected_group.getName(), selected_group.toJson());
		 				pSpinner.setSelection(0);	 				
		 				grpDetailDialog.dismiss();
		 			}
		 		});
    
    // The layers spinner lists every layer JSON of the group; LayersAdapter reads selected_cat and
    // selected_group to decide what each row allows.
    Spinner sp = (Spinner) grpdView.findViewById(R.id.av_layers_list);
    
    List av_layers = new ArrayList<JSONObject>();
    JSONArray allayers = selected_group.getLayers();
    // Add avaliable layers
    for(int i=0;i<allayers.length();i++) av_layers.add(allayers.optJSONObject(i));
    LayersAdapter ll_adapter = new LayersAdapter(getActivity(), R.layout.row_grouplayers, av_layers); 
    sp.setAdapter(ll_adapter);

    // create an alert builder
    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(),R.style.CustomAppThemeDark);
    builder.setView(grpdView);       
    // The dialog cannot be cancelled, so it closes only through its own buttons or the join
    // response handlers.
    builder.setCancelable(false);
    grpDetailDialog = builder.create(); 
    grpDetailDialog.show();
    
    	
}
/**
 * Zoom-range editor for layer selected_layer_pos of selected_group. The absolute zooms set the
 * range of the bar, the current zooms set the thumbs, and the label text carries the chosen range
 * to the OK button.
 */
public void showLayerDetails(){
	View layerDetailView = View.inflate(getActivity(), R.layout.fragment_layer_dialog_rangebar, null);
	ImageView LGROUP_LOGO = (ImageView) layerDetailView.findViewById(R.id.lgroup_icon);
    TextView LAYER_DESC = (TextView) layerDetailView.findViewById(R.id.layer_desc);
    TextView LAYER_ZOOM = (TextView) layerDetailView.findViewById(R.id.zoomvalue);
    LGROUP_LOGO.setImageDrawable(selected_group.getLogo());
    LAYER_DESC.setText(selected_group.getLayerDesc(selected_layer_pos));
    int[] AbsLayerZooms = selected_group.getAbsLayerZooms(selected_layer_pos);
    int[] CurLayerZooms = selected_group.getCurLayerZooms(selected_layer_pos);
    final int absMinZoom = AbsLayerZooms[0];
    final int absMaxZoom = AbsLayerZooms[1];
    final int curMinZoom = CurLayerZooms[0];
    final int curMaxZoom = CurLayerZooms[1];
    LAYER_ZOOM.setText(curMinZoom+"/"+curMaxZoom);
    
    final TextView zoomvals = LAYER_ZOOM;
    Button laycancelBut = (Button) layerDetailView.findViewById(R.id.layer_cancel_but);
    Button layokBut = (Button) layerDetailView.findViewById(R.id.layer_ok_but);
    
    RangeBar rangeBar = (RangeBar) layerDetailView.findViewById(R.id.rangebar);
    rangeBar.setBarWeight((float) 10.);
    rangeBar.setConnectingLineWeight((float) 3.);
    // One tick per zoom level. For example, absolute zooms 5..18 give 14 ticks, and current zooms
    // 8..12 put the thumbs at indices 3 and 7.
    rangeBar.setTickCount(absMaxZoom-absMinZoom+1);
    rangeBar.setTickHeight((float) 10.);
    rangeBar.setThumbRadius((float) 5.);
    rangeBar.setThumbIndices(curMinZoom-absMinZoom,curMaxZoom-absMinZoom);
    rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex) {
        	// Turns tick indices back into zoom levels: with absMinZoom 5 and thumbs at 3 and 7
        	// the label reads "8/12".
        	zoomvals.setText((absMinZoom+leftPinIndex)+"/"+(absMinZoom+rightPinIndex));
        }
    });
	
    laycancelBut.setOnClickListener(new View.OnClickListener() {
         
        public void onClick(View v) {
        	// Cancel leaves the group's zooms unchanged.
        	layDetailDialog.dismiss();
            
        }
    });
 
    layokBut.setOnClickListener(new View.OnClickListener() {
         
        public void onClick(View v) {
        	// Parses the "min/max" label written above; "8/12" sets zooms 8 and 12. The change
        	// lives only in selected_group until the detail dialog's OK saves it to gcache.
        	String[]oz=zoomvals.getText().toString().split("/");
        	selected_group.setLayerZooms(selected_layer_pos,Integer.parseInt(oz[0]),Integer.parseInt(oz[1])); 
        	layers_changed = true;
        	layDetailDialog.dismiss();
            
        }
    });   
    
    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(),R.style.CustomAppThemeDark);
    builder.setView(layerDetailView);       
    builder.setCancelable(false);
    layDetailDialog = builder.create();
    layDetailDialog.show();    
    	
}


    /**
     * groups_changed becomes true when the favourite names differ from init_fav_groups in either
     * direction, or when any layer or status change was flagged. For example, initial {A,B} and
     * current {A,C} differ, because {A,B} does not contain C. Duplicate names collapse in the
     * sets.
     */
    private void checkData(){
    Set<String>cur_fav_groups = new TreeSet<String>();
	for(UserGroup ug:fav_groups) cur_fav_groups.add(ug.getName());
	
	groups_changed =!init_fav_groups.containsAll(cur_fav_groups) ||
	!cur_fav_groups.containsAll(init_fav_groups) ||
	layers_changed ||
	status_changed ;
    }

	/**
	 * Posts the same search as getGroupsBB, without DEGBBOX, to the getgroups endpoint, and fills
	 * the spinner from the answer in the same way.
	 */
	public void _getGroups( String filter ){
	    JSONArray groupid_array = new JSONArray();
	    for(UserGroup ug:fav_groups_map.values())groupid_array.put(ug.getId());
     		
     		RequestParams params = new RequestParams();        		     		
     		params.put("AUTH", "com.evdara.vectrum");
     		params.put("AUTH_TOKEN", auth_token ); 
     		params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);    
     		params.put("FILTER",filter);
     	    params.put("GROUPID", groupid_array.toString());
     	    params.put("RLIMIT", "" + rlimit); 
     	    	     	    
     	    iInterrupted = false;
     	    // Client for the plain http and https ports 80 and 443, with a timeout of 1000 * 60
     	    // ms, which is one minute.
     	    AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
     	    client.setTimeout(1000 * 60);
     		client.post(groups_server_addr+"/vgroups/smart/getgroups", params, new JsonHttpResponseHandler(){
     		    @Override
     			public void onSuccess(int sC, Header[] hdr, JSONObject j) {  
     				// The dialog may be gone (cancelled or dismissed) before an answer: nothing to show.
     				if(getActivity()==null) return;
     		    	if(iInterrupted) {
     		    		search_active = false;
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
     	    	    	
     	    	    	return;
     	    		}      
     		    	// When SERVER_TIME is missing, servertime keeps its previous value and
     		    	// timeshift is computed from that.
     		    	if(j.has("SERVER_TIME")) servertime = j.optLong("SERVER_TIME");
     		    	// Missing keys count as false, empty or null, so an answer without STATUS is
     		    	// treated as needing authentication.
     		    	boolean USER_STATUS = j.has("STATUS") ? j.optBoolean("STATUS") : false;
     				boolean FOUND = j.has("FOUND") ? j.optBoolean("FOUND") : false;
     				String REASON = j.has("REASON") ? j.optString("REASON") : "";
     				JSONArray GROUPS = null;
     				if(j.has("GROUPS"))  GROUPS = j.optJSONArray("GROUPS");
     				
     				// Time shift between device and server
     				timeshift = System.currentTimeMillis() - servertime;
     				if(!USER_STATUS) {
     					search_active = false;
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
     	    	      	return;
     				}				
     				if(!FOUND || GROUPS==null || GROUPS.length()==0) {
     					search_active = false;
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.no_group)+REASON, Toast.LENGTH_LONG).show();
     	    	      	return;
     					
     				}    				
     								
     				//Put to list
     				all_groups.clear();
     				// The prompt is re-added first so that index 0 stays the placeholder after the
     				// list is replaced.
     				all_groups.add(selectPrompt);
     				for(int i=0; i<GROUPS.length(); i++){
     					
     					JSONObject mg = GROUPS.optJSONObject(i);
     					UserGroup pUG = gcache.userGroupFromJson(mg);
     					all_groups.add(pUG);
     				
     				}
     				all_groups_adapter.notifyDataSetChanged();
     				if(search_active){
     				search_active = false;	
     				pSpinner.performClick();
     				}
     			    
     			}  
     		    
     		    @Override
     			public void onFailure(int sC, Header[] hdr, Throwable thr, JSONObject j) {
     				if(getActivity()==null) return;
     		    	
     	    	    if(iInterrupted) {
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
     	    	    } else {
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
     	    	    }
     				search_active = false;

     			}     		    
             });
     		}
     		
	/**
	 * Asks the groups server for groups matching the filter within mBoundingBox, sending the ids
	 * of the cached favourites and the limit. Only an answer with STATUS true, FOUND true and a
	 * non-empty GROUPS array replaces all_groups; every other outcome shows a toast and leaves the
	 * spinner as it was.
	 */
	public void getGroupsBB( String filter ){
        JSONArray groupid_array = new JSONArray();
  	    for(UserGroup ug:fav_groups_map.values())groupid_array.put(ug.getId());
  		
  		RequestParams params = new RequestParams();        		     		
  		params.put("AUTH", "com.evdara.vectrum");
  		params.put("AUTH_TOKEN", auth_token ); 
  		params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
  		params.put("FILTER",filter);  		
  		// An empty string when no bounding box was given.
  		params.put("DEGBBOX",mBoundingBox==null?"":mBoundingBox.format());
  	    params.put("GROUPID", groupid_array.toString());
  	    params.put("RLIMIT", "" + rlimit);
  	     	    
  	    iInterrupted = false;
  	    // Client for the plain http and https ports, with a one-minute timeout.
  	    AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
  	    client.setTimeout(1000 * 60);
  		client.post(groups_server_addr+"/vgroups/smart/getgroupsbb", params, new JsonHttpResponseHandler(){
  		    @Override
  			public void onSuccess(int sC, Header[] hdr, JSONObject j) {  
  				if(getActivity()==null) return;
  		    	if(iInterrupted) {
  		    		search_active = false;
  	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
  	    	    	
  	    	    	return;
  	    		}      
  		    	if(j.has("SERVER_TIME")) servertime = j.optLong("SERVER_TIME");
  		    	// A missing STATUS, FOUND or GROUPS leads to one of the early returns below.
  		    	boolean USER_STATUS = j.has("STATUS") ? j.optBoolean("STATUS") : false;
  				boolean FOUND = j.has("FOUND") ? j.optBoolean("FOUND") : false;
  				String REASON = j.has("REASON") ? j.optString("REASON") : "";
  				JSONArray GROUPS = null;
  				if(j.has("GROUPS"))  GROUPS = j.optJSONArray("GROUPS");
  				
  				// Time shift between device and server
  				timeshift = System.currentTimeMillis() - servertime;
  				if(!USER_STATUS) {
  					search_active = false;
  	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
  	    	      	return;
  				}				
  				// The server's REASON, if any, is appended to the no-group message.
  				if(!FOUND || GROUPS==null || GROUPS.length()==0) {
  					search_active = false;
  	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.no_group)+REASON, Toast.LENGTH_LONG).show();
  	    	      	return;
  					
  				}    				
  								
  				//Put to list
  				all_groups.clear();
  				all_groups.add(selectPrompt);
  				for(int i=0; i<GROUPS.length(); i++){
  					
  					JSONObject mg = GROUPS.optJSONObject(i);
  					// Each array entry is turned into a UserGroup by gcache.
  					UserGroup pUG = gcache.userGroupFromJson(mg);
  					all_groups.add(pUG);
  				
  				}
  				all_groups_adapter.notifyDataSetChanged();
  				// After a submitted search, the spinner's dropdown opens to show the results.
  				if(search_active){
  				search_active = false;	
  				pSpinner.performClick();
  				}
  			    
  			}  
  		    
  		    @Override
  			public void onFailure(int sC, Header[] hdr, Throwable thr, JSONObject j) {
  				// A failed request keeps the current spinner contents and clears the search flag.
  				if(getActivity()==null) return;
  		    	
  	    	    if(iInterrupted) {
  	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
  	    	    } else {
  	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
  	    	    }
  				search_active = false;

  			}     		    
          });
  		}
    
   /**
    * Sends the ids of the cached favourites and the user's email to the server and applies the
    * answer to fav_groups_map, gcache and mDataCache. The displayed list is rebuilt from the map
    * on an interrupted answer, after a non-empty GROUPS array, and on failure. A check failure, a
    * failed account creation or an empty GROUPS returns without refilling it.
    */
   public void getFavorites(){
        JSONArray groupid_array = new JSONArray();
	    for(UserGroup ug:fav_groups_map.values())groupid_array.put(ug.getId());
     		
     		RequestParams params = new RequestParams();        		     		
     		params.put("AUTH", "com.evdara.vectrum");
     		params.put("AUTH_TOKEN", auth_token ); 
     		params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);    
     		params.put("EMAIL",usermail);
     	    params.put("GROUPID", groupid_array.toString());
     	    // PRODUCT is always sent empty.
     	    params.put("PRODUCT", "");
     	   
 	
     	    iInterrupted = false;
     	    AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
     	    client.setTimeout(1000 * 60);
     		client.post(groups_server_addr+"/vgroups/smart/getfavorites", params, new JsonHttpResponseHandler(){
     		    @Override
     			public void onSuccess(int sC, Header[] hdr, JSONObject j) {  
     				if(getActivity()==null) return;
     		    	if(iInterrupted) {
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
     	    	      	// Put edited Values to fav_groups_adapter
     	    	      	init_fav_groups.clear();
     	    	      	fav_groups.clear();
     	    	      	init_fav_groups.addAll(fav_groups_map.keySet());
     	    	      	fav_groups.addAll(fav_groups_map.values());
     	    	      	fav_groups_adapter.notifyDataSetChanged();
     	    	      	return;
     	    		}     				
     		    	
     		    	if(j.has("SERVER_TIME")) servertime = j.optLong("SERVER_TIME");
     		    	boolean CHECKED = j.has("CHECKED") ? j.optBoolean("CHECKED") : false;
     				boolean FOUND = j.has("FOUND") ? j.optBoolean("FOUND") : false;
     				String REASON = j.has("REASON") ? j.optString("REASON") : "";
     				String CREATED_USER = j.has("CREATEDUSER") ? j.optString("CREATEDUSER") : "";
    				JSONArray GROUPS = null;
     				if(j.has("GROUPS"))  GROUPS = j.optJSONArray("GROUPS");
     				
     				// Time shift between device and server
     				timeshift = System.currentTimeMillis() - servertime;
     				// A check failure stops processing only when the server also gives a REASON;
     				// CHECKED false with an empty REASON continues.
     				if(!CHECKED && !REASON.isEmpty()){
     					Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_checkfailure)+REASON, Toast.LENGTH_LONG).show();
     					return;
     				}
     					 					
	     					// FOUND false with CREATEDUSER set means an account was just made; the
	     					// group update below still runs.
	     					if(!FOUND){
	     						if(CREATED_USER.isEmpty()){
	     							Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_newaccount_fail), Toast.LENGTH_LONG).show();
	     							return;	
	     						}else{
	     							Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_newaccount_ok), Toast.LENGTH_LONG).show();
	     						}
	         					
	     						
	     					}
     					
     					if(
     						GROUPS!=null &&
     						GROUPS.length() != 0
     						) {
     						
     						// Set whenever the server returns groups, so checkData reports a
     						// change even when every status stays the same.
     						status_changed=true;
     						
     						try{
	     						for(int i=0; i<GROUPS.length(); i++){
	         					// Update group status and layers from server
	         					JSONObject mg = GROUPS.optJSONObject(i);         					
	         					long gid = mg.optLong("id");
	         					String mgroup_name = mg.optString("name");
	         					String ustatus = mg.optString("ustatus");
	         					
	         					// A DISABLED group is looked up locally by id, because the local
	         					// key may differ from the server's name. For example, server id 7
	         					// named "X2" and a cached group "X" with id 7 removes "X". With no
	         					// id match, the server's name is used.
	         					if(ustatus.equalsIgnoreCase("DISABLED")){
	         						for(UserGroup ug : fav_groups_map.values()){
	         							if(gid==ug.getId()){
	         								mgroup_name =ug.getName();
	         								break;
	         							}
	         						} 
	         						fav_groups_map.remove(mgroup_name);         					
	         						
	         					// Drops the stored favourite and, when the tile cache exists and
	         					// knows the group, purges its data and passes the reduced
	         					// favourites map to the tile cache.
	         					if(gcache!=null)if(gcache.exist(mgroup_name))gcache.deleteGroup(mgroup_name);         								         					
	         		             if(mDataCache != null && mDataCache.exist(mgroup_name)) {
	         		                mDataCache.purgeCacheGroup(mgroup_name);
	         		                mDataCache.setFavGroups(fav_groups_map);
	         		                }
     						
	         					}else{
	         						// A group the server still lists keeps the user's per-layer
	         						// settings. For each server layer, "enabled", "zmin" and
	         						// "zmax" are copied from the local layer with the same name.
	         						// New layers, and those of a group not cached here yet (oldUG
	         						// null), keep the server defaults; layers the server no longer
	         						// sends are dropped.
	         						UserGroup oldUG = fav_groups_map.get(mgroup_name);
	         						UserGroup newUG = gcache.userGroupFromJson(mg);
	         						JSONArray new_layers = newUG.getLayers();
	             					JSONArray layers = new JSONArray();
	         						for(int j1=0;j1<new_layers.length();j1++){
	         							JSONObject newLay = new_layers.optJSONObject(j1);
	         							JSONObject oldLay = oldUG == null ? null : oldUG.getLayerByName(newLay.optString("name"));
	         							if(oldLay!=null){
	         							// JSONObject.put can throw JSONException. The catch below
	         							// then ends the whole loop: groups handled before the
	         							// exception stay updated and later ones are skipped, but
	         							// the lists are still rebuilt.
	         							newLay.put("enabled", oldLay.optBoolean("enabled"));
	         							newLay.put("zmin", oldLay.optInt("zmin"));
		         						newLay.put("zmax", oldLay.optInt("zmax"));
	         								         							
	         							}
	         							layers.put(newLay);
	         						}
	         						newUG.setLayers(layers);
	         						//Update group
	         						fav_groups_map.put(mgroup_name, newUG);
	         						gcache.saveGroup(mgroup_name,newUG.toJson());
	         					}
         					 
	         					
         					 
     							}
     						}catch(JSONException e){
     							e.printStackTrace();
    						}

     					// Put edited Values to fav_groups_adapter
     	    	      	init_fav_groups.clear();
     	    	      	fav_groups.clear();
     	    	      	init_fav_groups.addAll(fav_groups_map.keySet());
     	    	      	fav_groups.addAll(fav_groups_map.values());
     	    	      	fav_groups_adapter.notifyDataSetChanged();
     	    	      	return;
     	    			
     				}
     	    	    	// Reached when GROUPS is missing or empty. The favourites list is not
     	    	    	// refilled here.
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.no_group)+REASON, Toast.LENGTH_LONG).show();
     						
     			
     			}
     		    
     		    @Override
     			public void onFailure(int sC, Header[] hdr, Throwable thr, JSONObject j) {
     				if(getActivity()==null) return;
     		    	
     	    	    if(iInterrupted) {
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
     	    	    } else {
     	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
     	    	    }
     	    	    
    	    	      	// Put edited Values to fav_groups_adapter
     	    	      	init_fav_groups.clear();
     	    	      	fav_groups.clear();
     	    	      	init_fav_groups.addAll(fav_groups_map.keySet());
     	    	      	fav_groups.addAll(fav_groups_map.values());
     	    	      	fav_groups_adapter.notifyDataSetChanged();    	    
     	    	      return;

     			}
     		});
   }
		

	/**
	 * Asks the server to add the user to selected_group, with an optional comment for private
	 * groups. The detail dialog in grpDetailDialog is dismissed on every path of the response,
	 * whether the answer is a success or a failure.
	 */
	public void joinGroup(String comment){
 		 		
 		RequestParams params = new RequestParams();     		     		
 		params.put("AUTH", "com.evdara.vectrum");
 		params.put("AUTH_TOKEN", auth_token ); 
 		params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);    
 		params.put("EMAIL",usermail);     		 
 		 		
 	    // Only the selected group's id is sent, as text.
 	    params.put("GROUPID", ""+selected_group.getId());
 	    params.put("COMMENT", comment); 	    
 	    
 	    iInterrupted = false;
 	    AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
 	    client.setTimeout(1000 * 60);
 		client.post(groups_server_addr+"/vgroups/smart/joingroup", params, new JsonHttpResponseHandler(){
 		    @Override
 			public void onSuccess(int sC, Header[] hdr, JSONObject j) {  
 				if(getActivity()==null) return;
 		    	if(iInterrupted) {
 	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
 	    	    	grpDetailDialog.dismiss();	    	    	
 	    	    	return;
 	    		}     				
 		    	
 		    	if(j.has("SERVER_TIME")) servertime = j.optLong("SERVER_TIME");
 		    	boolean IS_JOINT = j.has("JOINT") ? j.optBoolean("JOINT") : false;
 		    	String REASON = j.has("REASON") ? j.optString("REASON") : "";
 		    	boolean FOUND = j.has("FOUND") ? j.optBoolean("FOUND") : false;
 		    	String CREATED_USER = j.has("CREATEDUSER") ? j.optString("CREATEDUSER") : "";
				String USER_STATUS = j.has("STATUS") ? j.optString("STATUS") : ""; 				
 				
 				// Time shift between device and server
 				timeshift = System.currentTimeMillis() - servertime;
 				// A refusal that carries a REASON closes the dialog without a message.
 				if(!IS_JOINT && !REASON.isEmpty()){
 					grpDetailDialog.dismiss();
 					return;
 				}				
 				// FOUND false with CREATEDUSER set means a new account was created, and the join
 				// result is processed normally.
 				if(!FOUND){
 					if(CREATED_USER.isEmpty()){
 						Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_newaccount_fail), Toast.LENGTH_LONG).show();
 						grpDetailDialog.dismiss();
     					return;	
 					}else{
 						Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_newaccount_ok), Toast.LENGTH_LONG).show();
 					}
 					
 				}
 				
 				if(IS_JOINT){
 					
 					// A SUSPENDED or REMOVED status, compared without regard to case, counts as a
 					// rejection even when JOINT is true.
 					if(USER_STATUS.equalsIgnoreCase("SUSPENDED") || USER_STATUS.equalsIgnoreCase("REMOVED")){
 						Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_userstatus_fail)+USER_STATUS, Toast.LENGTH_LONG).show();
 						grpDetailDialog.dismiss();
 						return;	
 					}else{ 
 						Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_userjoin_ok)+USER_STATUS, Toast.LENGTH_LONG).show();
 						
 						// The returned status is kept on the group and saved with it by
 						// addToFavorites. Only the ALLOWED status is later passed to the host by
 						// onCancel.
 						selected_group.setUstatus(USER_STATUS);
 						status_changed = true;
 						addToFavorites();
 					}
 										
 				}else{ 
 					// JOINT false without a REASON names the group's manager in the message.
 					Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.groups_userjoin_fail)+selected_group.getMan(), Toast.LENGTH_LONG).show();
    					
 				}      	      				
 		    // The detail dialog closes after addToFavorites, so its extension alert can appear on
 		    // its own.
 		    grpDetailDialog.dismiss();			
 			}
 		    
 		    @Override
 			public void onFailure(int sC, Header[] hdr, Throwable thr, JSONObject j) {
 				if(getActivity()==null) return;
 		    	
 	    	    if(iInterrupted) {
 	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
 	    	    } else {
 	    	    	Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
 	    	    }
 	    	    grpDetailDialog.dismiss();							

 			}
 		});

 		
 	}

    /**
     * Wraps the view built in onCreate. The dialog is cancelable, so back or an outside touch goes
     * through onCancel to the host.
     */
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // Initialize a new instance of alert dialog builder object
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(),R.style.CustomAppThemeDark100);
        builder.setView(rootview);       
        builder.setCancelable(true);
        thisDialog = builder.create();
        return thisDialog; 
    } 
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // checkData must run before the favourites are read, so that groups_changed covers this
        // session's additions, removals and flags.
        checkData();
        if(gcache!= null)gcache.dispose();
        if(mDataCache != null)mDataCache.dispose();
        
        // Only favourites whose status equals ALLOWED, ignoring case, are passed on, keyed and
        // sorted by name.
        TreeMap<String, UserGroup>ug = new TreeMap<String, UserGroup>();
        
        for(UserGroup ugv : fav_groups){
        	if(ugv.getUstatus().equalsIgnoreCase("ALLOWED"))
        	ug.put(ugv.getName(),ugv);
        }
        ((GroupsActionListener)getActivity()).onGroupsAction(thisDialog, 1,ug,groups_changed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also when the dialog goes without a cancel, as with its activity.
        if(gcache!= null)gcache.dispose();
        if(mDataCache != null)mDataCache.dispose();
    }
   
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cancel the dialog on configuration change
        thisDialog.cancel();
        thisDialog = null;
    }
 
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments, so onViewStateRestored can read the values back the
        // same way onCreate does.
        outState.putString("com.evdara.vectrum.CALL_GROUPS_MODE", call_groups_mode);
        outState.putString("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        outState.putString("com.evdara.vectrum.LOC_SERVER", loc_server_addr);
        outState.putString("com.evdara.vectrum.GROUPS_SERVER", groups_server_addr);
        outState.putString("AUTH_TOKEN", auth_token);
        outState.putString("EMAIL", usermail);
        // The bounding box is stored as its formatted string, or as "" when there is none.
        outState.putString("DEGBBOX",mBoundingBox==null?"":mBoundingBox.format());

    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Overwrites the fields with the saved values under the same keys, and parses DEGBBOX
        // exactly as onCreate does.
        call_groups_mode = savedInstanceState.getString("com.evdara.vectrum.CALL_GROUPS_MODE");
        auth_server_addr = savedInstanceState.getString("com.evdara.vectrum.AUTH_SERVER");
        loc_server_addr = savedInstanceState.getString("com.evdara.vectrum.LOC_SERVER");
        groups_server_addr = savedInstanceState.getString("com.evdara.vectrum.GROUPS_SERVER");
        auth_token = savedInstanceState.getString("AUTH_TOKEN");
        usermail = savedInstanceState.getString("EMAIL");
        String degBBox = savedInstanceState.getString("DEGBBOX", "");
        if(!degBBox.isEmpty()){
      		 String[]coord=degBBox.replace(",", "#").split("#");
      	     mBoundingBox=new BoundingBox(Double.parseDouble(coord[0]),Double.parseDouble(coord[1]),Double.parseDouble(coord[2]),Double.parseDouble(coord[3]));
      	}
    }
	private void dismissKeyBoard(View view){ 
		    // Hides the soft keyboard that belongs to the window holding the given view.
		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);    
		}		

	/**
	 * Modal message that only its OK button closes.
	 */
	private void alert(String message) {
        new AlertDialog.Builder(getActivity(),R.style.CustomAppThemeDark)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.response_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }})
        .create().show();  
	} 
   ///////////////////////////// Adapters 
	class LayersAdapter extends ArrayAdapter<JSONObject> {
		/**
		 * The same list the adapter was built with, read directly by position when a row is drawn.
		 */
		private List<JSONObject> glayers;
		private int rowViewId;

		LayersAdapter(Context context, int textViewResourceId, List<JSONObject> cats) {
				super(context, textViewResourceId, cats);
				rowViewId = textViewResourceId;
				glayers = cats;
		}
		
		@Override
		public View getDropDownView(int position, View row, ViewGroup parent) {
				return getCustomView(position, row, parent);
		}
		
		@Override
		public View getView(int position, View row, ViewGroup parent) {
				return getCustomView(position, row, parent);
		}
		
		/**
		 * Inflates a fresh row for each call instead of reusing the row argument. The row's tag
		 * holds its position, which the row's click handler reads to choose the layer.
		 */
		View getCustomView(final int position, View row, ViewGroup parent) {
			    LayoutInflater mInflater = getActivity().getLayoutInflater();
				View view = mInflater.inflate(rowViewId, parent, false);
				view.setTag (Integer.valueOf(position));
				
				TextView category = (TextView) view.findViewById(R.id.group_layer_name);
	    	    final CheckBox check = (CheckBox) view.findViewById(R.id.group_layer_check);
	    	    // The checkbox also carries the position, so its shared click handler knows which
	    	    // layer to enable or disable.
	    	    check.setTag(Integer.valueOf(position));
	    	    // Layers can be switched on or off only for favourites; for groups from the
	    	    // spinner the checkbox is hidden.
	    	    check.setVisibility(!selected_cat.equals("fav") ? View.GONE : View.VISIBLE);
	    	    check.setOnClickListener(new View.OnClickListener(){
		 			@Override
		 			public void onClick(View v) {
		 				if(!selected_cat.equals("fav"))return;
		 				int pos  = (Integer) v.getTag();		 				
		 				// The change affects only selected_group in memory until the detail
		 				// dialog's OK saves it.
		 				selected_group.setLayerEnabled(pos, check.isChecked());
		 				layers_changed=true;
		 				
		 			}
		 		});
	    	      	    	    

	    	    view.setOnClickListener(new View.OnClickListener(){
	 			@Override
	 			    public void onClick(View v) {    			    	
	 					// Zoom editing is also limited to favourites.
	 					if(!selected_cat.equals("fav"))return;
	 					selected_layer_pos = (Integer) v.getTag();
	 					showLayerDetails();	
	 			    
	 			}
	        });
	    	    
				JSONObject layer = glayers.get(position);
				// The row shows the layer's "desc" text. Its "enabled" flag sets the checkbox only
				// in the favourites case.
				String cat_name = layer.optString("desc");
				boolean cat_bool = layer.optBoolean("enabled");     				

				if(selected_cat.equals("fav"))check.setChecked(cat_bool);
				category.setText(cat_name);
				
				return view;	     				
		}

	}
	
    class AllGroupsAdapter extends ArrayAdapter<UserGroup> {
        private int rowViewId;
        private List<UserGroup> available_groups;
        /**
         * Layout params captured from the first template pictogram, then reused for every
         * pictogram image in later rows.
         */
        private ViewGroup.LayoutParams pictoImgLP;
        private Context ctx;
        
        AllGroupsAdapter(Context context, int textViewResourceId, List<UserGroup> objects) {
            super(context, textViewResourceId, objects);
            ctx = context;
            rowViewId = textViewResourceId;
            available_groups = objects;
        }
        @Override
        public View getDropDownView(int position, View row, ViewGroup parent) {
            return getCustomView(position, row, parent);            
        }
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            return getCustomView(position, row, parent);
        }
        /**
         * Builds a spinner row from the template layout. The template pictograms are cleared
         * first, and then the group's own pictograms are added.
         */
        View getCustomView(int position, View row, ViewGroup parent) {
        		
        		LayoutInflater mInflater = getActivity().getLayoutInflater();
               	View view = mInflater.inflate(rowViewId, parent, false);
                LinearLayout picto_lay = (LinearLayout) view.findViewById(R.id.picto_lay);
                ImageView pictoImg = (ImageView) view.findViewById(R.id.group_picto); 
                if(pictoImgLP==null) pictoImgLP = pictoImg.getLayoutParams();            
                picto_lay.removeAllViews();        
                // Here row view is a fragment of all groups layout
                ImageView GROUP_ICON = (ImageView) view.findViewById(R.id.group_icon) ;
                TextView GROUP_NAME = (TextView) view.findViewById(R.id.group_name);
                TextView GROUP_DESC = (TextView) view.findViewById(R.id.group_desc);
                final UserGroup ug = available_groups.get(position);
                GROUP_ICON.setImageDrawable(ug.getLogo());
                GROUP_NAME.setText(ug.getName());
                GROUP_DESC.setText(ug.getDesc());
				
                // Position 0 is the prompt row: it shows no description and no pictograms.
                if(position == 0){
                	GROUP_DESC.setVisibility(View.GONE);
                	view.setTag(Integer.valueOf(position)); 
                	return view;
                }else{
                	
                GROUP_NAME.setEnabled(false);
                Drawable[] pLogos = ug.getPictos();
                String[] pLogosD = ug.getPictosD();
                // Show at most 6 pictograms
                for(int i=0; i<Math.min(6,pLogos.length); i++ ){
                ImageView pImage = new ImageView(ctx);
                pImage.setImageDrawable(pLogos[i]);
                pImage.setTag(pLogosD[i]);
                picto_lay.addView(pImage,pictoImgLP);
                }
                view.setTag(Integer.valueOf(position));
                return view;
                }
        }

    }

	class GroupAdapter extends ArrayAdapter<UserGroup> {
		private List<UserGroup> groups;
		private int rowViewId;
		        
		GroupAdapter(Context context, int textViewResourceId, List<UserGroup> objects) {
		        super(context, textViewResourceId, objects);
		        rowViewId = textViewResourceId;
		        groups = objects;
		}
		    @Override
		    public View getDropDownView(int position, View row, ViewGroup parent) {
		            // Here row is a fragment of group layout
		            return getCustomView(position, row, parent);
		            
		        }
		    
		    @Override
		    public View getView(int position, View row, ViewGroup parent) {
		            return getCustomView(position, row, parent);
		    }
		     
				    
		    /**
		     * Builds a favourites row showing the group's name, logo and user status. The status
		     * text is green when it equals ALLOWED, ignoring case, and red otherwise.
		     */
		    View getCustomView(int position, View row, ViewGroup parent) {
		    		
		    		LayoutInflater mInflater = getActivity().getLayoutInflater();
		            View view = mInflater.inflate(rowViewId, parent, false);		        
		            // Here row view is a view of favorite groups
		            ImageView GROUP_ICON = (ImageView) view.findViewById(R.id.group_icon) ;
		            TextView GROUP_NAME = (TextView) view.findViewById(R.id.group_name);
		            TextView GROUP_USTATUS = (TextView) view.findViewById(R.id.group_userstatus);
		            view.setTag(Integer.valueOf(position));
		            GROUP_NAME.setText(groups.get(position).getName());
		            GROUP_ICON.setImageDrawable(groups.get(position).getLogo());
		            GROUP_USTATUS.setText(groups.get(position).getUstatus());
		            GROUP_USTATUS.setTextColor(groups.get(position).getUstatus().equalsIgnoreCase("ALLOWED") ? 

		            Color.GREEN : Color.RED);
		            return view;
		                	
		    }
		

		}
    
    
}
