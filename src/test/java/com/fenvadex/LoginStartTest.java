/*
 * Checks how Login is reached and what it shows first. The package's launcher intent opens
 * MainActivity, and the code typed there reaches Login as a disabled username field, with the
 * action bar title and subtitle set and all listed permissions requested together. Two more tests
 * tap the terms text, which starts a browser VIEW intent, and flip the mode switch, which starts
 * the monitor login and finishes Login.
 */
package com.fenvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import monitor.LoginActivityMon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start through the launcher, the terms link and the monitor switch. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    @Test
    public void launcherOpensLoginWithTheTypedCode() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenvadex");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // android.R.id.content holds the view given to setContentView, so its child 0 is
        // MainActivity's LinearLayout.
        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) content.getChildAt(0)).setText("1234");
        ((Button) content.getChildAt(1)).performClick();

        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds Login from it by hand.
        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        EditText username = login.findViewById(R.id.username);
        assertEquals("1234", username.getText().toString());
        // The field is disabled, so the code can only come from the extra.
        assertFalse(username.isEnabled());
        assertEquals(" ::V14:.", login.getSupportActionBar().getTitle().toString());
        assertEquals("Condiciones de Uso", login.getSupportActionBar().getSubtitle().toString());
        // Only the number of permissions in the last request is compared, against the length of
        // Login's permissions array.
        assertEquals(login.permissions.length, shadowOf(login).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void termsLinkOpensThePolicyPage() {
        Login login = TestSupport.login("1234");
        login.findViewById(R.id.textView2).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        // The terms text starts a generic VIEW intent with the policy page as its data, so any
        // browser can handle it.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.cobros-app.example/politica.html", browser.getDataString());
    }

    @Test
    public void monitorSwitchOpensMonitorLoginAndFinishes() {
        Login login = TestSupport.login("1234");
        ((Switch) login.findViewById(R.id.modo)).setChecked(true);
        assertEquals(LoginActivityMon.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows that Login called finish after starting the monitor screen.
        assertTrue(login.isFinishing());
    }
}
