/*
 * Covers how a user becomes logged in: through the login screen that the main screen starts when
 * no login is stored, through stored preferences at start-up, and through the login button's
 * states, which depend on whether a server URL is set. editData gives the third seed employee a
 * password with URL-reserved characters, so that login must be encoded for the server and survive
 * storage in preferences.
 */
package za.co.mirobex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import za.co.mirobex.model.Employee;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /** Thandi's password has characters that a URL reserves. */
    @Override
    protected void editData(JsonObject data) {
        // Third entry of the employees array; it is the one the reserved-character test logs in
        // with.
        data.getAsJsonArray("employees").get(2).getAsJsonObject().addProperty("password", "s&cret 3");
    }

    @Test
    public void loginScreenLogsTheUserIn() {
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        // With no stored login, the main screen starts ActLogin; main is paused while that screen
        // is active and resumed afterwards, as when returning to it.
        ActLogin login = next(main.get(), ActLogin.class).get();
        main.pause();
        ((EditText) login.findViewById(R.id.edtLoginName)).setText("mmokoena");
        ((EditText) login.findViewById(R.id.edtLoginPwd)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // A successful login finishes the login screen and stores the name under PREF_USER_LOGIN.
        assertTrue(login.isFinishing());
        assertEquals("mmokoena", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_USER_LOGIN", ""));
        main.resume();
        waitFor("the employee's name", () -> text(main.get(), R.id.tv_frag_status_employee_EmployeeName).equals("Mpho Mokoena"));
        assertEquals("Operations Manager", text(main.get(), R.id.tv_frag_status_employee_EmployeeRole));
    }

    @Test
    public void storedLoginIsUsedWithoutTheLoginScreen() {
        ActMain main = loggedIn("jvanwyk", "secret2").get();
        // Stored credentials mean the main screen starts no other activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        waitFor("the employee's name", () -> text(main, R.id.tv_frag_status_employee_EmployeeName).equals("Johan van Wyk"));
    }

    @Test
    public void loginButtonAsksForTheUrlThenForNameAndPassword() {
        // Without PREF_SERVERURL the button becomes a shortcut to settings and the login screen
        // stays open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("PREF_SERVERURL").commit();
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        Button button = login.findViewById(R.id.btnLogin);
        assertEquals("Set 'Connection URL' in Settings", button.getText().toString());
        button.performClick();
        assertEquals(ActSettings.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(login.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SERVERURL", server.url()).commit();
        ((EditText) login.findViewById(R.id.edtLoginName)).setText("mmokoena");
        // The button hides while the password is empty and comes back labelled Login once both
        // fields are filled.
        assertEquals(View.GONE, button.getVisibility());
        ((EditText) login.findViewById(R.id.edtLoginPwd)).setText("secret1");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Login", button.getText().toString());
    }

    @Test
    public void wrongPasswordLeavesTheUserLoggedOut() {
        // The main screen tries the stored login with a wrong password, so no one is logged in and
        // no name is shown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_USER_LOGIN", "mmokoena")
                .putString("PREF_USER_PWD", "wrong").putBoolean("PREF_STAYLOGGEDIN", true).commit();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        settle();
        assertFalse(Employee.isLoggedIn());
        assertEquals("", text(main, R.id.tv_frag_status_employee_EmployeeName));
    }

    @Test
    public void loginWithReservedCharactersIsKeptForTheNextStart() {
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        ActLogin login = next(main.get(), ActLogin.class).get();
        ((EditText) login.findViewById(R.id.edtLoginName)).setText("tnaidoo");
        ((EditText) login.findViewById(R.id.edtLoginPwd)).setText("s&cret 3");
        login.findViewById(R.id.btnLogin).performClick();
        // Destroys the first main screen, and resetInstance drops the in-memory employee, so the
        // next start can rely only on preferences.
        main.pause().stop().destroy();
        // The app starts again with the stored login retained.
        Employee.resetInstance();
        // Stay-logged-in makes the new main screen use the stored name and reserved-character
        // password instead of showing the login screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_STAYLOGGEDIN", true).commit();
        ActMain again = Robolectric.buildActivity(ActMain.class).setup().get();
        waitFor("the employee's name", () -> text(again, R.id.tv_frag_status_employee_EmployeeName).equals("Thandi Naidoo"));
    }
}
