/*
 * Holds fixed string constants and two static helpers: a network check and a converter that turns
 * the rows of a database cursor into a JSON array of objects keyed by column name. The network
 * check writes its results into two static fields, so each call replaces what the previous call
 * left there.
 */
package com.cyronor.rbsss.server;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {

    public static final String DEV_URL = "http://www.vendor.example";

    public static final String LOGIN_API = "http://www.collectionapp.vendor.example/login_api.php";

    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String REPORT_API = "http://www.collectionapp.vendor.example/collection_report.php";
    public static final String BACKUP_API = "http://www.collectionapp.vendor.example/upload_api.php";
    public static final String RESTORE_API = "http://www.collectionapp.vendor.example/restore_api.php";

    private static ConnectivityManager connectivityManager;
    private static NetworkInfo activeNetworkInfo;

    /**
     * Returns false when the system reports no active network, and true only if that network
     * reports itself connected.
     */
    public static boolean CheckInternet(Context mContext)
    {
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads from the cursor's current position to the end, so a fresh cursor yields every row and
     * an empty one yields an empty array.
     */
    public static JSONArray cur2Json(Cursor cursor) {

        JSONArray resultSet = new JSONArray();
        while (cursor.moveToNext()) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for( int i = 0 ;  i< totalColumn ; i++ ) {

                try {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            rowObject.put(cursor.getColumnName(i), cursor.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rowObject.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                            break;

                        // Null and blob columns land here, so their keys are absent from the row
                        // object rather than set to null.
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    // A failed put loses only that column; the row is still added below.
                    e.printStackTrace();
                }

            }
            resultSet.put(rowObject);
        }
        // The cursor is closed here, so callers must not use it after this call.
        cursor.close();

        return resultSet;
    }
}
