/*
 * Checks LoginActivity against the test API: a saved login sends the launcher on to MainActivity,
 * a good login stores the agent, and empty fields, a wrong password, a stopped server and no
 * network each keep the user on the login screen with their own message.
 */
package com.cyronor.rbsss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.cyronor.rbsss.utils.Session;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void startGoesOnToMainWhenLoggedIn() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(first.isFinishing());

        logIn();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After logIn() saved the session, a new launch finishes itself and starts MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInSavesTheUserAndOpensMain() throws Exception {
        Intent started = logIn();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Session session = Session.GetInstance(app);
        // Session stores the agent code from the server's answer, not the typed user id.
        assertEquals("AG01", session.getUserDetail().userId());
        assertTrue(session.IsLogin());
        // Login sets the restore flag, which a completed download clears again.
        assertTrue(session.restore());
    }

    @Test
    public void loginChecksAndRefusals() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.user_id), password = login.findViewById(R.id.password);
        login.findViewById(R.id.login).performClick();
        assertEquals("Required!", ((TextInputLayout) login.findViewById(R.id.uid)).getError());
        user.setText("ravi");
        login.findViewById(R.id.login).performClick();
        // The user id is flagged first; once it is filled, its error clears and the password's is
        // shown.
        assertEquals(null, ((TextInputLayout) login.findViewById(R.id.uid)).getError());
        assertEquals("Required!", ((TextInputLayout) login.findViewById(R.id.pass)).getError());

        password.setText("wrong");
        login.findViewById(R.id.login).performClick();
        // Refusals arrive asynchronously; waitFor pumps the main looper until the server's message
        // shows.
        waitFor(() -> dialogMessage().equals("Invalid user id or password"));
        assertFalse(login.isFinishing());

        api.stop();
        login.findViewById(R.id.login).performClick();
        waitFor(() -> dialogMessage().equals("Error on Call Request!"));

        // The network check answers at once, with nothing to wait on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.login).performClick();
        assertEquals("No internet connection!", dialogMessage());
        // None of these failures saved a login.
        assertFalse(Session.GetInstance(app).IsLogin());
    }
}
