/*
 * Feeds location fixes into shared employee state and the screen. While resumed, each of two
 * providers first replays its cached fix and is then asked for updates. Each fix, from either
 * provider, is stored on Employee and shown with its accuracy and the nearest clock. It is then
 * announced by a local broadcast to the clocking screen. Updates stop on pause, so fixes arrive
 * only between onResume and onPause.
 */
package za.co.mirobex.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.mirobex.activities.R;
import za.co.mirobex.model.Clock;
import za.co.mirobex.model.Employee;
import za.co.mirobex.model.HelperClass;

/**
 * Gives the app the device's location: while resumed it listens to the GPS and network providers,
 * records each fix as the employee's last known location, shows it with the nearest clock and
 * tells the clocking screen that the employee has been located. The caller holds the location
 * permission before this screen opens.
 */
public class FragGeolocate extends Fragment implements LocationListener {
    /**
     * Both providers report to the same listener, so whichever fix arrives last becomes the stored
     * location.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_geolocate, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            // Replaying the cached fix fills the screen at once instead of waiting for the first
            // update; it is null when the provider has none.
            Location last = lm.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
            }
            // Asks for fixes about every 5000 ms, as a hint, with no minimum distance, so a device
            // that doesn't move keeps reporting.
            lm.requestLocationUpdates(provider, 5000, 0, this);
        }
    }

    /**
     * One removeUpdates call detaches this listener from both providers at once.
     */
    @Override
    public void onPause() {
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before the nearest-clock lookup and the broadcast, so code reading
        // Employee after either sees this fix.
        Employee.setLastKnownLocation(location);
        ((TextView) getView().findViewById(R.id.tvGeolocateBestValue)).setText(getResources().getString(
                R.string.tvGeolocate_Value, location.getLatitude(), location.getLongitude(), location.getAccuracy()));
        Clock nearest = Employee.getNearestClock(location);
        // With no clock found, the nearest-clock line keeps whatever text it had.
        if (nearest != null) {
            ((TextView) getView().findViewById(R.id.tvGeolocateNearestClock)).setText(getResources().getString(
                    R.string.tvGeolocate_NearestClock, nearest.getClockNumber() + " (" + nearest.getToArea() + ", "
                            + HelperClass.getDistanceBetween(location, nearest.getLocation()) + ")"));
        }
        // The action comes from a string resource that receivers must match, and the local
        // broadcast stays within the app's process.
        Intent intent = new Intent(getResources().getString(R.string.intentFilter_EMPLOYEE_GEOLOCATED));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
