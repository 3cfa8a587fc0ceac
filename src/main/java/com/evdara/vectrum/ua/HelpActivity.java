/*
 * Shows the help page named by a string resource in a WebView, with pinch zoom, hidden zoom
 * buttons and JavaScript enabled. When back is pressed it returns RESULT_OK to the caller.
 */
package com.evdara.vectrum.ua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {
	private final static String LOG_TAG = "examplelab";
	private WebView howto;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_help);
		
        howto = (WebView) findViewById(R.id.howto_htm);                 
        howto.getSettings().setBuiltInZoomControls(true);
	    howto.getSettings().setDisplayZoomControls(false);
	    howto.getSettings().setJavaScriptEnabled(true);
	    
	    // The resource holds a URL, which is passed straight to loadUrl.
	    String html_fname = getResources().getString(R.string.content_help);
	    
	    howto.loadUrl(html_fname);
  
	}

	@Override
	public void onBackPressed() {
			Intent return_intent = new Intent();
			setResult(Activity.RESULT_OK, return_intent);
			finish();
	}
	
}
