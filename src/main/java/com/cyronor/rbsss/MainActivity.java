/*
 * Hosts a collection tab and a receipts tab that swap fragments in one frame, plus a menu for
 * uploading collected receipts and logging out. On start it shows the collection tab and, if the
 * session's restore flag is set, asks to download customer data. restore posts the user id, writes
 * every returned customer and account-master row into the local database, clears the flag and
 * rebuilds the collection tab. upload sends the local receipt headers and details and, on success,
 * wipes the database and sets the flag again. Declining or failing a download closes the activity.
 */
package com.cyronor.rbsss;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyronor.rbsss.fragment.CollectionFragment;
import com.cyronor.rbsss.fragment.ReceiptsFragment;
import com.cyronor.rbsss.server.Constants;
import com.cyronor.rbsss.server.HttpRequestVolley;
import com.cyronor.rbsss.utils.DatabaseHelper;
import com.cyronor.rbsss.utils.DialogUtil;
import com.cyronor.rbsss.utils.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    
    /**
     * Each field holds the most recently created fragment of its tab; either may be null or
     * detached, which is why the permission callback checks isAdded before forwarding.
     */
    private CollectionFragment collectionFragment;
    private ReceiptsFragment receiptsFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        findViewById(R.id.collection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click builds a new fragment and replaces the frame's content, so a
                // tab's state is not kept across switches; commitAllowingStateLoss lets the swap
                // go through even after state has been saved.
                changeTab(v, findViewById(R.id.receipts));
                collectionFragment = new CollectionFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.collect_frame, collectionFragment)
                        .commitAllowingStateLoss();
            }
        });
        
        findViewById(R.id.receipts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(v, findViewById(R.id.collection));
                receiptsFragment = new ReceiptsFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.collect_frame, receiptsFragment)
                        .commitAllowingStateLoss();
            }
        });
        // The collection tab is added once at creation without a click, and the inline assignment
        // keeps collectionFragment pointing at the fragment on screen.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.collect_frame, collectionFragment = new CollectionFragment())
                .commitAllowingStateLoss();
        
        // The flag is set after login and after a successful upload, so the download prompt
        // appears at those points.
        if(Session.GetInstance(this).restore()) showRestoreDialog();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks an item as handled; unknown items return false so other handlers
        // can take them.
        if(item.getItemId() == R.id.upload){
            showUploadDialog();
            return true;
        }
        
        if(item.getItemId() == R.id.logout){
            showLogoutDialog();
            return true;
        }
        
        return false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment on screen asked for the permission
        if(collectionFragment != null && collectionFragment.isAdded()) collectionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(receiptsFragment != null && receiptsFragment.isAdded()) receiptsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Dialog ids -1 and -2 go to receiptsFragment, which is null until the receipts tab has been
     * clicked; any other id gets the default handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids -1 and -2 are the date dialogs of the receipts tab
        if(id == -1 || id == -2) return receiptsFragment.createDialog(id);
        return super.onCreateDialog(id);
    }
    
    /**
     * v1 becomes the highlighted tab (accent colour, bold) and v2 the plain one (dark grey,
     * normal); both must be TextViews or the casts throw ClassCastException.
     */
    private void changeTab(View v1, View v2) {
        TextView tv = (TextView) v1;
        tv.setTextColor(getResources().getColor(R.color.colorAccent));
        tv.setTypeface(null, Typeface.BOLD);
    
        tv = (TextView) v2;
        tv.setTextColor(Color.DKGRAY);
        tv.setTypeface(null, Typeface.NORMAL);
    }
    
    private void showRestoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt cannot be cancelled, so the user must choose; No closes the activity without
        // clearing the restore flag, so the prompt returns on the next start.
        builder.setCancelable(false)
                .setTitle("Download")
                .setMessage("Download Customer Data?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                restore();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void showUploadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uploading starts only on Yes; No leaves local receipts untouched.
        builder.setCancelable(false)
                .setTitle("Upload")
                .setMessage("Upload Collection Data?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                upload();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle("Logout")
                .setMessage("Sure to logout?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The session is cleared and the local database wiped before closing, so receipts
                // collected but not yet uploaded are discarded.
                dialog.dismiss();
                Session.GetInstance(MainActivity.this).Logout();
                DatabaseHelper.getHelper(MainActivity.this).deleteData();
                MainActivity.this.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void restore() {
        try {
            JSONObject jsonBody = new JSONObject();
            // Needs a logged-in session; the user id from the stored UserModel is the only field
            // sent.
            jsonBody.put("user_id", Session.GetInstance(this).getUserDetail().userId());
            if (Constants.CheckInternet(MainActivity.this)) {
                final Dialog localDialog = DialogUtil.getDialog(MainActivity.this, "",
                        "Restoring Data...");
                localDialog.show();
                JsonObjectRequest sendUserRequest = new JsonObjectRequest(Request.Method.POST,
                        "http://api.example/restore_api.php", jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Customers are inserted one by one as they are read. If a
                                    // later key is missing, the catch below removes whatever was
                                    // already written and keeps the flag set; for example, three
                                    // customers where the second lacks balance leave one inserted
                                    // row, which deleteData then clears.
                                    if (response.getString("result").equals("1")) {
                                        JSONArray customers = response.getJSONArray("customer");
                                        DatabaseHelper dbHelper = DatabaseHelper.getHelper(MainActivity.this);
                                        for (int i = 0; i < customers.length(); i++) {
                                            JSONObject c = customers.getJSONObject(i);
                                            dbHelper.insertCustomer(c.getString("customer_code"),
                                                    c.getString("customer_name"),
                                                    c.getString("acc_no"),
                                                    c.getString("acc_type"),
                                                    c.getString("cust_acc_type"),
                                                    c.getString("file_no"),
                                                    c.getString("balance"));
                                        }
                                        JSONArray accountMaster = response.getJSONArray("account_master");
                                        for (int i = 0; i < accountMaster.length(); i++) {
                                            JSONObject c = accountMaster.getJSONObject(i);
                                            dbHelper.insertAccountMaster(c.getString("acc_type"),
                                                    c.getString("acc_name"));
                                        }
                                        // The flag is cleared only after both arrays are stored,
                                        // so the download prompt is not shown again on the next
                                        // start.
                                        Session.GetInstance(MainActivity.this).setRestore(false);
                                        localDialog.dismiss();
                                        // The collection tab is rebuilt so it reads the freshly
                                        // inserted data, and the field is pointed at the new
                                        // instance.
                                        getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.collect_frame, collectionFragment = new CollectionFragment())
                                                .commitAllowingStateLoss();
                                        localDialog.dismiss();
                                        // The server's message is shown after a successful
                                        // download as well.
                                        DialogUtil.showWhoopsDialog(MainActivity.this, response.getString("message"));
                                    } else{
                                        // A result other than "1" closes the activity without
                                        // touching the flag, so the download is offered again next
                                        // time.
                                        localDialog.dismiss();
                                        DialogUtil.showWhoopsDialog(MainActivity.this, response.getString("message"));
                                        MainActivity.this.finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DatabaseHelper.getHelper(MainActivity.this).deleteData();
                                    Session.GetInstance(MainActivity.this).setRestore(true);
                                    localDialog.dismiss();
                                    DialogUtil.showWhoopsDialog(MainActivity.this, "Error on Call Request!");
                                    MainActivity.this.finish();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                DialogUtil.showWhoopsDialog(MainActivity.this, "Error on Call Request!");
                                localDialog.dismiss();
                                // A network error also finishes the activity, with the restore
                                // flag still set.
                                MainActivity.this.finish();
                            }
                        });
                
                sendUserRequest.setRetryPolicy(new DefaultRetryPolicy(HttpRequestVolley.MY_TIMEOUT, HttpRequestVolley.MY_DEFAULT_MAX_RETRIES, HttpRequestVolley.MY_DEFAULT_BACKOFF_MULT));
                HttpRequestVolley.getInstance(MainActivity.this).addToRequestQueue(sendUserRequest, "restore");
            } else{
                // Without a connection, no download is attempted and the activity closes with the
                // flag still set.
                DialogUtil.showWhoopsDialog(MainActivity.this, "No Internet!");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void upload() {
        try {
            final DatabaseHelper dbHelper = DatabaseHelper.getHelper(this);
            // The dialog is built before the empty check but is only shown once the request is
            // about to be queued.
            final Dialog localDialog = DialogUtil.getDialog(MainActivity.this, "",
                    "Uploading Data...");
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_id", Session.GetInstance(this).getUserDetail().userId());
            Cursor receiptHeaderCursor = dbHelper.getReceiptHeaders();
            // Nothing is uploaded when there are no receipt headers; details are not checked, so
            // they are sent only alongside at least one header.
            if(receiptHeaderCursor.getCount() == 0){
                DialogUtil.showWhoopsDialog(MainActivity.this, "No Data to Upload!");
                return;
            }
            // Constants.cur2Json turns each cursor into the JSON sent under receipt_header and
            // receipt_detail.
            jsonBody.put("receipt_header", Constants.cur2Json(receiptHeaderCursor));
            Cursor receiptDetailCursor = dbHelper.getReceiptDetails();
            jsonBody.put("receipt_detail", Constants.cur2Json(receiptDetailCursor));
            if (Constants.CheckInternet(MainActivity.this)) {
                localDialog.show();
                JsonObjectRequest sendUserRequest = new JsonObjectRequest(Request.Method.POST,
                        "http://api.example/upload_api.php", jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                localDialog.dismiss();
                                try {
                                    System.out.println(response.toString());
                                    // Only a result of "1" deletes local data; on any other reply
                                    // or a network error the receipts stay in the database, so the
                                    // upload can be repeated.
                                    if (response.getString("result").equals("1")) {
                                        dbHelper.deleteData();
                                        // After the wipe, the restore flag is set so the next
                                        // start asks to download customer data again, and the
                                        // activity closes.
                                        Session.GetInstance(MainActivity.this).setRestore(true);
                                        MainActivity.this.finish();
                                    } else{
                                        DialogUtil.showWhoopsDialog(MainActivity.this, response.getString("message"));
                                    }
                                } catch (Exception e) {
                                    // A reply that cannot be parsed is only printed; the dialog
                                    // was already dismissed and local data is kept.
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                DialogUtil.showWhoopsDialog(MainActivity.this, "Error on Call Request!");
                                localDialog.dismiss();
                            }
                        });
                
                sendUserRequest.setRetryPolicy(new DefaultRetryPolicy(HttpRequestVolley.MY_TIMEOUT, HttpRequestVolley.MY_DEFAULT_MAX_RETRIES, HttpRequestVolley.MY_DEFAULT_BACKOFF_MULT));
                HttpRequestVolley.getInstance(MainActivity.this).addToRequestQueue(sendUserRequest, "upload");
            } else{
                localDialog.dismiss();
                DialogUtil.NoInternet(MainActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Public method taking a View, the signature used for onClick handlers declared in layout XML;
     * it forwards to receiptsFragment, which is null until the receipts tab is opened.
     */
    public void fabClick(View view) {
        receiptsFragment.showDateDialog();
    }
}
