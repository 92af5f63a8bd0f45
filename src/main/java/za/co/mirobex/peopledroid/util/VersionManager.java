/*
 * Fetches the server's database version in the background and gates features on it.
 * loadDatabaseVersion builds a request URL from preferences and starts an AsyncTask, whose
 * onPostExecute parses the JSON reply into a static field. canApplyForSickLeave and
 * getDatabaseVersion read that field, so they reflect the server only after a load finishes.
 * failedAlert shows a blocking notice that redirects to another activity.
 */
package za.co.mirobex.peopledroid.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DecimalFormat;

import za.co.mirobex.activities.R;
import za.co.mirobex.model.EnumJSONCalls;
import za.co.mirobex.model.JSONReader;

public class VersionManager {

	private static VersionManager instance;

	private static class DatabaseVersion {
		private int major;
		private int minor;
		private int patch;

		public DatabaseVersion(int major, int minor, int patch) {
			this.major = major;
			this.minor = minor;
			this.patch = patch;
		}

		public int getMajor() {
			return major;
		}

		public int getMinor() {
			return minor;
		}

		public int getPatch() {
			return patch;
		}

		@Override
		public String toString() {
			// Patch is zero-padded to two digits, so 11.6.2 prints as "11.6.02".
			return String.format("%d.%d.%s", this.major, this.minor,
					new DecimalFormat("00").format(this.patch));
		}
	}

	// hardcoded minimum versions
	public static DatabaseVersion minSickLeaveReason = new DatabaseVersion(11,
			6, 2);

	/**
	 * Stays null until a reply has been parsed. It is static, so onPostExecute can write it on the
	 * UI thread without a VersionManager reference.
	 */
	private static DatabaseVersion databaseVersion;

	private VersionManager() {
	}

	public static synchronized VersionManager getInstance() {
		if (instance == null)
			instance = new VersionManager();
		return instance;
	}

	public void loadDatabaseVersion(Context context) {
		// Uses a local default when PREF_SERVERURL is unset. The call name is appended with no
		// separator added.
		String url = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PREF_SERVERURL", "http://localhost/");
		String requestURL = url + EnumJSONCalls.GET_DB_VERSION.toString();
		new OnLoadDatabaseVersion().execute(requestURL);
	}

	/**
	 * Returns false until a version is loaded. Fields are compared in order against 11.6.2: 12.0.0
	 * and 11.7.0 pass, 11.6.1 fails on patch, and 11.6.2 passes because patch uses >=.
	 */
	public boolean canApplyForSickLeave() {
		if (databaseVersion == null)
			return false;
		// compare major, then minor, then patch
		if (databaseVersion.getMajor() != minSickLeaveReason.getMajor())
			return databaseVersion.getMajor() > minSickLeaveReason.getMajor();
		if (databaseVersion.getMinor() != minSickLeaveReason.getMinor())
			return databaseVersion.getMinor() > minSickLeaveReason.getMinor();
		return databaseVersion.getPatch() >= minSickLeaveReason.getPatch();
	}

	/**
	 * Back cannot dismiss the dialog, and OK starts redirectActivity from the given context.
	 */
	public void failedAlert(final Context mainActivity,
			final Class redirectActivity, String versionNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle("PeopleWare version outdated")
				.setMessage(
						"This Functionality requires "
								+ versionNumber
								+ " or above. Please update your PeopleWare version to enable this feature.")
				.setIcon(R.drawable.ico_request_leave).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(mainActivity, redirectActivity);
						mainActivity.startActivity(i);
					}
				});
		builder.show();
	}

	public String getDatabaseVersion() {
		// Requires a completed load; before that databaseVersion is null and this throws.
		return databaseVersion.toString();
	}

	// async task
	private static class OnLoadDatabaseVersion extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... connections) {
			JSONReader reader = new JSONReader();
			String response = reader.readJSONFeed(connections[0]);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			// An empty reply leaves any earlier version in place.
			if (result.trim().equals(""))
				return;

			// convert json to object
			GsonBuilder builder = new GsonBuilder();
			builder.serializeNulls();
			Gson gson = builder.create();
			// The reply must be a JSON array, and only its first element is read.
			VersionResponse response = gson.fromJson(result,
					VersionResponse[].class)[0];

			// set database version
			String[] split = response.DBVersion.split("\\.");
			databaseVersion = new DatabaseVersion(Integer.parseInt(split[0]),
					Integer.parseInt(split[1]), Integer.parseInt(split[2]));
		}

		// inner private class, json data object
		private class VersionResponse {
			public String type;
			public String DBVersion;
		}
	}
}
