/*
 * Settings screen whose headers come from preference_headers. isValidFragment reloads that same
 * resource and accepts a fragment name only if some header names it, so only listed preference
 * fragments are allowed.
 */
package za.co.mirobex.activities;

import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

public class ActSettings extends PreferenceActivity {

 @Override
  public void onBuildHeaders(List<Header> target) {
    loadHeadersFromResource(R.xml.preference_headers, target);
  }

 @Override
  protected boolean isValidFragment(String fragmentName) {
      List<Header> headers = new ArrayList<Header>();
      loadHeadersFromResource(R.xml.preference_headers, headers);
      for (Header header : headers) {
          if (header.fragment != null && header.fragment.equals(fragmentName)) {
              return true;
          }
      }
      return false;
  }

}
