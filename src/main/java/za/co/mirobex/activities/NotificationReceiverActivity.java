/*
 * Puts the inbox icon in the action bar as a custom view. Tapping it calls loadItemsFromJSON on
 * the employee's inbox and then opens ActInbox. No content view is set, so only the action bar
 * carries content.
 */
package za.co.mirobex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import za.co.mirobex.model.Employee;

public class NotificationReceiverActivity extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setCustomView(R.layout.sub_actionbar_inbox);
        getActionBar().setDisplayShowCustomEnabled(true);
        ImageView imgInbox = (ImageView) getActionBar().getCustomView().findViewById(R.id.imgInbox);
        imgInbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Employee.getInbox().loadItemsFromJSON();
                Intent newIntent = new Intent(getApplicationContext(), ActInbox.class);
                startActivity(newIntent);
            }
        });

    }
}
