/*
 * Signs a user in by posting the typed user id and password as JSON to a login endpoint through
 * the shared Volley queue, then hands off to MainActivity. onCreate skips the form when the
 * session already records a login. Otherwise the login button runs validate, which clears old
 * errors and stops at the first empty field before login builds and queues the request. On a
 * result of "1", the first entry of the response's data array is stored in the session as the
 * user. The restore flag is also set, so MainActivity offers to download customer data on its
 * first start.
 */
package com.cyronor.rbsss;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyronor.rbsss.model.UserModel;
import com.cyronor.rbsss.server.Constants;
import com.cyronor.rbsss.server.HttpRequestVolley;
import com.cyronor.rbsss.utils.DialogUtil;
import com.cyronor.rbsss.utils.Session;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    
    /**
     * TextInputLayouts that carry the "Required!" errors, paired in validate with the EditTexts
     * whose text is read and sent.
     */
    private TextInputLayout pass;
    private TextInputLayout uId;
    private EditText userId;
    private EditText password;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored login bypasses the form: finish drops this screen from the back stack, and the
        // return keeps setContentView and the view lookups from running on a closing activity.
        if(Session.GetInstance(this).IsLogin()){
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
    
        uId = findViewById(R.id.uid);
        pass = findViewById(R.id.pass);
        userId = findViewById(R.id.user_id);
        password = findViewById(R.id.password);
    
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }
    
    private void validate() {
        // Errors from an earlier attempt are cleared first, and only the first empty field is
        // flagged; for example, with both fields empty, only the user id shows an error.
        uId.setError(null);
        pass.setError(null);
    
        if(userId.getText().length() == 0){
            uId.setError("Required!");
            return;
        }
        
        if(password.getText().length() == 0){
            pass.setError("Required!");
            return;
        }
        
        login();
    }
    
    private void login(){
        try{
            JSONObject jsonBody = new JSONObject();
            // Both values are trimmed only here, after validate checked the untrimmed length, so
            // input of spaces alone passes validation and is sent as an empty string.
            jsonBody.put("user_id", userId.getText().toString().trim());
            jsonBody.put("password", password.getText().toString().trim());
            // The JSON body is built before the connectivity check; with no connection nothing is
            // sent and DialogUtil.NoInternet reports it.
            if (Constants.CheckInternet(LoginActivity.this)) {
                final Dialog localDialog = DialogUtil.getDialog(LoginActivity.this, "",
                        "Logging In...");
                localDialog.show();
                
                JsonObjectRequest sendUserRequest = new JsonObjectRequest(Request.Method.POST,
                        "http://api.example/login_api.php", jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The progress dialog is dismissed before parsing, so it closes on
                                // every server reply, including ones that fail to parse.
                                localDialog.dismiss();
                                try {
                                    // The result field is compared as the string "1" and any other
                                    // value shows the server's message; a missing result, data
                                    // array, code or name key throws and lands in the catch below.
                                    if (response.getString("result").equals("1")) {
                                        JSONObject c = response.getJSONArray("data").getJSONObject(0);
                                        UserModel model = new UserModel();
                                        model.setUserId(c.getString("code"));
                                        model.setName(c.getString("name"));
                                        Session.GetInstance(LoginActivity.this).setUserDetail(model);
                                        // Setting the restore flag makes MainActivity.onCreate
                                        // open its download dialog right after this handoff.
                                        Session.GetInstance(LoginActivity.this).setRestore(true);
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else{
                                        DialogUtil.showWhoopsDialog(LoginActivity.this, response.getString("message"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DialogUtil.showWhoopsDialog(LoginActivity.this, "Error on Call Request!");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                DialogUtil.showWhoopsDialog(LoginActivity.this, "Error on Call Request!");
                                localDialog.dismiss();
                            }
                        });
                
                // Timeout, retry count and backoff multiplier come from HttpRequestVolley, as they
                // do for the restore and upload requests in MainActivity; the "login" tag labels
                // this request in the shared queue.
                sendUserRequest.setRetryPolicy(new DefaultRetryPolicy(HttpRequestVolley.MY_TIMEOUT, HttpRequestVolley.MY_DEFAULT_MAX_RETRIES, HttpRequestVolley.MY_DEFAULT_BACKOFF_MULT));
                HttpRequestVolley.getInstance(this).addToRequestQueue(sendUserRequest, "login");
            } else DialogUtil.NoInternet(LoginActivity.this);
        } catch (Exception e){
            // A failure while building the body or the request is only printed, leaving the form
            // on screen unchanged.
            e.printStackTrace();
        }
    }
}
