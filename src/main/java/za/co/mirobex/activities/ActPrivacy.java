/*
 * Shows the bundled privacy policy page from the app assets in a WebView, reusing the act_about
 * layout with an "About" title and up navigation.
 */
package za.co.mirobex.activities;

import android.os.Bundle;
import android.webkit.WebView;

public class ActPrivacy extends ActBaseClass {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_about);
    WebView webView = (WebView) findViewById(R.id.webview);
    super.setActionBar("About " + getResources().getString(R.string.actionBar_Title), "Privacy Policy", true);
    webView.loadUrl("file:///android_asset/privacy.html");

  }

}
