/*
 * Records a collection receipt. The user picks a customer from an autocomplete of customers in the
 * local database, which loads that customer's accounts into the parallel lists shown by
 * CollectionAdapter. The user then types an amount per account and saves under one of two mode
 * codes. Saving writes one header with date, remarks, total and mode, plus one detail per account
 * with a positive amount, and then resets the form. The share button lets the user pick an
 * account, checks storage permission, downloads a PDF report through DownloadManager and offers it
 * in a share chooser once a download completes.
 */
package com.cyronor.rbsss.fragment;

import android.Manifest;
import android.app.AlertDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyronor.rbsss.R;
import com.cyronor.rbsss.adapter.CollectionAdapter;
import com.cyronor.rbsss.adapter.CustomerAdapter;
import com.cyronor.rbsss.server.Constants;
import com.cyronor.rbsss.utils.DatabaseHelper;
import com.cyronor.rbsss.utils.DialogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CollectionFragment extends Fragment {

    private DatabaseHelper helper;
    private CollectionAdapter adapter;
    private AutoCompleteTextView customer;
    public TextView total;
    private EditText remarks;
    /**
     * Parallel lists that share one index. accName, accType, fileNo and balance are the same
     * objects the adapter reads, so clearing or refilling them here changes what it shows. accNo
     * is used only here, by index, in saveReceipt.
     */
    private ArrayList<String> accName = new ArrayList<>(), accNo = new ArrayList<>(), accType = new ArrayList<>(), fileNo = new ArrayList<>(), balance = new ArrayList<>();

    /**
     * Index into codes of the account chosen in the dialog. It is read after the permission result
     * as well.
     */
    private int which;
    /**
     * customerCode is empty when no customer is selected. codes holds the account numbers listed
     * in the last account dialog.
     */
    private String customerCode = "", codes[];

    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        helper = DatabaseHelper.getHelper(getContext());

        customer = view.findViewById(R.id.customer);
        total = view.findViewById(R.id.total);
        remarks = view.findViewById(R.id.remarks);
        RecyclerView content = view.findViewById(R.id.content);

        adapter = new CollectionAdapter(this, accName, accType, fileNo, balance);

        // All three lists are filled in the same cursor order, so one index gives the code, the
        // plain name and the "name (code)" label.
        final ArrayList<String> custCode = new ArrayList<>(), customers = new ArrayList<>(), codeNames = new ArrayList<>();

        content.setHasFixedSize(true);
        content.setLayoutManager(new LinearLayoutManager(getContext()));
        content.setAdapter(adapter);

        Cursor cursor = helper.getCustomers();

        while (cursor.moveToNext()) {
            custCode.add(cursor.getString(0));
            customers.add(cursor.getString(1));
            codeNames.add(cursor.getString(1) + " (" + cursor.getString(0) + ")");
        }
        cursor.close();

        CustomerAdapter customerAdapter = new CustomerAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, codeNames);
        // Suggestions appear only after two characters are typed.
        customer.setThreshold(2);
        customer.setAdapter(customerAdapter);
        customer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Maps the clicked label back to its index in the full lists. Filtering changes
                // the displayed order, so position cannot be used directly. If two labels are
                // identical, indexOf picks the first.
                int index = codeNames.indexOf(parent.getItemAtPosition(position));
                // Setting the text fires the watcher below, which clears the accounts and
                // customerCode. The lines that follow run afterwards and set them again, so this
                // call has to come first.
                customer.setText(customers.get(index));
                ((TextView) view.findViewById(R.id.customer_name)).setText("Customer Code : " + custCode.get(index));
                customerCode = custCode.get(index);
                initAccount(custCode.get(index));
            }
        });
        customer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((TextView) getView().findViewById(R.id.customer_name)).setText("Customer Code : ");

                // getItemCount reads accName, so clearing it alone empties the list. accNo is
                // cleared so saved details cannot pick up old account numbers.
                accName.clear();
                accNo.clear();
                customerCode = "";
                total.setText("0");

                // A zero-length holder array, so amounts from the previous customer's rows no
                // longer count.
                adapter.views = new CollectionAdapter.MyViewHolder[accName.size()];

                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        view.findViewById(R.id.save_receipt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "c" and "w" are the mode values stored by insertReceiptHeader.
                validate("c");
            }
        });

        view.findViewById(R.id.save_receipt_cq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate("w");
            }
        });

        view.findViewById(R.id.share_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountsDialog();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 200 is the request code passed to requestPermissions in the account dialog. On grant,
        // the download runs for the account chosen then. A denial or any other request code shows
        // the message instead.
        if(requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadReport(codes[which]);
        else
            DialogUtil.showWhoopsDialog(getContext(), "Please grant required permission");
    }

    /**
     * Reads the columns as 0 name, 1 account number, 2 type, 3 file number, 4 balance.
     */
    private void initAccount(String code) {
        Cursor cursor = helper.getUserAccounts(code);

        accName.clear();
        accNo.clear();
        accType.clear();
        fileNo.clear();
        balance.clear();

        while (cursor.moveToNext()) {
            accName.add(cursor.getString(0));
            accNo.add(cursor.getString(1));
            accType.add(cursor.getString(2));
            fileNo.add(cursor.getString(3));
            balance.add(cursor.getString(4));
        }
        cursor.close();

        // The array must be resized to the new account count before notifying, so that
        // onCreateViewHolder indexes within range.
        adapter.views = new CollectionAdapter.MyViewHolder[accName.size()];

        adapter.notifyDataSetChanged();
    }

    private void validate(String mode) {
        // Checks only that the field has text, not that a customer was picked from the list.
        if(customer.getText().length() == 0){
            DialogUtil.showWhoopsDialog(getContext(), "Enter customer!");
            return;
        }

        // The total view is kept current by the row watchers, and it reads "0" after any reset.
        if(Integer.parseInt(total.getText().toString()) > 0){
            saveReceipt(mode);
        }else{
            DialogUtil.showWhoopsDialog(getContext(), "Enter amount in atleast one account!");
        }
    }

    private void saveReceipt(String mode) {
        // The date is stored as text: a four-digit year, month and day, separated by hyphens.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        // The header is inserted first because the id it returns links each detail row to it.
        int id = helper.insertReceiptHeader(format.format(new Date()), remarks.getText().toString(), Integer.parseInt(total.getText().toString()), mode);

        // Walks holders by the same index as accNo. Null slots belong to rows never created and
        // are skipped.
        for(int i=0; i<adapter.views.length; i++){
            if(adapter.views[i] == null)
                continue;

            String rec = adapter.views[i].amount.getText().toString();

            // Empty, zero or negative amounts produce no detail row.
            if(rec.length() > 0 && Integer.parseInt(rec) > 0)
                helper.insertReceiptDetail(id, accNo.get(i), Integer.parseInt(rec));
        }

        DialogUtil.showWhoopsDialog(getContext(), "Receipt Saved");

        // Clearing the text also fires the customer watcher, which resets customerCode and the
        // holder array.
        customer.clearListSelection();
        customer.setText("");
        ((TextView) getView().findViewById(R.id.customer_name)).setText("Customer Name : ");
        // Clears the remaining account lists so none of them holds data from this customer.
        accName.clear();
        accNo.clear();
        accType.clear();
        fileNo.clear();
        balance.clear();
        total.setText("0");
        remarks.setText("");
        adapter.notifyDataSetChanged();
    }

    private void showAccountsDialog() {
        // With no customer selected, customerCode is empty. That case, or a customer with no
        // accounts, gives zero rows and stops here.
        Cursor cursor = helper.getUserAccounts(customerCode);

        if(cursor.getCount() == 0){
            cursor.close();
            DialogUtil.showWhoopsDialog(getContext(), "Select Customer");
            return;
        }

        // codes[i] holds the account number (column 1) for the label at accounts[i].
        codes = new String[cursor.getCount()];
        String[] accounts = new String[cursor.getCount()];

        int i=0;

        while (cursor.moveToNext()) {
            accounts[i] = cursor.getString(0) + " (" + cursor.getString(2) + ") (" + cursor.getString(3) + ")";
            codes[i] = cursor.getString(1);
            i++;
        }
        cursor.close();
        // Reset to match item 0, which is checked by default; the single-choice listener updates
        // it.
        which = 0;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Select Account");

        alertDialogBuilder.setSingleChoiceItems(accounts, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CollectionFragment.this.which = which;
            }
        });

        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();

                        // From API level M, storage access is a runtime permission. If it is
                        // already granted, the download starts now. Otherwise the request is made
                        // and the download resumes in onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                downloadReport(codes[which]);
                            else
                                ActivityCompat.requestPermissions(getActivity(), perms, 200);
                        } else
                            downloadReport(codes[which]);
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertd = alertDialogBuilder.create();
        alertd.show();
    }

    private void downloadReport(String code) {
        // Checked again because the customer text may have changed since the dialog opened.
        if (!customerCode.isEmpty())
        {
            if(Constants.CheckInternet(getContext())) {
                final Dialog dialog = DialogUtil.getDialog(getContext(), "", "Please Wait...");

                // Built from the customer code and account number, for example "C01-A7.pdf". It is
                // used both as the download destination and to find the file to share.
                final String fileName = customerCode + "-" + code + ".pdf";

                // shares the downloaded report once the download finishes
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The receiver unregisters itself on the first completion broadcast it
                        // gets, so it shares at most once per registration.
                        context.unregisterReceiver(this);

                        dialog.dismiss();

                        // Points to the same Downloads path the request saves to.
                        File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName);

                        Intent pdf = new Intent(Intent.ACTION_SEND);
                        pdf.setType("application/pdf");
                        pdf.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
                        context.startActivity(Intent.createChooser(pdf, "Share via"));
                    }
                };

                // Both values are URI-encoded, so spaces or ampersands cannot break the query.
                String strUrl = "http://www.reports.example/collection_report.php?customer=" + Uri.encode(customerCode) + "&account=" + Uri.encode(code);

                dialog.show();

                try {
                    // The receiver is registered before enqueue, so the completion broadcast
                    // cannot arrive before anything is listening.
                    getContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strUrl));
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setTitle(customerCode);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    downloadManager.enqueue(request);
                }catch (Exception e){
                    // If any step throws, the wait dialog closes and the receiver is removed. The
                    // report URL is then opened with a view intent instead.
                    e.printStackTrace();
                    dialog.dismiss();
                    getContext().unregisterReceiver(receiver);
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
                }
            }else
                DialogUtil.NoInternet(getContext());
        }else
            DialogUtil.showWhoopsDialog(getContext(), "Select Customer");
    }
}
