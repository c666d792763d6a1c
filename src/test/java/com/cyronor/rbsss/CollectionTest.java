/*
 * Drives the collection tab of a logged-in MainActivity with downloaded data: picking a customer
 * lists their accounts, row amounts add up to a total, and either save button stores a receipt
 * header with its details. It also checks the refusals and the account report that is downloaded
 * and shared as a PDF.
 */
package com.cyronor.rbsss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyronor.rbsss.adapter.CollectionAdapter;
import com.cyronor.rbsss.utils.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class CollectionTest extends AppTest {

    /**
     * Writes straight into a row's amount field through the adapter's views array, rows being in
     * the order the accounts are listed.
     */
    private static void enterAmount(MainActivity main, int row, String amount) {
        RecyclerView content = main.findViewById(R.id.content);
        ((CollectionAdapter) content.getAdapter()).views[row].amount.setText(amount);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void recordReceipts() throws Exception {
        MainActivity main = main();
        // Once picked, the field keeps only the name and the code moves to the label beside it.
        pickCustomer(main, "mo", "Mohan Lal (C101)");
        assertEquals("Mohan Lal", text(main, R.id.customer));
        assertEquals("Customer Code : C101", text(main, R.id.customer_name));
        RecyclerView content = main.findViewById(R.id.content);
        assertEquals(2, content.getAdapter().getItemCount());
        assertEquals("Recurring Deposit", ((TextView) content.getChildAt(0).findViewById(R.id.account)).getText().toString());
        assertEquals("2500", ((TextView) content.getChildAt(1).findViewById(R.id.balance)).getText().toString());
        enterAmount(main, 0, "500");
        enterAmount(main, 1, "300");
        // The total sums the rows, 500 + 300 = 800; a cleared row counts as nothing, giving 500.
        assertEquals("800", text(main, R.id.total));
        enterAmount(main, 1, "");
        assertEquals("500", text(main, R.id.total));
        enterAmount(main, 1, "300");
        main.findViewById(R.id.save_receipt).performClick();
        assertEquals("Receipt Saved", dialogMessage());
        assertEquals("", text(main, R.id.customer));
        assertEquals("0", text(main, R.id.total));

        pickCustomer(main, "ee", "Meena Sharma (C102)");
        enterAmount(main, 0, "1000");
        // This button stores payment mode w where the first one stored c, as the header rows below
        // show.
        main.findViewById(R.id.save_receipt_cq).performClick();
        assertEquals("Receipt Saved", dialogMessage());

        DatabaseHelper db = DatabaseHelper.getHelper(app);
        Cursor headers = db.getReceiptHeaders();
        // Column 3 holds the total, 800 for the first receipt, and column 4 the payment mode.
        assertEquals(2, headers.getCount());
        headers.moveToFirst();
        assertEquals(800, headers.getInt(3));
        assertEquals("c", headers.getString(4));
        headers.moveToNext();
        assertEquals("w", headers.getString(4));
        Cursor details = db.getReceiptDetails();
        // One detail per paid account, two plus one, makes three; column 1 is the account number
        // and column 2 the amount.
        assertEquals(3, details.getCount());
        details.moveToFirst();
        assertEquals("RD1012", details.getString(1));
        assertEquals(500, details.getInt(2));
    }

    @Test
    public void receiptNeedsCustomerAndAmount() throws Exception {
        MainActivity main = main();
        // With no customer picked the save is refused before amounts are checked.
        main.findViewById(R.id.save_receipt).performClick();
        assertEquals("Enter customer!", dialogMessage());
        pickCustomer(main, "ju", "Arjun Singh (C103)");
        main.findViewById(R.id.save_receipt).performClick();
        assertEquals("Enter amount in atleast one account!", dialogMessage());
        // an edited name leaves no customer picked, and no amount
        pickCustomer(main, "mo", "Mohan Lal (C101)");
        enterAmount(main, 0, "500");
        ((AutoCompleteTextView) main.findViewById(R.id.customer)).setText("Mohan");
        main.findViewById(R.id.save_receipt).performClick();
        assertEquals("Enter amount in atleast one account!", dialogMessage());
        main.findViewById(R.id.share_balance).performClick();
        // Sharing also needs a picked customer, and the edited name doesn't count as one.
        assertEquals("Select Customer", dialogMessage());
        assertEquals(0, DatabaseHelper.getHelper(app).getReceiptHeaders().getCount());
    }

    @Test
    public void shareAccountReport() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.share_balance).performClick();
        assertEquals("Select Customer", dialogMessage());

        pickCustomer(main, "mo", "Mohan Lal (C101)");
        main.findViewById(R.id.share_balance).performClick();
        // Item 1 selects SB1011, the account the expected URL names.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        clickDialog(Dialog.BUTTON_POSITIVE);
        grantStorage(main);
        // The file is named after the customer code and the account number.
        File pdf = completeDownload(main,
                "http://www.reports.example/collection_report.php?customer=C101&account=SB1011");
        assertEquals("C101-SB1011.pdf", pdf.getName());
        // The first four bytes are the PDF signature, so a report arrived rather than an error
        // text.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "US-ASCII"));

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // On completion the activity starts a chooser whose wrapped intent streams the downloaded
        // file's URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(pdf), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // completeDownload's Files.copy refuses an existing target, so the file is removed before
        // any later fetch.
        assertTrue(pdf.delete());

        // a new dialog starts at its first account
        pickCustomer(main, "ee", "Meena Sharma (C102)");
        main.findViewById(R.id.share_balance).performClick();
        // No item is clicked, so the URL must hold C102's first account.
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(completeDownload(main,
                "http://www.reports.example/collection_report.php?customer=C102&account=LN1021").delete());
    }
}
