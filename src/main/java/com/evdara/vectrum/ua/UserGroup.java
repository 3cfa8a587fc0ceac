/*
 * Holds one group's settings and its map layers. Each layer is a JSONObject inside one JSONArray,
 * and the layer methods read and change it in place by array index. The constructor stores every
 * value given, and toJson writes most of them back out as one JSONObject, with the logo turned
 * into Base64 PNG text. Two groups count as the same when their name and url match.
 */
package com.evdara.vectrum.ua;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroup {

    private int id;
    private String name;
    private String man;
    /**
     * The only constructor assigns every field, so these starting values are replaced on each
     * construction.
     */
    private boolean isextension=false;
    private boolean ispublic=true;
    private String desc;
    private String desclong;
    private String url;
    private Drawable logo;
    /**
     * pictos, pictosD and ttls serve the getters only; toJson leaves them out.
     */
    private Drawable[] pictos;
    private String[] pictosD;
    private int[] ttls;
    private JSONArray layers;
    private String locale="en";
    private String ustatus;


    /**
     * The arrays, the logo and the layers array are stored as given, not copied. The caller and
     * this object therefore share them, and edits made by setLayerEnabled or setLayerZooms show up
     * in the caller's JSONArray too.
     */
    public UserGroup(int _id, String _name, String _man, boolean _isextension, boolean _ispublic, String _desc,
                     String _desclong, String _url, Drawable _logo, Drawable[] _pictos, String[] _pictosD, int[] _ttls, JSONArray _layers,
                     String _locale, String _ustatus) {
        id = _id;
        name = _name;
        man = _man;
        isextension = _isextension;
        ispublic = _ispublic;
        desc = _desc;
        desclong = _desclong;
        url = _url;
        logo =_logo;
        pictos = _pictos;
        pictosD = _pictosD;
        ttls = _ttls;
        layers = _layers;
        locale = _locale;
        ustatus = _ustatus;
    }

    int getId(){
        return id;
    }

    String getName(){
        return name;
    }

    String getMan(){
        return man;
    }

    boolean isExtension(){
        return isextension;
    }

    boolean isPublic(){
        return ispublic;
    }

    String getDesc(){
        return desc;
    }

    String getDesclong(){
        return desclong;
    }

    String getUrl(){
        return url;
    }

    Drawable getLogo(){
        return logo;
    }

    Drawable[] getPictos(){
        return pictos;
    }

    String[] getPictosD(){
        return pictosD;
    }

    int[] getTTLs(){
        return ttls;
    }

    JSONArray getLayers() {
        return layers;
    }

    String getLocale(){
        return locale;
    }

    String getUstatus(){
        return ustatus;
    }


    void setName(String _name){
        name = _name;
    }

    void setUstatus(String _ustatus){
        ustatus = _ustatus;
    }

    void setLayers(JSONArray layers){
        this.layers = layers;
    }

    /**
     * layerIndex is an index into layers, not a layer's own id, so it must be within 0..length()-1.
     */
    void setLayerEnabled(int layerIndex, boolean layerStatus){
        try {
            // The flag is written into the layer object itself, adding or replacing its "enabled"
            // key, so toJson later carries the change.
            layers.optJSONObject(layerIndex).put("enabled", layerStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    JSONObject getLayerByName(String name){
        // A null or empty layers array returns null before the loop. Otherwise the first layer in
        // array order whose "name" equals the argument wins, and a null argument never matches.
        if((layers==null)||(layers.length()==0)) return null;
        for(int i=0; i<layers.length(); i++){
            JSONObject layer = layers.optJSONObject(i);
            if(layer.optString("name").equals(name)){
                return layer;
            }
        }
        return null;
    }

    String getLayerDesc(int layerIndex){
        return layers.optJSONObject(layerIndex).optString("desc");
    }

    int[] getAbsLayerZooms(int layerIndex){
        // optInt yields 0 for a missing key, so a layer lacking abszmin or abszmax reports 0
        // there; the result is laid out as {min, max}.
        return new int[]{layers.optJSONObject(layerIndex).optInt("abszmin"),layers.optJSONObject(layerIndex).optInt("abszmax")};
    }

    int[] getCurLayerZooms(int layerIndex){
        // Same layout as getAbsLayerZooms, but reads zmin and zmax, the pair setLayerZooms writes;
        // the abs pair is never changed by that setter.
        return new int[]{layers.optJSONObject(layerIndex).optInt("zmin"),layers.optJSONObject(layerIndex).optInt("zmax")};
    }

    boolean setLayerZooms(int layerIndex, int zmin, int zmax){
        try {
            // Writes zmin, then zmax, as given; the method returns true after both puts and false
            // if either throws.
            layers.optJSONObject(layerIndex).put("zmin", zmin);
            layers.optJSONObject(layerIndex).put("zmax", zmax);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //Format for group in JSON, logo as Base64-encoded PNG
    JSONObject toJson(){
        // The no-argument codec encodes without line breaks, so the logo lands in the JSON as one
        // unbroken string.
        Base64 encoder = new Base64();

        JSONObject jgroup = new JSONObject();
        try {
            jgroup.put("id",id);
            jgroup.put("name",name);
            jgroup.put("man",man);
            jgroup.put("isextension",isextension);
            jgroup.put("ispublic",ispublic);
            jgroup.put("desc",desc);
            jgroup.put("desclong",desclong);
            jgroup.put("url",url);
            // logo must be a BitmapDrawable for this cast. PNG is lossless, so the quality value
            // 100 has no effect.
            Bitmap logoImage = ((BitmapDrawable) logo).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            logoImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] logoBytes = baos.toByteArray();
            jgroup.put("logo",new String(encoder.encode(logoBytes)));
            // The live layers array goes in, so later layer edits also change this JSONObject.
            jgroup.put("layers",layers);
            jgroup.put("locale",locale);
            jgroup.put("ustatus",ustatus);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException the partly filled object is dropped and the caller gets null.
            return null;
        }
        return jgroup;
    }

    @Override
    public boolean equals(Object other) {
        // Only name and url take part, so groups with different ids, layers or status are still
        // equal when those two strings match.
        return (other instanceof UserGroup) && (this.name.equals(((UserGroup) other).getName())) && (this.url.equals(((UserGroup) other).getUrl()));
    }
}
