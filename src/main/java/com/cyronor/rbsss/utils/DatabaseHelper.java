/*
 * Keeps the app's records in a local SQLite database with four tables: account types with names,
 * customer accounts, receipt headers, and receipt detail lines tied to a header by rv_number.
 * Callers normally reach it through getHelper, which lazily creates one shared instance. Insert
 * methods write directly. Query methods return open cursors that the caller must close, or pass to
 * Constants.cur2Json, which closes them. A receipt is stored by first inserting its header, then
 * inserting one detail row per account using the number returned for that header.
 */
package com.cyronor.rbsss.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper helper;

    /**
     * The context given on the first call builds the shared instance; contexts passed on later
     * calls are ignored.
     */
    public static DatabaseHelper getHelper(Context context){

        if (helper == null)
            helper = new DatabaseHelper(context);

        return helper;
    }

    public DatabaseHelper(Context context) {
        // Schema version 3: new installs get all columns from onCreate, and older databases are
        // brought forward by onUpgrade.
        super(context, "collection_db.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table account_master (acc_type text, acc_name text)");
        sqLiteDatabase.execSQL("create table customer (customer_code text, customer_name text, acc_no text, acc_type text, cust_acc_type text, file_no text, balance text)");
        // AUTOINCREMENT keeps rv_number values from being reused after a receipt is deleted.
        sqLiteDatabase.execSQL("create table receipt_header (rv_number integer primary key AUTOINCREMENT, date text, narration text, total_received integer, payment_mode text)");
        sqLiteDatabase.execSQL("create table receipt_detail (rv_number integer, acc_no text, amt_received integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // From version 1 the two columns added after it are created first. For example, 1 to 3
        // adds cust_acc_type, file_no and then balance, while 2 to 3 adds only balance.
        if (oldVersion == 1){
            sqLiteDatabase.execSQL("alter table customer add column cust_acc_type text");
            sqLiteDatabase.execSQL("alter table customer add column file_no text");
        }

        sqLiteDatabase.execSQL("alter table customer add column balance text");
    }

    public void insertAccountMaster(String accType, String accName){
        ContentValues values = new ContentValues();

        values.put("acc_type", accType);
        values.put("acc_name", accName);
        getWritableDatabase().insert("account_master", null, values);
    }

    public void insertCustomer(String customerCode, String customerName, String accNo, String accType, String custAccType, String fileNo, String balance){

        ContentValues values = new ContentValues();

        values.put("customer_code", customerCode);
        values.put("customer_name", customerName);
        values.put("acc_no", accNo);
        values.put("acc_type", accType);
        values.put("cust_acc_type", custAccType);
        values.put("file_no", fileNo);
        values.put("balance", balance);
        getWritableDatabase().insert("customer", null, values);
    }

    public int insertReceiptHeader(String date, String narration, int totalReceived, String paymentMode){

        ContentValues values = new ContentValues();

        values.put("date", date);
        values.put("narration", narration);
        values.put("total_received", totalReceived);
        values.put("payment_mode", paymentMode);

        // For an integer primary key the row id returned by insert is the new rv_number, or -1 if
        // the insert failed.
        return (int)getWritableDatabase().insert("receipt_header", null, values);
    }

    public void insertReceiptDetail(int receiptNumber, String accNo, int amtReceived){

        ContentValues values = new ContentValues();

        values.put("rv_number", receiptNumber);
        values.put("acc_no", accNo);
        values.put("amt_received", amtReceived);

        getWritableDatabase().insert("receipt_detail", null, values);
    }

    public Cursor getAccounts(){
        return getReadableDatabase().rawQuery("select * from account_master", null);
    }

    public Cursor getAccountMaster(String accType){
        return getReadableDatabase().rawQuery("select * from account_master where acc_type=?", new String[]{accType});
    }
    public Cursor getCustomers(){
        // Distinct is needed because a customer has one row per account.
        return getReadableDatabase().rawQuery("select distinct customer_code, customer_name from customer", null);
    }

    public Cursor getReceiptHeaders(){
        return getReadableDatabase().rawQuery("select * from receipt_header", null);
    }

    public Cursor getReceiptDetails(){
        return getReadableDatabase().rawQuery("select * from receipt_detail", null);
    }

    public Cursor getUserAccounts(String customerCode){
        // The join supplies each account's name, so customer rows whose acc_type has no
        // account_master entry are left out.
        return getReadableDatabase().rawQuery("select a.acc_name, c.acc_no, c.cust_acc_type, c.file_no, c.balance from account_master a, customer c where a.acc_type=c.acc_type and c.customer_code=? order by c.acc_type", new String[]{customerCode});
    }

    public Cursor getReceipts(String date){
        // Distinct applies to the whole selected row, collapsing a receipt's several detail lines
        // into one row per receipt.
        return getReadableDatabase().rawQuery("select distinct(h.rv_number), c.customer_code, c.customer_name, h.total_received from receipt_detail d, receipt_header h, customer c where c.acc_no=d.acc_no and h.rv_number=d.rv_number and h.date=?", new String[]{date});
    }

    /**
     * Builds the SQL and its argument list together so placeholders and values stay in the same
     * order. paymentMode and accType must be non-null, since equals is called on both. For
     * example, accType "" with mode "X" gives args [date, X] and no type filter.
     */
    public Cursor getAccountReceipts(String date, String accType, String paymentMode){

        String query;
        List<String> args = new ArrayList<>();

        // "n" lists customers with no receipt on the given date
        if (paymentMode.equals("n")) {
            // '-' and 0 fill the receipt-number and total columns so rows match the shape of the
            // other branch.
            query = "select '-', c.customer_code, c.customer_name, 0 from customer c where c.acc_no not in (select d.acc_no from receipt_detail d, receipt_header h where h.rv_number=d.rv_number and h.date=?)";
            args.add(date);
        }
        else {

            query = "select distinct(h.rv_number), c.customer_code, c.customer_name, h.total_received from receipt_detail d, receipt_header h, customer c where c.acc_no=d.acc_no and h.rv_number=d.rv_number and h.date=?";
            args.add(date);

            // An empty payment mode means any mode.
            if (!paymentMode.equals("")) {
                query += " and h.payment_mode=?";
                args.add(paymentMode);
            }
        }

        // Appended after either branch, so it also filters the customers with no receipt. An empty
        // type means any type.
        if (!accType.equals("")) {
            query += " and c.acc_type=?";
            args.add(accType);
        }

        return getReadableDatabase().rawQuery(query, args.toArray(new String[0]));
    }

    public Cursor getDates(){
        // Dates are text, so this order is string order.
        return getReadableDatabase().rawQuery("select distinct(date) from receipt_header order by date desc", null);
    }

    /**
     * Removes the header and then its detail lines, using the same number for both.
     */
    public void deleteReceipt(int rvNumber){
        getWritableDatabase().delete("receipt_header", "rv_number=?", new String[]{String.valueOf(rvNumber)});
        getWritableDatabase().delete("receipt_detail", "rv_number=?", new String[]{String.valueOf(rvNumber)});
    }

    /**
     * Empties every table but keeps the schema, and deleting rows does not reset the AUTOINCREMENT
     * counter.
     */
    public void deleteData(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("account_master", null, null);
        db.delete("customer", null, null);
        db.delete("receipt_header", null, null);
        db.delete("receipt_detail", null, null);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the database held by the shared instance.
        helper.close();
    }
}
