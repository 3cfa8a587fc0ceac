package com.evdara.vectrum.ua;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Fills the POI panel with the trimmed title and the marker bitmap rotated by rotation. It touches
 * views, so it must run on the UI thread.
 */
class MapsFragment$12 implements Runnable {
    final MarkerSymbol val$symbol;
    final String val$poiText;
    final boolean val$hide;
    final float val$rotation;
    final MapsFragment this$0;

    MapsFragment$12(MapsFragment fragment, String poiText, MarkerSymbol symbol, float rotation, boolean hide) {
        this.this$0 = fragment;
        this.val$poiText = poiText;
        this.val$symbol = symbol;
        this.val$rotation = rotation;
        this.val$hide = hide;
    }

    public void run() {
        this.this$0.poi_title.setText(this.val$poiText.trim());
        this.this$0.poi_image.setImageBitmap(AndroidGraphics.getBitmap(this.val$symbol.getBitmap()));
        this.this$0.poi_image.setRotation(this.val$rotation);
        // When hide is set, clicking dyndata_setall runs that button's own handler.
        if(this.val$hide)
            this.this$0.dyndata_setall.performClick();
    }
}
