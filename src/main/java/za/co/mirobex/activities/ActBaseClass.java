/*
 * Gives every screen that extends it a shared options menu, action bar styling and a connection
 * flag. The flag is static, so a change recorded by one screen is seen by all of them.
 * setConnected pushes each change to whichever status fragments the current layout holds.
 * onPrepareOptionsMenu combines the flag with the login state to enable the leave request and
 * clocking history items. Menu choices start the matching screens, reload data, or log out after a
 * confirmation; clocking history first runs a location permission check.
 */
package za.co.mirobex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import za.co.mirobex.fragments.FragStatusLeave;
import za.co.mirobex.fragments.FragStatusNetwork;
import za.co.mirobex.fragments.FragStatusPayroll;
import za.co.mirobex.fragments.FragStatusStaffEvents;
import za.co.mirobex.fragments.FragStatusTnA;
import za.co.mirobex.model.Employee;

public abstract class ActBaseClass extends Activity {
	/**
	 * Static and shared by all subclasses. It starts false, so menu items that need a connection
	 * stay disabled until a screen reports one.
	 */
	protected static boolean isConnected = false;
	
	/**
	 * Request code sent with each location permission request, so the answer can be told apart
	 * from other requests.
	 */
	private static final int  MY_PERMISSIONS_REQUEST_LOCATION = 1234;
	
	public static boolean isConnected(){			
		return isConnected;
	}
	
	protected void setConnected(boolean newIsConnected){		
		//Only do the update if the status has changed...
		if(isConnected != newIsConnected){
			//Record the change in status...
			ActBaseClass.isConnected = newIsConnected; 
			//Update the UI...
		    FragStatusNetwork statusNetworkFragment = (FragStatusNetwork)getFragmentManager().findFragmentById(R.id.fragment_networkInfo);
		    // The network status fragment acts as a gate: if the current layout lacks it, the new
		    // flag is still stored, but none of the other fragments is refreshed.
		    if(statusNetworkFragment == null){
		    	return;
		    }		    
		    statusNetworkFragment.populateNetworkInfo(newIsConnected);		    
		    FragStatusTnA statusTnAFragment = (FragStatusTnA)getFragmentManager().findFragmentById(R.id.fragment_tnaOverview);
		    if(statusTnAFragment != null){
		    	// Each overview fragment is told to load user data only when the device is
		    	// connected and an employee is logged in, so a disconnect passes false to every
		    	// one found.
		    	statusTnAFragment.populateUserInfo(ActBaseClass.isConnected && Employee.isLoggedIn());
		    }
		    FragStatusLeave statusLeaveFragment = (FragStatusLeave)getFragmentManager().findFragmentById(R.id.fragment_leaveOverview);
		    if(statusLeaveFragment != null){
		    	statusLeaveFragment.populateUserInfo(ActBaseClass.isConnected && Employee.isLoggedIn());
		    }
		    FragStatusStaffEvents statusStaffEventsFragment = 
		    		(FragStatusStaffEvents)getFragmentManager().findFragmentById(R.id.fragment_StaffStatusOverview);
			if(statusStaffEventsFragment != null){
				//If a user is loggedIn AND if the network is connected, make the request        
				statusStaffEventsFragment.populateUserInfo(ActBaseClass.isConnected && Employee.isLoggedIn());
			}
			FragStatusPayroll statusPayrollFragment = 
		    		(FragStatusPayroll)getFragmentManager().findFragmentById(R.id.fragment_payrollOverview);
			if(statusPayrollFragment != null){
				//If a user is loggedIn AND if the network is connected, make the request        
				statusPayrollFragment.populateUserInfo(ActBaseClass.isConnected && Employee.isLoggedIn());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	/*
	 * Modify our menu to the required layout
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mnu_options, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Re-checked each time the menu is shown, so these two items follow changes in login and
		// connection without rebuilding the menu.
		menu.findItem(R.id.menu_requestLeave).setEnabled(Employee.isLoggedIn() && isConnected());
		menu.findItem(R.id.menu_tnahistory).setEnabled(Employee.isLoggedIn() && isConnected());
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		switch(item.getItemId()){
	
			// The action bar home button returns to the main screen. CLEAR_TOP closes the
			// activities above an existing main instance instead of stacking a new one.
			case android.R.id.home:
		        Intent intent = new Intent(this, ActMain.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        break;				
			case R.id.menu_settings:
				startActivityForResult(new Intent(this, ActSettings.class), 0);				
				break;			
	        case R.id.menu_refresh:
	        {
				// Marks the device offline before reloading. The next broadcast handled by
				// onBroadcastReceiverReceive then sets the flag back to true, and because the flag
				// changed, the status fragments are refreshed.
				setConnected(false);
				Employee.reloadAllData();
	        	Intent refreshIntent = new Intent(ActBaseClass.this, ActMain.class);
			    // Make the 'main' activity the top of the stack, clearing whatever activity is currently running
			    refreshIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(refreshIntent);		            
	            break;
	        }
			case R.id.menu_About:
				startActivityForResult(new Intent(this, ActAbout.class), 0);
				break;
			case R.id.menu_Privacy:
				startActivityForResult(new Intent(this, ActPrivacy.class), 0);
				break;
			case R.id.menu_logOut:
				// Logout happens only on Yes; No just dismisses the dialog.
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Log Out")
				.setMessage("Are you sure you want to log out?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {	        
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    // Both reset calls run before the main screen is started again.
					    Employee.logoutAndReset();
					    Employee.resetInstance();
					    
					    Intent intent = new Intent(ActBaseClass.this.getApplicationContext(), ActMain.class);
					    // Make the 'main' activity the top of the stack, clearing whatever activity is currently running
					    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    ActBaseClass.this.startActivity(intent);
				    }
				 })
				 .setNegativeButton("No", null)
				 .show();				
				break;
			case R.id.menu_tnahistory:
				// Always get permission before using the location manager
				if (checkPermission()) {
					Intent clockingHistoryIntent = new Intent(this, ActClockingHistoryMain.class);
					startActivityForResult(clockingHistoryIntent, 0);
				}
				// When permission is not yet granted, the screen is not opened; the user must pick
				// the item again after granting it.
				break;
			case R.id.menu_requestLeave:
				startActivityForResult(new Intent(this, ActLeaveRequest.class), 0);	
			default:
				break;						
		}
		return true;
	}

	/**
	 * Returns true only when fine location permission is already granted. Otherwise it requests
	 * the permission, first showing an explanation dialog if the system says a rationale is due.
	 * It returns false at once, without waiting for the user's answer.
	 */
	private boolean checkPermission() {
		// Ensure that your app holds the permission before calling
		int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// Retry permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle("Permissions necessary");
				builder.setMessage("Location permissions are necessary for certain app functionality");
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(ActBaseClass.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// Open permission dialog
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						MY_PERMISSIONS_REQUEST_LOCATION);
			}
			return false;
		}

		return true;
	}
	
	// Set the action bar to the required setup
	public void setActionBar(String title, String subtitle, boolean showHome){
		ActionBar ab = getActionBar();

		// Changes action bar background color
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_header));
		// Set up the button
		ab.setHomeButtonEnabled(showHome);
		
		// With showHome the home area shows the up indicator; without it the plain home icon is
		// shown. Both keep the title and the custom view visible.
		if(showHome){
			getActionBar().setDisplayOptions( 
						ActionBar.DISPLAY_HOME_AS_UP 
									| ActionBar.DISPLAY_SHOW_TITLE 
															| ActionBar.DISPLAY_SHOW_CUSTOM );
		}else{
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
									| ActionBar.DISPLAY_SHOW_TITLE 
															| ActionBar.DISPLAY_SHOW_CUSTOM );
		}
		ab.setSubtitle(subtitle);
		ab.setTitle(title);		
	}	
	
	
	/**
	 * Any intent whose action differs from the progress update action counts as proof the device
	 * is online, while progress updates leave the flag unchanged. For example, a history list
	 * broadcast calls setConnected(true), which refreshes the fragments only if the flag was
	 * false.
	 */
	public void onBroadcastReceiverReceive(Context context, Intent intent) {
		final String mUPDATE_PROGRESS = 
				Employee.getContext().getResources().getString(R.string.intentFilter_PROGRESS_UPDATE);
	    if(intent.getAction().compareTo(mUPDATE_PROGRESS) != 0){
			// Remember the device's online status
			setConnected(true);
		}		
	}
}
