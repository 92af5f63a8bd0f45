/*
 * Holds the settings screen's two preference pages, each a fragment that loads one preference XML
 * resource when created.
 */
package za.co.mirobex.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import za.co.mirobex.activities.R;

/**
 * The two pages of the settings screen, named by the preference headers.
 */
public class FragSettings {

    /**
     * Public, static and with the default constructor, so the framework can create it by class
     * name from a header.
     */
    public static class Connection extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_connection);
        }
    }

    public static class Usage extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_usage);
        }
    }
}
