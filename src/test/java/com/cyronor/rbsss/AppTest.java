package com.cyronor.rbsss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import com.cyronor.rbsss.server.HttpRequestVolley;
import com.cyronor.rbsss.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import api.ApiServer;

/** Runs the app from its launcher against the API stand-in of stubs/, and plays the Android host's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public abstract class AppTest {

    protected ApiServer api;
    protected Application app;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        app = RuntimeEnvironment.getApplication();
        CloseGuard.setEnabled(false); // the app leaves its cursors to the collector
        for (Field f : new Field[]{DatabaseHelper.class.getDeclaredField("helper"),
                HttpRequestVolley.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void stopApi() {
        api.stop();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    protected static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Opens the launcher and logs in as a known agent; answers the intent that it starts. */
    protected Intent logIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText("ravi");
        ((EditText) login.findViewById(R.id.password)).setText("ravi@123");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in, opens MainActivity and downloads the customer data. */
    protected MainActivity main() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
        clickDialog(Dialog.BUTTON_POSITIVE);
        waitFor(() -> DatabaseHelper.getHelper(app).getCustomers().getCount() == 3);
        idle();
        return main;
    }

    /** Stores a receipt of one account, as the collection tab does. */
    protected void receipt(String date, String mode, String accNo, int amount) {
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        db.insertReceiptDetail(db.insertReceiptHeader(date, "", amount, mode), accNo, amount);
    }

    /** Types two letters of a customer and picks the one suggestion that they leave. */
    protected static void pickCustomer(MainActivity main, String typed, String suggestion) throws InterruptedException {
        AutoCompleteTextView customer = main.findViewById(R.id.customer);
        customer.requestFocus();
        customer.setText(typed);
        waitFor(() -> customer.getAdapter().getCount() == 1 && suggestion.equals(customer.getAdapter().getItem(0)));
        customer.showDropDown(); // the widget's own call where its window shows, which it doesn't under Robolectric
        idle();
        customer.setListSelection(0);
        idle();
        customer.performCompletion();
        idle();
    }

    /** Grants the storage permission that the app asked for, as the user and the system would. */
    protected void grantStorage(MainActivity main) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** The host's part in a download of url: fetches it, then tells the activity's receiver that it is done. */
    protected File completeDownload(MainActivity main, String url) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        assertEquals(url, shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // a device hands a receiver the context that registered it, here the activity
        for (ShadowApplication.Wrapper registered : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (registered.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                registered.getBroadcastReceiver().onReceive(main, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        idle();
        return file;
    }
}
