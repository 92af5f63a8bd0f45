/*
 * Keeps the signed-in employee's session in static fields: credentials, demographics, progress
 * counters and the leave, inbox, payslip, clock, clocking and staff-event lists. createInstance
 * must run first, because it sets the context and preferences that the login, preference and
 * broadcast code relies on. login starts a background check. A valid response fills the
 * demographics and marks the session logged in. When the two IDs multiply to a positive number, it
 * also requests the leave balance and builds each data list, and each list starts its own
 * download. Every request raises progressMax and every handled response raises progressVal, with a
 * broadcast after each change.
 */
package za.co.mirobex.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;

public class Employee {
	
	/**
	 * Only marks whether the constructor has run; all data lives in static fields.
	 */
	private static Employee employee = null;
	private static SharedPreferences preferences;
	/**
	 * Set false at the start of each login attempt and on logout, and true only when a login
	 * response is parsed.
	 */
	private static boolean loggedIn;

	
	// Static employee data
	private static int company_id;
	private static int employee_id;
	private static String firstname; 
	private static String surname;
	private static String occupation; 
	
	private static String annualLeaveBalance;
	private static LeaveHistory leaveHistory;
	private static Inbox inbox;
	private static PayslipHistory payslipHistory;
	private static ClockingRecordList clockingRecordList;

	// System data
	private static String loginName;
	private static String password;
	private static ClockList clocksToIdentify; 
	private static StaffEvents staffEvents; 

	private static int progressMax;
	private static int progressVal;
	
	private static String connectionUrl;
	private static Context context;
	private static Location lastKnownLocation;
	
	public static void incProgressMax() {
		progressMax++;
		refreshProgressBarDisplay();
	}
	
	public static void incProgressVal() {
		progressVal++;
		refreshProgressBarDisplay();
	}
	
	public static int getProgressMax() {return progressMax;}
	public static int getProgressVal() {return progressVal;}

	public static void reloadInbox(){
		if (inbox!=null) {
			inbox.loadItemsFromJSON();
		}
	}
	
	/**
	 * Raises the maximum to the value when responses outrun requests, e.g. max 3 and val 4 becomes
	 * 4 of 4, since ClockList adds one to the value per row; then broadcasts the progress-update
	 * intent. Needs the context to be set.
	 */
	public static void refreshProgressBarDisplay() {
		if (progressVal>progressMax) {progressMax=progressVal;}
		Intent refreshProgressBarDisplay = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_PROGRESS_UPDATE));
		LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(refreshProgressBarDisplay);
	}
	
	public static void resetProgressValue() {
		progressVal = 0;
		progressMax = 0;
	}

	/**
	 * Builds the holder only once; a later call with another context is ignored until
	 * resetInstance clears it.
	 */
	public static void createInstance(Context leaveApp) {
		if (employee==null) {
			employee = new Employee(leaveApp);
		}		
	}
	
	/**
	 * Only drops the holder so the next createInstance re-reads stored credentials; names and
	 * lists stay in their static fields, and System.gc is merely a request.
	 */
	public static void resetInstance() {
		employee = null;
		System.gc();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * True only when the stay-logged-in preference is set and both stored login and password are
	 * non-blank after trimming.
	 */
	public static boolean doRetainConnection(){
		boolean doRetain;

		doRetain = preferences.getBoolean("PREF_STAYLOGGEDIN", false);

		if (preferences.getString("PREF_USER_LOGIN", "").trim().length() == 0) {
			doRetain = false;
		}
		if (preferences.getString("PREF_USER_PWD", "").trim().length() == 0) {
			doRetain = false;
		}

		return doRetain;
	}

	public static void setContext(Context context) {
		Employee.context = context;
	}

	/**
	 * Reads the refresh minutes as a string preference and falls back to 30 when it is not a
	 * number, e.g. "abc", or was stored with another type.
	 */
	public static int getDataRefreshInterval(){
		int refreshInterval;

		try {
			String valStr = preferences.getString("PREF_REFRESHMINUTES", "30");
			refreshInterval = Integer.valueOf(valStr);

		} catch (ClassCastException | NumberFormatException ex) {
			refreshInterval = 30;
		}
		return refreshInterval;
	};

	public static Location getLastKnownLocation() {return lastKnownLocation;}

	public static void setLastKnownLocation(Location lastKnownLocation){
		Employee.lastKnownLocation = lastKnownLocation;
	}

	/**
	 * Linear scan for the clock nearest the given location, which must not be null; returns null
	 * when no clock list exists or it is empty. Starting from Float.MAX_VALUE means the first
	 * clock is taken, and the strict comparison keeps the earlier clock on a tie.
	 */
	public static Clock getNearestClock(Location lastKnownLocation){
		ClockList clckList = Employee.getClocksToIdentify();

		if (clckList == null) {return null;}

		if (clckList.getClockList().size() == 0) {return null;}

		Clock tempClck = clckList.getClockList().get(0);
		float shortestDistance = Float.MAX_VALUE;
		for (Clock clock : Employee.getClocksToIdentify().getClockList()) {
			Location clock_location = clock.getLocation();
			if (lastKnownLocation.distanceTo(clock_location) < shortestDistance) {
				tempClck = clock;
				shortestDistance = lastKnownLocation.distanceTo(clock_location);
			}
		}
		return tempClck;
	}

	/**
	 * Removes stored credentials, IDs and leave balance, blanks the names and zeroes progress; the
	 * in-memory login name, password and loaded lists keep their values.
	 */
	public static void logoutAndReset() {
		loggedIn = false;
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("PREF_USER_LOGIN");
		editor.remove("PREF_USER_PWD");
		editor.remove("PREF_DATA_COMPANY_ID");
		editor.remove("PREF_DATA_EMPLOYEE_ID");
		firstname = "";
		surname = "";
		editor.remove("PREF_DATA_LEAVEBALANCE");
		editor.commit();
		occupation = ""; 

		progressVal = 0;
		progressMax = 0;		
	}
	
	public static void login() {
		loggedIn = false;
		// The product is zero when either credential is empty, so no request is made and the
		// session stays logged out.
		if (loginName.length() * password.length()== 0) {return;}
		loadDataFromJSON();
	}
	
	// ---- loadDataFromJSON ------------------------
	public static boolean loadDataFromJSON(){
		boolean ok = true;
		
		if (loginName.trim().length() > 0 && password.trim().length() > 0){
			try {
				connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
				
				// Credentials were URL-encoded by the constructor or setters, so they go into the
				// query unchanged.
				new ReadJSONFeedTask().execute(connectionUrl + EnumJSONCalls.GET_VALID_LOGIN.toString() 
											   + "?Web_Login=" + loginName
						                       + "&Web_Password=" + password);
				progressMax++;
				refreshProgressBarDisplay();
			
			} catch (Exception ex) {
				Toast.makeText(context, "loadDataFromJSON Exception: " + ex, Toast.LENGTH_LONG).show();
				ok = false;
			}
		}
		
		return ok;
	}

	
	/**
	 * Stored credentials are URL-encoded on load; UTF-8 is a charset every Java platform must
	 * support, so the catch blocks are not reached in practice.
	 */
	private Employee(Context appLeave) {
		
		Employee.context = appLeave;

		preferences = PreferenceManager.getDefaultSharedPreferences(appLeave);
		loginName = preferences.getString("PREF_USER_LOGIN", "");
		try {
			loginName = URLEncoder.encode(loginName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		password = preferences.getString("PREF_USER_PWD", "");
		try {
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static int getCompany_id() {return company_id;}
	public static int getEmployee_id() {return employee_id;}

	public static String getFirstname() {return firstname;}
	public static void setFirstname(String firstname) {Employee.firstname = firstname;}
	
	public static String getSurname() {return surname;}
	public static void setSurname(String surname) {Employee.surname = surname;}
	
	public static String getOccupation() {return occupation;}
	public static void setOccupation(String occupation) {Employee.occupation = occupation;}

	public static String getLoginName() {return loginName;}
	public static String getPassword() {return password;}

	public static String getAnnualLeaveBalance() {return annualLeaveBalance;}
	public static LeaveHistory getLeaveHistory() {return leaveHistory;}
	public static Inbox getInbox() {return inbox;}

	/**
	 * Saves the raw name to preferences but keeps a URL-encoded copy in memory, e.g. "a b" is
	 * stored as typed and held as "a+b".
	 */
	public static void setLoginName(String loginName) {
		SharedPreferences preferences;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("PREF_USER_LOGIN", loginName);
		editor.commit();
		try {
			loginName = URLEncoder.encode(loginName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Employee.loginName = loginName;
	}

	/**
	 * Same split as setLoginName: the raw value is persisted and the encoded value is kept for
	 * building query strings.
	 */
	public static void setPassword(String password) {
		SharedPreferences preferences;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("PREF_USER_PWD", password);
		editor.commit();
		try {
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Employee.password = password;
	}

	public static PayslipHistory getPayslipHistory() {return payslipHistory;}
	public static void setPayslipHistory(PayslipHistory payslipHistory) {Employee.payslipHistory = payslipHistory;}

	public static ClockList getClocksToIdentify() {return clocksToIdentify;}
	public static void setClocksToIdentify(ClockList clocksToIdentify) {Employee.clocksToIdentify = clocksToIdentify;}

	public static ClockingRecordList getClockingHistory() {return clockingRecordList;}
	public static void setClockingRecordList(ClockingRecordList clockingRecordList) {Employee.clockingRecordList = clockingRecordList;}

	/**
	 * Runs only with non-blank credentials. Requests the annual leave balance using connectionUrl
	 * set by loadDataFromJSON, then replaces every data list; each constructor starts its own
	 * download and adds to progressMax.
	 */
	private static void loadAdditionalData() {
		if (loginName.trim().length() > 0 && password.trim().length() > 0){
			new ReadJSONFeedTask().execute(connectionUrl + EnumJSONCalls.GET_LEAVE_BALANCE.toString() 
					   					  + "?Web_Login=" + loginName
					   					  + "&Web_Password=" + password
					   					  + "&LeaveType_ID=" + EnumLeaveType.ANNUAL.toLeaveTypeID());
			progressMax++;
			refreshProgressBarDisplay();
			
			leaveHistory = new LeaveHistory(context);
			inbox = new Inbox();
			payslipHistory = new PayslipHistory();
			clocksToIdentify = new ClockList();
			clockingRecordList = new ClockingRecordList();
			staffEvents = new StaffEvents();
		}
	}
	
	/**
	 * Unlike reloadInbox, this does not check for a null inbox.
	 */
	public static void reloadInboxData() {
		inbox.loadItemsFromJSON();
	}
	
	/**
	 * Zeroes the progress counters, then either builds the lists for the first time or asks each
	 * one to download again; leaveHistory serves as the marker because loadAdditionalData creates
	 * all lists together. The reload branch does not request the leave balance.
	 */
	public static void reloadAllData() {
		resetProgressValue();
		if (leaveHistory==null) {
			loadAdditionalData();
		} else {
			leaveHistory.loadDataFromJSON();
			inbox.loadItemsFromJSON();
			payslipHistory.loadItemsFromJSON();
			clocksToIdentify.loadDataFromJSON();
			clockingRecordList.loadDataFromJSON();
			staffEvents.loadItemsFromJSON();
		}
	}

	/**
	 * Before the lists exist, inbox is null and the NullPointerException is swallowed, so
	 * staffEvents is not reloaded either.
	 */
	public static void reloadRegularlyChangedData(){
		try {
			inbox.loadItemsFromJSON();
			staffEvents.loadItemsFromJSON();
		} catch (NullPointerException ex) {}

	}
	
	public static boolean isLoggedIn() {return loggedIn;}

	public static StaffEvents getStaffEvents() {
		return staffEvents;
	}

	public static void setStaffEvents(StaffEvents staffEvents) {
		Employee.staffEvents = staffEvents;
	}

	// ---- ReadJSONFeedTask --------------------------------------------
	private static class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			// An IllegalArgumentException leaves this empty, so onPostExecute skips the response.
			String tempStr = "";
			
			try {
				tempStr = new JSONReader().readJSONFeed(urls[0]);
			} catch (final IllegalArgumentException ex) {
				// Toasts need the main thread, and this runs in the background.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(Employee.context, "Employee.java ReadJSONFeedTask: " + ex, Toast.LENGTH_LONG).show();
					}
				});
			}
			return tempStr;
		}	

		protected void onPostExecute(String result) {
			JSONObject jsonObject;
			String type;
			Intent intent;
					
			if (result.trim().length()>0) {
				try {
					JSONArray jsonArray = new JSONArray(result);
					// Only the first array element is read; its type field picks which branch
					// handles it.
					if (jsonArray.length() > 0) {
				        jsonObject = jsonArray.getJSONObject(0);
				        type = jsonObject.getString("type");						
						
				        if (type.compareToIgnoreCase(EnumJSONCalls.GET_VALID_LOGIN.toString()) == 0) {
						    progressVal++;
						    refreshProgressBarDisplay();
						    
						    company_id = jsonObject.getInt("company_id");
						    employee_id = jsonObject.getInt("employee_id");
						    surname = jsonObject.getString("surname");
						    firstname = jsonObject.getString("firstname");
						    occupation = jsonObject.getString("occupation"); 
						    loggedIn = true;

							// Positive only when both IDs share a sign and neither is zero, e.g. 3
							// * 17 = 51; a zero ID leaves the user logged in but loads no further
							// data.
							if (company_id*employee_id > 0) {
								intent = new Intent(Employee.context.getResources().getString(R.string.intentFilter_EMPLOYEE_DEMOGRAPHICS));
								intent.putExtra("json_call", type);
								LocalBroadcastManager.getInstance(Employee.context).sendBroadcast(intent);
								
								loadAdditionalData();
							}
				        }
				        
				        if (type.compareToIgnoreCase(EnumJSONCalls.GET_LEAVE_BALANCE.toString()) == 0) {
						    progressVal++;
						    refreshProgressBarDisplay();
						    
							company_id = jsonObject.getInt("company_id");
							employee_id = jsonObject.getInt("employee_id");
							annualLeaveBalance = jsonObject.getString("EstimatedBalance");
							// Reformatted to two decimals with an English locale so the separator
							// is a dot, e.g. "7.5" becomes "7.50"; a non-numeric value throws into
							// the catch below, skipping the broadcast.
							Float funcLeaveBalance = Float.parseFloat(annualLeaveBalance);
							annualLeaveBalance = String.format(Locale.ENGLISH, "%.2f", funcLeaveBalance);

							// IDs and balance are cached in preferences only for a positive ID
							// product; the broadcast below is sent either way.
							if (company_id*employee_id > 0) {
								
								SharedPreferences.Editor editor = preferences.edit();
								editor.putInt("PREF_DATA_COMPANY_ID", company_id);
								editor.putInt("PREF_DATA_EMPLOYEE_ID", employee_id);
								editor.putString("PREF_DATA_LEAVEBALANCE", annualLeaveBalance);
								editor.commit();
								
							}
								
							intent = new Intent(Employee.context.getResources().getString(R.string.intentFilter_EMPLOYEE_LEAVEBALANCE));
							intent.putExtra("json_call", type);
							LocalBroadcastManager.getInstance(Employee.context).sendBroadcast(intent);
							
				        }
				        
					}
				} catch (Exception ex) {
					// Any JSON or number error is logged and toasted, and no broadcast is sent for
					// that response.
					Log.d("ReadJSONFeedTask", String.valueOf(ex.getLocalizedMessage()));
					Toast.makeText(Employee.context, "ReadJSONFeedTask Exception  [Employee.java]: " + ex, Toast.LENGTH_LONG).show();
				}
			}	
		}
	}	
	
}
