/*
 * Lists staff events grouped by staff member in an expandable list. getStaffWithEvents collects
 * distinct full names in first-seen order. SetStandardGroups then gathers each name's matching
 * items into a StaffHavingEvents group. The list is built in onCreate and rebuilt with a fresh
 * adapter on every resume and on each staff-events broadcast received while resumed. Both helpers
 * read the static StaffEvents.getItemsList() rather than their eventList argument.
 */
package za.co.mirobex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import za.co.mirobex.model.Employee;
import za.co.mirobex.model.StaffEventItem;
import za.co.mirobex.model.StaffEvents;
import za.co.mirobex.peopledroid.adapter.StaffEventsAdapter;
import za.co.mirobex.peopledroid.controls.StaffHavingEvents;

public class ActStaffEventsMain extends ActBaseClass {

  private StaffEventsAdapter  ExpAdapter;
  private ArrayList<StaffHavingEvents> ExpListItems;
  private ExpandableListView ExpandList;

  private BroadcastReceiver mrStaffEvents = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      populateScreenData();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_staff_events_main);
    ExpandList = (ExpandableListView) findViewById(R.id.elvStaffEvents);
    ExpListItems = SetStandardGroups(Employee.getStaffEvents());
    ExpAdapter = new StaffEventsAdapter(ExpListItems);
    ExpandList.setAdapter(ExpAdapter);
    super.setActionBar(getResources().getString(R.string.actionBar_Title), "What are your staff up to?", true);
  }

  @Override
  public void onResume() {
    super.onResume();
    populateScreenData();
    LocalBroadcastManager.getInstance(this).registerReceiver(
        mrStaffEvents, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_STAFF_EVENTS)));
  }

  @Override
  public void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mrStaffEvents);
    super.onPause();
  }

  /**
   * Items are matched to names without regard to case, while the names themselves are collected
   * case-sensitively. For example, items named "Ann Lee" and "ann lee" form two groups, and each
   * group holds both items.
   */
  public ArrayList<StaffHavingEvents> SetStandardGroups(StaffEvents eventList) {

    ArrayList<StaffHavingEvents> listStaffWithEvent = new ArrayList<StaffHavingEvents>();
    ArrayList<StaffEventItem> eventItems = StaffEvents.getItemsList();

    ArrayList<String> staffNames = getStaffWithEvents(eventList);
    String maxNameLength = "";
    for (String staffName: staffNames) {
      ArrayList<StaffEventItem> staffEvents = new ArrayList<StaffEventItem>();
      StaffHavingEvents staffGroup = new StaffHavingEvents();
      staffGroup.setName(staffName);
      for (StaffEventItem item: eventItems) {
        if (item.getFullName().compareToIgnoreCase(staffName) == 0) {
          if (maxNameLength.length() < item.getFullName().length()) {
            maxNameLength = item.getFullName();
          }
          staffEvents.add(item);
        }
      }
      // A name with no matching items produces no group.
      if (staffEvents.size() > 0) {
        staffGroup.setStaffEventEntries(staffEvents);
        listStaffWithEvent.add(staffGroup);
      }
    }
    return listStaffWithEvent;

  }

  /**
   * Uses exact, case-sensitive contains to keep one entry per full name, in the order the names
   * first appear.
   */
  private ArrayList<String> getStaffWithEvents(StaffEvents eventList) {
    ArrayList<StaffEventItem> items = StaffEvents.getItemsList();
    ArrayList<String> staffNames = new ArrayList<String>();
    for(StaffEventItem item : items) {
      String name = item.getFullName();
      if (!staffNames.contains(name)) {
        staffNames.add(name);
      }
    }
    return staffNames;
  }

  private void populateScreenData() {
    // Rebuilds the groups and the adapter and stores both in the fields, so the list shows the
    // current staff events.
    ExpandList.setAdapter(ExpAdapter = new StaffEventsAdapter(ExpListItems = SetStandardGroups(Employee.getStaffEvents())));
  }
}
