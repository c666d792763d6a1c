/*
 * Exercises the receipts tab: a date spinner lists the days that have receipts, two filter
 * spinners narrow the rows, each view shows a total and delete buttons on some rows, a delete
 * removes one receipt, and the download button takes a date range and opens the report it fetches.
 */
package com.cyronor.rbsss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyronor.rbsss.utils.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ReceiptsTest extends AppTest {

    private static void select(MainActivity main, int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** The total and the customer code of each row shown, and the rows whose delete shows. */
    private static String shown(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        StringBuilder s = new StringBuilder(((TextView) main.findViewById(R.id.total)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append(" ").append(((TextView) row.findViewById(R.id.customer_id)).getText());
            if (row.findViewById(R.id.delete).getVisibility() == View.VISIBLE) s.append("*");
        }
        return s.toString();
    }

    private void receiptsTab(MainActivity main) {
        // Three receipts over two days: 500 on SB1011 and 1000 on LN1021 on the later day, 200 on
        // SB1031 on the earlier.
        receipt("2026-12-17", "c", "SB1011", 500);
        receipt("2026-12-17", "w", "LN1021", 1000);
        receipt("2026-12-10", "c", "SB1031", 200);
        main.findViewById(R.id.receipts).performClick();
        idle();
    }

    @Test
    public void listAndFilterReceipts() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.receipts).performClick();
        idle();
        // With no receipts the tab shows the empty view and the download button and hides the list
        // layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.download_fab).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rlayout).getVisibility());

        receiptsTab(main);
        Spinner date = main.findViewById(R.id.date);
        // Each day with receipts is listed once, newest first.
        assertEquals("17 Dec, 2026", date.getItemAtPosition(0));
        assertEquals("10 Dec, 2026", date.getItemAtPosition(1));
        // The later day holds 500 + 1000 = 1500, both rows deletable.
        assertEquals("Total: ₹ 1500 C101* C102*", shown(main));

        select(main, R.id.filter2, 1);
        // filter2 at 1 keeps only C101's 500.
        assertEquals("Total: ₹ 500 C101*", shown(main));
        select(main, R.id.filter2, 3);
        // filter2 at 3 lists C101 and C103 without delete buttons and adds nothing to the total.
        assertEquals("Total: ₹ 0 C101 C103", shown(main));

        select(main, R.id.filter, 3);
        // The spinners combine: filter at 3 with filter2 at 3 shows nothing.
        assertEquals("Total: ₹ 0", shown(main));
        select(main, R.id.filter2, 0);
        // filter at 3 with filter2 at 0 keeps only C102's 1000, and with filter2 at 1 nothing.
        assertEquals("Total: ₹ 1000 C102*", shown(main));
        select(main, R.id.filter2, 1);
        assertEquals("Total: ₹ 0", shown(main));
        select(main, R.id.filter, 0);
        // Back at filter 0 with filter2 still at 1, C101's 500 returns, so each change reapplies
        // both spinners.
        assertEquals("Total: ₹ 500 C101*", shown(main));

        select(main, R.id.date, 1);
        // The earlier day, under the same filters, shows its one receipt, 200 for C103.
        assertEquals("Total: ₹ 200 C103*", shown(main));
    }

    @Test
    public void deleteReceipt() throws Exception {
        MainActivity main = main();
        receiptsTab(main);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Row 0 is C101's 500 receipt, listed first by shown().
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals("Sure to delete?", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        idle();
        assertEquals("Total: ₹ 1000 C102*", shown(main));
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        assertEquals(2, db.getReceiptHeaders().getCount());
        // Two of the three headers remain, one of them on the later day.
        assertEquals(1, db.getReceipts("2026-12-17").getCount());
    }

    /**
     * month is zero-based as in DatePickerDialog, so 11 appears as 12 in the field's text.
     */
    private static void pickDate(EditText field, int year, int month, int day) {
        field.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void downloadCollectionReport() throws Exception {
        MainActivity main = main();
        for (int tab : new int[]{R.id.receipts, R.id.collection, R.id.receipts}) {
            main.findViewById(tab).performClick();
            idle();
        }
        main.findViewById(R.id.download_fab).performClick();
        clickDialog(Dialog.BUTTON_POSITIVE);
        // Confirming with no dates picked asks for the start date.
        assertEquals("Select From Date", dialogMessage());

        main.findViewById(R.id.download_fab).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        EditText from = dates.findViewById(R.id.from), to = dates.findViewById(R.id.to);
        pickDate(from, 2026, 11, 17);
        // Picking the start date copies it into the empty end field.
        assertEquals("2026-12-17", to.getText().toString());
        pickDate(to, 2026, 11, 10);
        ((androidx.appcompat.app.AlertDialog) dates).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Invalid Dates!!", dialogMessage());

        main.findViewById(R.id.download_fab).performClick();
        dates = ShadowDialog.getLatestDialog();
        pickDate(dates.findViewById(R.id.from), 2026, 11, 1);
        pickDate(dates.findViewById(R.id.to), 2026, 11, 17);
        ((androidx.appcompat.app.AlertDialog) dates).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        grantStorage(main);
        // The URL carries the session's agent code and both dates as year-month-day.
        File pdf = completeDownload(main,
                "http://reports.example/collection_report.php?agent=AG01&from=2026-12-01&to=2026-12-17");

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Here the finished report is opened, not shared: the chooser wraps an intent whose data
        // is the file's URI typed as a PDF.
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(pdf), open.getData());
        assertEquals("application/pdf", open.getType());
        pdf.delete();
    }
}
