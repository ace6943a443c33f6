/*
 * Sends the entered e-mail and password through WinccCommunicator.sendRequestLogin and takes the
 * reply as a LOGIN_PROGRESS broadcast. The receiver is registered in onCreate and unregistered in
 * onDestroy. Each reply hides the progress view, then either finishes the activity when errorCode
 * is 0 or marks the password field with the invalid-credentials error.
 */
package com.valrafen.cyii.cyiiapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the e-mail and password and sends them to the WinCC web service. The result arrives on
 * the loginprogress broadcast: the screen closes on success and shows the error otherwise.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String LOGIN_PROGRESS = "com.valrafen.cyiiapp.loginprogress";

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.showProgress(context, false, mProgressView, mLoginFormView);
            // A reply without an errorCode extra defaults to 1 and is therefore treated as a
            // failure.
            if (intent.getIntExtra("errorCode", 1) == 0) {
                finish();
            } else {
                // The error is set on the password field only, and focus moves there so the user
                // can retype it at once.
                mPasswordView.setError(getString(R.string.error_user_password_invalid));
                mPasswordView.requestFocus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mProgressView = findViewById(R.id.login_progress);
        mLoginFormView = findViewById(R.id.login_form);
        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form is hidden before the request goes out, and only the broadcast receiver
                // shows it again.
                Utils.showProgress(LoginActivity.this, true, mProgressView, mLoginFormView);
                // Both texts are read at the moment of the click, so edits made after the tap do
                // not change the request.
                WinccCommunicator.getInstance().sendRequestLogin(LoginActivity.this,
                        mEmailView.getText().toString(), mPasswordView.getText().toString(), "");
            }
        });
        // Paired with unregisterReceiver in onDestroy; without that call the destroyed activity
        // would still hold the registration.
        registerReceiver(broadcastReceiver, new IntentFilter(LOGIN_PROGRESS));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
