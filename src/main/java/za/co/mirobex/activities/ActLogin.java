/*
 * Collects a login name and password into the shared Employee state and closes the screen. When no
 * server URL is stored, the login button leads to the settings screen instead. handleLoginButton
 * recomputes the button on every text change and on resume, and records in gotoSettings which of
 * the two actions onClick takes.
 */
package za.co.mirobex.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import za.co.mirobex.model.Employee;

public class ActLogin extends ActBaseClass {
    /**
     * Static, so it is shared by all instances; handleLoginButton writes it and onClick reads it.
     */
    private static boolean gotoSettings = false;
    TextWatcher watcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handleLoginButton();
        }

        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);

        EditText edtLoginName = (EditText) findViewById(R.id.edtLoginName);
        EditText edtLoginPwd = (EditText) findViewById(R.id.edtLoginPwd);
        edtLoginName.addTextChangedListener(watcher);
        edtLoginPwd.addTextChangedListener(watcher);

        super.setActionBar(getResources().getString(R.string.actionBar_Title),"Please log in", false);
    }

    @Override
    public void onResume(){
        super.onResume();
        EditText edtLoginName = (EditText) findViewById(R.id.edtLoginName);
        if(edtLoginName.length() == 0) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Pre-fills the saved login name only when the box is empty; setText fires the
            // watcher, which updates the button.
            edtLoginName.setText(preferences.getString("PREF_USER_LOGIN", ""));
        }

        // Also re-evaluates the button after returning from settings, where a URL may have been
        // set.
        handleLoginButton();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:
                if(! gotoSettings) {
                    EditText edtLoginName = (EditText) findViewById(R.id.edtLoginName);
                    EditText edtLoginPwd = (EditText) findViewById(R.id.edtLoginPwd);
                    // Existing employee state is cleared before the new trimmed credentials are
                    // stored; finish then returns to the activity below in the back stack.
                    Employee.logoutAndReset();
                    Employee.setLoginName(edtLoginName.getText().toString().trim());
                    Employee.setPassword(edtLoginPwd.getText().toString().trim());
                    finish();
                }
                else{
                    Intent intent = new Intent(ActLogin.this, ActSettings.class);
                    startActivityForResult(intent, 0);

                }
                break;
        }
    }

    private boolean canLogin() {
        EditText edtLoginName = (EditText) findViewById(R.id.edtLoginName);
        EditText edtLoginPwd = (EditText) findViewById(R.id.edtLoginPwd);

        // Non-zero only when both boxes hold text: 5 characters and 0 characters give 0.
        int nRes = edtLoginName.length() * edtLoginPwd.length();

        return (nRes > 0);
    }

    private boolean hasURL(){
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String sServerURL = preferences.getString("PREF_SERVERURL", "");

        // A URL made only of spaces counts as missing.
        return sServerURL.trim().length() > 0;
    }

    /**
     * First resets the button to a visible, enabled Login, then overrides it. With no URL, it
     * stays visible with a settings label even if the boxes are empty. With a URL but an empty
     * field, it is hidden.
     */
    private void handleLoginButton(){
        Button loginbtn = (Button)findViewById(R.id.btnLogin);
        loginbtn.setVisibility(View.VISIBLE);
        loginbtn.setText("Login");
        loginbtn.setEnabled(true);
        gotoSettings = false;
        if(! hasURL()) {
            loginbtn.setEnabled(true);
            loginbtn.setText("Set 'Connection URL' in Settings");

            gotoSettings = true;
        }
        else{
            if(! canLogin()){
                loginbtn.setVisibility(View.GONE);
                loginbtn.setText("Login");
                loginbtn.setEnabled(true);
                gotoSettings = false;
            }
        }
    }
}
