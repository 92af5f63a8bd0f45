/*
 * Lists the inbox items awaiting authorisation and lets the user authorise or reject one. Tapping
 * a row shows its HTML in a dialog. Either button sends the decision, removes the item from the
 * adapter and from the shared list, and cancels the inbox notification. It then shows a
 * confirmation whose OK closes the screen. The list is rebuilt on create and again on each resume,
 * alongside an item count message.
 */
package za.co.mirobex.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import za.co.mirobex.model.Action_Inbox;
import za.co.mirobex.model.Employee;
import za.co.mirobex.model.Inbox;
import za.co.mirobex.model.InboxItem;

public class ActInbox extends ActBaseClass{

	/**
	 * Rebuilt from Inbox.getItemsList each time the list is populated; the response listeners read
	 * and remove items through it.
	 */
	ArrayAdapter<InboxItem> arrayAdapter;
	ListView 		lvInbox;
	/**
	 * Id of the notification that is cancelled once an item is actioned.
	 */
	private static int FM_NOTIFICATION_ID = 1010;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_inbox);

		lvInbox = (ListView) findViewById(R.id.lvInbox);

		super.setActionBar("Inbox", "Stuff you should action", true);

		// We need to populate and register the event handlers...
		populateListAndSetEventHandlers();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Its return value is ignored; the count and the rows below come from Inbox.getItemsList.
		Employee.getInbox();		
		
		int nbrItems = Inbox.getItemsList().size();
		TextView statusMessage = (TextView) findViewById(R.id.tv_frag_status_inbox_NbItems);
		statusMessage.setText(getItemCountMessage(nbrItems));
		// We need to populate and register the event handlers...
		populateListAndSetEventHandlers();
	}

	/**
	 * Picks the wording by count: 0 gives the empty message, 1 the singular one, and for example 3
	 * gives "You have 3 requests in your Inbox".
	 */
	private String getItemCountMessage(int nbrItems) {
		if(nbrItems == 0){
			return "There are no requests to authorise";
		}else if (nbrItems == 1){
			return "You have one request in your Inbox"; 
		}else{
			return "You have " + nbrItems + " requests in your Inbox"; 
		}
	}

	@Override
	public void onPause() {
		// Unregister the listener - I.E. Stop listening for this system event...
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mrInbox);

		super.onPause();
	}	

	private BroadcastReceiver mrInbox = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Sets a fresh adapter and click listener on each call. Each replaces the previous one, so
	 * calling this from both onCreate and onResume does not stack listeners.
	 */
	private void populateListAndSetEventHandlers(){
		ArrayList<InboxItem> inbox = Inbox.getItemsList();

		arrayAdapter = 
				new ArrayAdapter<InboxItem>(this, android.R.layout.simple_list_item_1, inbox);

		lvInbox.setAdapter(arrayAdapter);  

		lvInbox.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position,  
					long id) {  

				// Get the item that was selected
				InboxItem selectedItem = (InboxItem) lvInbox.getItemAtPosition(position);

				// Built anew on each tap to hold the item's HTML as the dialog's body.
				WebView wv = new WebView(getApplicationContext()); 
				wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				wv.loadData(selectedItem.getHtmlContent(), "text/html", "utf-8");
				wv.setBackgroundColor(Color.WHITE);
				wv.getSettings().setDefaultTextEncodingName("utf-8");

				// The listeners capture both the item and its position; the position is used to
				// fetch the row again when a button is pressed.
				DialogInterface.OnClickListener acceptListener = getAcceptOnClickListener(selectedItem, position);
				DialogInterface.OnClickListener rejectListener = getRejectOnClickListener(selectedItem, position);

				new AlertDialog.Builder(ActInbox.this)
				.setIcon(android.R.drawable.ic_input_get)
				.setTitle("Please action:\n" + selectedItem.getShortDescription())
				.setView(wv)
				.setPositiveButton("Authorise", acceptListener)
				.setNegativeButton("Reject", rejectListener)
				.show();
			}//onItemClick  
		});//setOnItemClickListener
	}

	/**
	 * Shown after an item is actioned. Pressing OK finishes this activity, so the user goes back
	 * to the previous screen rather than to the shortened list.
	 */
	private void showConfirmationOfAction() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ActInbox.this);
		builder.setTitle("Authorisation Confirmation.");
		builder.setMessage("This request has been actioned.");
		builder.setIcon(android.R.drawable.ic_popup_reminder);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//And return to previous activity...
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Sends the approval, removes the item from the adapter and the shared inbox list, clears the
	 * notification, then shows the confirmation, whose OK closes this screen.
	 */
	private DialogInterface.OnClickListener getAcceptOnClickListener(final InboxItem inboxItem, final int selectedItemPosition) {
		DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Approve this item!
				Action_Inbox ai = new Action_Inbox(inboxItem, true);
				// The true flag marks an approval; the reject listener passes false and is
				// otherwise the same.
				ai.loadDataFromJSON();

				// Fetches the row by the position captured at the tap, so the list must not change
				// between the tap and the button press.
				InboxItem item = arrayAdapter.getItem(selectedItemPosition);

				arrayAdapter.remove(item);

				Inbox.getItemsList().remove(item);

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(FM_NOTIFICATION_ID);

				showConfirmationOfAction();
			}
		};
		return responseListener;
	}

	/**
	 * Takes the same steps as the accept listener, but builds the action with false so the item is
	 * rejected.
	 */
	private DialogInterface.OnClickListener getRejectOnClickListener(final InboxItem inboxItem, final int selectedItemPosition) {
		DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Reject this item!
				Action_Inbox ai = new Action_Inbox(inboxItem, false);
				ai.loadDataFromJSON();

				InboxItem item = arrayAdapter.getItem(selectedItemPosition);

				arrayAdapter.remove(item);

				Inbox.getItemsList().remove(item);

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(FM_NOTIFICATION_ID);

				showConfirmationOfAction();
			}
		};
		return responseListener;
	}
}
