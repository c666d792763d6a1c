/*
 * Shows one day's receipts in a list with a running total, filtered by date, account and payment
 * spinners, and lets the user download a collection report for a chosen date range. onViewCreated
 * fills the spinners from DatabaseHelper and wires each one to clear the four shared lists and
 * refill them through getReceipts, which also updates the total and the adapter. The report flow
 * runs showDateDialog, then a storage permission check, then downloadReport, which queues the
 * download with DownloadManager and opens the saved PDF when a completion broadcast arrives.
 * createDialog builds the date pickers that write into the from and to fields.
 */
package com.cyronor.rbsss.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyronor.rbsss.R;
import com.cyronor.rbsss.adapter.ReceiptAdapter;
import com.cyronor.rbsss.server.Constants;
import com.cyronor.rbsss.utils.DatabaseHelper;
import com.cyronor.rbsss.utils.DialogUtil;
import com.cyronor.rbsss.utils.Session;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReceiptsFragment extends Fragment {

    /**
     * Database access, obtained in onViewCreated and used by every query in this fragment.
     */
    private DatabaseHelper helper;
    private TextView total;
    /**
     * These four lists are parallel, one entry per receipt row, and the same instances are handed
     * to the adapter. They must be cleared and refilled in place, because assigning new lists
     * would leave the adapter showing the old ones.
     */
    private ArrayList<Integer> rvNumber = new ArrayList<>();
    private ArrayList<String> custCode = new ArrayList<>();
    private ArrayList<String> custName = new ArrayList<>();
    private ArrayList<String> amtRec = new ArrayList<>();
    private ReceiptAdapter adapter;
    /**
     * Account codes parallel to the account spinner's labels; index 0 is the empty code for "All
     * accounts".
     */
    private String[] accTypes;
    /**
     * Raw yyyy-MM-dd strings parallel to the date spinner's display labels; these raw values, not
     * the labels, are what the queries receive. It stays null when there are no dates.
     */
    private String[] dateStr;
    /**
     * Bound only in showDateDialog, so downloadReport and the date pickers need that dialog to
     * have been built first.
     */
    private EditText from, to;
    /**
     * Today's date, captured in showDateDialog and used as the initial date of each picker from
     * createDialog.
     */
    private int year, month, day;
    /**
     * Kept in a field so the failure path in downloadReport can unregister it.
     */
    private BroadcastReceiver receiver;
    /**
     * Payment codes parallel to the payment spinner's labels; index 0 is the empty code for "All
     * payments".
     */
    private String[] payTypes;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receipts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // With no dates, the list, spinners and report button are never wired, and only the empty
        // view and download button are shown.
        helper = DatabaseHelper.getHelper(getContext());
        Spinner date = view.findViewById(R.id.date);
        final Spinner account = view.findViewById(R.id.filter);
        final Spinner payment = view.findViewById(R.id.filter2);
        total = view.findViewById(R.id.total);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new ReceiptAdapter(this, rvNumber, custCode, custName, amtRec);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        Cursor cursor = helper.getDates();
        if (cursor.getCount() == 0) {
            view.findViewById(R.id.rlayout).setVisibility(View.GONE);
            view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
            view.findViewById(R.id.download_fab).setVisibility(View.VISIBLE);

        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM, yyyy");
            // Each date is kept twice: raw for queries and reformatted for display, e.g.
            // "2020-01-05" is shown as "05 Jan, 2020".
            String date_arr[] = new String[cursor.getCount()];
            dateStr = new String[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                dateStr[i] = cursor.getString(0);
                try {
                    date_arr[i] = displayFormat.format(format.parse(cursor.getString(0)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(
                    getContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    date_arr
            );

            date.setAdapter(dateAdapter);
            // Choosing a date reloads its receipts and resets both filters to their "All" entries,
            // so each new date starts unfiltered.
            date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    rvNumber.clear();
                    custCode.clear();
                    custName.clear();
                    amtRec.clear();
                    Cursor cursor = helper.getReceipts(dateStr[position]);
                    getReceipts(cursor);
                    account.setSelection(0);
                    payment.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            cursor = helper.getAccounts();
            // One extra slot holds the "All accounts" entry, so cursor row i lands at index i+1;
            // for example, three accounts give arrays of length four.
            accTypes = new String[cursor.getCount() + 1];
            String[] accNames = new String[cursor.getCount() + 1];
            accNames[0] = "All accounts";
            accTypes[0] = "";
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                accTypes[i + 1] = cursor.getString(0);
                accNames[i + 1] = cursor.getString(1);
            }
            ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(
                    getContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    accNames
            );
            account.setAdapter(accountAdapter);
            // This listener reads payTypes, which is only assigned further below, so that array
            // must be in place before any selection event is delivered.
            account.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    rvNumber.clear();
                    custCode.clear();
                    custName.clear();
                    amtRec.clear();
                    Cursor cursor;
                    // The plain date query is used only when both filters are on "All". Otherwise
                    // both codes are passed, and whichever filter is on "All" passes its empty
                    // entry from index 0.
                    if (position == 0 && payment.getSelectedItemPosition() == 0) {
                        cursor = helper.getReceipts(dateStr[date.getSelectedItemPosition()]);
                    } else {
                        cursor = helper.getAccountReceipts(
                                dateStr[date.getSelectedItemPosition()],
                                accTypes[position],
                                payTypes[payment.getSelectedItemPosition()]
                        );
                    }
                    getReceipts(cursor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Each code sits at the same index as its label in the payments adapter below, so the
            // two arrays must be kept in step.
            payTypes = new String[4];
            payTypes[0] = "";
            payTypes[1] = "c";
            payTypes[2] = "w";
            payTypes[3] = "n";
            ArrayAdapter<String> paymentsAdapter = new ArrayAdapter<>(
                    getContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"All payments", "Cash Payments", "PayTM Payments", "Not Paid"}
            );
            payment.setAdapter(paymentsAdapter);
            payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    rvNumber.clear();
                    custCode.clear();
                    custName.clear();
                    amtRec.clear();
                    // The adapter's delete flag is turned off only for the fourth entry, "Not
                    // Paid", and on for every other entry.
                    if (position == 3){
                        adapter.setDelete(false);
                    }
                    else {
                        adapter.setDelete(true);
                    }

                    Cursor cursor;
                    if (position == 0 && account.getSelectedItemPosition() == 0) {
                        cursor = helper.getReceipts(dateStr[date.getSelectedItemPosition()]);
                    } else {
                        cursor = helper.getAccountReceipts(
                                dateStr[date.getSelectedItemPosition()],
                                accTypes[account.getSelectedItemPosition()],
                                payTypes[position]
                        );
                    }
                    getReceipts(cursor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Loads the first date's receipts straight away so the list and total are filled
            // before any spinner callback arrives.
            cursor = helper.getReceipts(dateStr[0]);
            getReceipts(cursor);
            view.findViewById(R.id.download_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateDialog();
                }
            });
        }
    }

    /**
     * Code 201 is the one showDateDialog passes when it requests write access. A cancelled request
     * gives empty arrays and falls through to the message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 201 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadReport();
        } else {
            DialogUtil.showWhoopsDialog(getContext(), "Please grant required permission");
        }
    }



    private void downloadReport() {
        // Without a connection only the no-internet dialog is shown and nothing is queued.
        if (Constants.CheckInternet(getContext())) {
            final Dialog dialog = DialogUtil.getDialog(getContext(), "", "Please Wait...");
            // The millisecond timestamp gives each download its own file name, and the receiver
            // rebuilds the same path from it.
            final String fName = "CollectionReport-" + System.currentTimeMillis() + ".pdf";
            // On completion the receiver unregisters itself and dismisses the wait dialog. It then
            // points at the file in the public Downloads folder, the same place
            // setDestinationInExternalPublicDir saves to, and offers a chooser to open it as a
            // PDF.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    dialog.dismiss();
                    File file = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    .getAbsolutePath() + File.separator + fName
                    );
                    Intent pdf = new Intent(Intent.ACTION_VIEW);
                    pdf.setDataAndType(Uri.fromFile(file), "application/pdf");
                    pdf.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    pdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    context.startActivity(Intent.createChooser(pdf, "Open with"));
                }
            };
            // The agent id and the from and to texts in yyyy-MM-dd form are appended as query
            // parameters.
            String url = "http://reports.example/collection_report.php?agent=" +
                    Session.GetInstance(getContext()).getUserDetail().userId()
                    + "&from=" + from.getText().toString()
                    + "&to=" + to.getText().toString();
            Log.e("url", url);
            dialog.show();
            try {
                // The receiver is registered before the request is queued so that the completion
                // broadcast is not missed.
                getContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
                req.setTitle("CollectionReport");
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName);
                dm.enqueue(req);
            } catch (Exception e) {
                e.printStackTrace();
                dialog.dismiss();
                getContext().unregisterReceiver(receiver);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else {
            DialogUtil.NoInternet(getContext());
        }
    }

    /**
     * An id of -1 fills the from field and -2 fills the to field, matching the ids that
     * showDateDialog passes to showDialog. Picking one date while the other field is still empty
     * copies it there too, so a single pick gives a one-day range.
     */
    public DatePickerDialog createDialog(final int id) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int pickedYear, int pickedMonth, int pickedDay) {
                        String formattedFrom, formattedTo;
                        // The Date constructor takes years since 1900 and a zero-based month, and
                        // the picker also reports its month zero-based, so only the year needs
                        // shifting.
                        Date dateFrom = new Date(pickedYear - 1900, pickedMonth, pickedDay);
                        SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd");

                        if (id == -1) {
                            formattedFrom = formatFrom.format(dateFrom);
                            from.setText(formattedFrom);
                            if (to.getText().toString().equals("")) {
                                to.setText(formattedFrom);
                            }
                        }
                        if (id == -2) {
                            formattedTo = formatFrom.format(dateFrom);
                            to.setText(formattedTo);
                            if (from.getText().toString().equals("")) {
                                from.setText(formattedTo);
                            }
                        }
                    }
                },
                year,
                month,
                day
        );
        datePickerDialog.setTitle("Choose Date");
        return datePickerDialog;
    }

    /**
     * The cursor is read from its current position to the end, so it must not have been moved
     * already. Columns 0 to 3 are the receipt number, customer code, customer name and integer
     * amount. The cursor is closed here, so callers must not reuse it. For example, amounts 150
     * and 250 add two rows and set the total to 400.
     */
    private void getReceipts(Cursor cursor) {
        int sum = 0;
        while (cursor.moveToNext()) {
            rvNumber.add(cursor.getInt(0));
            custCode.add(cursor.getString(1));
            custName.add(cursor.getString(2));
            amtRec.add(String.valueOf(cursor.getInt(3)));
            sum = sum + cursor.getInt(3);
        }
        cursor.close();
        setTotal(sum);
        adapter.notifyDataSetChanged();
    }

    /**
     * Formats the sum through the rupee string resource, which takes the number as text.
     */
    public void setTotal(int total) {
        this.total.setText(getString(R.string.rupee, String.valueOf(total)));
    }

    public void showDateDialog() {
        // Builds a fresh layout each time and rebinds from and to, so earlier dates are not
        // carried over.
        View view = getLayoutInflater().inflate(R.layout.report_date_dialog, null);
        from = view.findViewById(R.id.from);
        to = view.findViewById(R.id.to);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // removeDialog discards the activity's cached dialog for this id, so showDialog
                // builds a new picker instead of reusing the old one.
                getActivity().removeDialog(-1);
                getActivity().showDialog(-1);
            }
        });
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().removeDialog(-2);
                getActivity().showDialog(-2);
            }
        });

        // Each picker opens on today's date.
        year = Calendar.getInstance().get(Calendar.YEAR);
        month = Calendar.getInstance().get(Calendar.MONTH);
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select Dates");
        builder.setView(view);
        // With cancelling off, the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (from.getText().toString().equals("")) {
                    DialogUtil.showWhoopsDialog(getContext(), "Select From Date");
                } else if (to.getText().toString().equals("")) {
                    DialogUtil.showWhoopsDialog(getContext(), "Select To Date");
                } else {
                    Date dateFrom, dateTo;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        dateFrom = format.parse(from.getText().toString());
                        dateTo = format.parse(to.getText().toString());
                        // Equal dates are accepted, and only a to date before the from date is
                        // rejected. The dates come from the pickers in yyyy-MM-dd form, but if
                        // parsing fails the check is skipped and the download goes ahead.
                        if (!dateFrom.equals(dateTo) && dateTo.before(dateFrom)) {
                            DialogUtil.showWhoopsDialog(getContext(), "Invalid Dates!!");
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    dialogInterface.dismiss();
                    // From API 23 storage write access must be granted at run time; below that it
                    // is granted at install, so the download starts straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            downloadReport();
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 201);
                        }
                    } else {
                        downloadReport();
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
