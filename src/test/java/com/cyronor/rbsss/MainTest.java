/*
 * Covers what MainActivity does after login: the startup prompt to download the agent's customers,
 * the ways it closes (declining, a malformed or refused answer, no network), uploading stored
 * receipts, and logout. Session's restore flag is set by login, cleared by a completed download,
 * and set after an upload or an offline attempt.
 */
package com.cyronor.rbsss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.AutoCompleteTextView;

import com.cyronor.rbsss.model.UserModel;
import com.cyronor.rbsss.utils.DatabaseHelper;
import com.cyronor.rbsss.utils.Session;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import api.ApiServer;

public class MainTest extends AppTest {

    @Test
    public void downloadCustomerData() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
        assertEquals("Download Customer Data?", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        // The message counts the server's 4 account rows, while the customer table holds 3
        // customers since C101 has two accounts.
        waitFor(() -> dialogMessage().equals("4 customer accounts downloaded"));
        idle();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        assertEquals(3, db.getCustomers().getCount());
        assertEquals(2, db.getUserAccounts("C101").getCount());
        assertFalse(Session.GetInstance(app).restore());
        // The customer field offers one suggestion per stored customer.
        assertEquals(3, ((AutoCompleteTextView) main.findViewById(R.id.customer)).getAdapter().getCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void noDownloadOrAFailedOneClosesMain() throws Exception {
        logIn();
        MainActivity no = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Declining the prompt closes the activity.
        clickDialog(Dialog.BUTTON_NEGATIVE);
        assertTrue(no.isFinishing());

        // Reflection removes balance from the second account entry of AG01 in the server's data,
        // so the app's handling of the restore answer fails.
        Field data = ApiServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JsonObject) data.get(api)).getAsJsonObject("customers").getAsJsonArray("AG01").get(1).getAsJsonObject().remove("balance");
        MainActivity broken = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDialog(Dialog.BUTTON_POSITIVE);
        waitFor(broken::isFinishing);
        assertEquals("Error on Call Request!", dialogMessage());
        // No progress dialog is left showing after the failure, and no customer was stored.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals(0, DatabaseHelper.getHelper(app).getCustomers().getCount());

        UserModel unknown = new UserModel();
        unknown.setUserId("AG99");
        // An agent code the server has no customers for gets a refusal, whose message the app
        // shows before closing.
        Session.GetInstance(app).setUserDetail(unknown);
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDialog(Dialog.BUTTON_POSITIVE);
        waitFor(refused::isFinishing);
        assertEquals("Unknown agent", dialogMessage());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDialog(Dialog.BUTTON_POSITIVE);
        // Offline, confirming closes the activity at once, and restore stays set.
        assertTrue(offline.isFinishing());
        assertEquals("No Internet!", dialogMessage());
        assertTrue(Session.GetInstance(app).restore());
    }

    @Test
    public void uploadCollection() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.upload);
        assertEquals("Upload Collection Data?", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        // With no receipt stored the upload is refused at once, without waiting on the server.
        assertEquals("No Data to Upload!", dialogMessage());

        receipt("2026-12-17", "w", "LN1021", 700);
        shadowOf(main).clickMenuItem(R.id.upload);
        clickDialog(Dialog.BUTTON_POSITIVE);
        // A successful upload closes the activity.
        waitFor(main::isFinishing);
        // The server keeps each header with the request's agent code and the detail rows sharing
        // its receipt number.
        assertEquals(1, api.receipts().size());
        JsonObject receipt = api.receipts().get(0).getAsJsonObject();
        assertEquals("AG01", receipt.get("agent").getAsString());
        assertEquals("w", receipt.get("payment_mode").getAsString());
        assertEquals("LN1021", receipt.getAsJsonArray("details").get(0).getAsJsonObject().get("acc_no").getAsString());
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // After uploading, the app empties both receipts and customers and sets restore again.
        assertEquals(0, db.getReceiptHeaders().getCount());
        assertEquals(0, db.getCustomers().getCount());
        assertTrue(Session.GetInstance(app).restore());
    }

    @Test
    public void logout() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.logout);
        assertEquals("Sure to logout?", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        // Confirming finishes the activity, ends the session and empties the customer table.
        assertTrue(main.isFinishing());
        assertFalse(Session.GetInstance(app).IsLogin());
        assertEquals(0, DatabaseHelper.getHelper(app).getCustomers().getCount());
        // The login screen shows up among activities started on the application.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
