/*
 * Keeps the login state in the private "prefs" SharedPreferences: a login flag, the user as Gson
 * JSON and a restore flag. Every setter commits synchronously, so a fresh instance from
 * GetInstance, each with its own editor, reads what an earlier one wrote.
 */
package com.cyronor.rbsss.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyronor.rbsss.LoginActivity;
import com.cyronor.rbsss.model.UserModel;
import com.google.gson.Gson;

public class Session {
    Context _context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public static Session GetInstance(Context context){
        return new Session(context);
    }

    public Session(Context context){
        this._context = context;
        pref = _context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public boolean IsLogin(){
        return pref.getBoolean("islogin", false);
    }



    public void Logout(){
        // clear() drops every key, the restore flag included, before the login screen starts;
        // NEW_TASK lets a non-activity context start it.
        editor.clear();
        editor.commit();


        Intent i = new Intent(_context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
    }


    public UserModel getUserDetail(){
        Gson gson = new Gson();
        String json = pref.getString("userdetails","");
        return gson.fromJson(json, UserModel.class);
    }

    public void setUserDetail(UserModel userDetail){
        // The login flag and the details go out in the same commit.
        editor.putBoolean("islogin", true);
        Gson gson = new Gson();
        String json = gson.toJson(userDetail);
        editor.putString("userdetails",json);
        editor.commit();
    }

    public boolean restore(){
        return pref.getBoolean("restore", false);
    }

    public void setRestore(boolean restore){
        editor.putBoolean("restore", restore);
        editor.commit();
    }
}
