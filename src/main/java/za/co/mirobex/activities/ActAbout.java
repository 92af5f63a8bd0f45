/*
 * Shows the app's version history by loading a page bundled in the app's assets into the layout's
 * web view, under an action bar subtitled "Version Info".
 */
package za.co.mirobex.activities;

import android.os.Bundle;
import android.webkit.WebView;

public class ActAbout extends ActBaseClass {

        /** Called when the activity is first created. */
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
        // Set up the window layout
        setContentView(R.layout.act_about);
        WebView webView = (WebView) this.findViewById(R.id.webview);
        
        super.setActionBar(getResources().getString(R.string.actionBar_Title), "Version Info", true);
        
		// This path reads from the app's own asset folder, so no network connection is needed.
		webView.loadUrl("file:///android_asset/versionhistory.html");
		
        }
}
