/*
 * Signs a driver in with a Firebase phone-number OTP, then opens either the registration or the
 * verification screen depending on whether the driver already has a stored record. onCreate wires
 * the views and shows a loading layout that a 6-second timer swaps for the OTP layout. The send
 * button starts verifyPhoneNumber with phoneCallbacks, which store the verification id and switch
 * the UI to code entry. The verify button signs in with that id plus the typed code. A successful
 * sign-in is picked up by the auth state listener, which onStart adds and onStop removes; it calls
 * checkRegistration, which reads the database once, starts the next activity and finishes this
 * one.
 */
package com.torlarel.kikupartner;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.TimeUnit;

public class DriverLoginActivity extends AppCompatActivity {

    /**
     * loadingLayout is visible first; otpLayout replaces it only when the delayed runnable in
     * onCreate fires.
     */
    public RelativeLayout loadingLayout, otpLayout;

    public FirebaseAuth firebaseAuth;
    public FirebaseAuth.AuthStateListener authStateListener;

    public EditText phoneNumberField, otpField;
    public Button sendOtpButton, verifyOtpButton;
    public TextView sendOtpTextView, verifyOtpTextView;
    public Toolbar toolbar;

    public boolean verifying;
    /**
     * Stays null until onCodeSent fires; the verify button passes it straight to getCredential.
     */
    public String verificationId;
    public PhoneAuthProvider.ForceResendingToken resendToken;
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneCallbacks;

    /**
     * Filled by checkRegistration from the signed-in user and used as the database key for that
     * read.
     */
    public String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_login);

        getSupportActionBar().hide();

        this.loadingLayout = findViewById(R.id.loadingRelativeLayout);
        this.otpLayout = findViewById(R.id.otpRelativeLayout);

        // The Handler is created on the main thread, so the runnable runs there. The layout swap
        // happens 6000 ms later whether or not sign-in has already moved the user on.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DriverLoginActivity.this.loadingLayout.setVisibility(View.GONE);
                DriverLoginActivity.this.otpLayout.setVisibility(View.VISIBLE);
            }
        }, 6000);

        FirebaseApp.initializeApp(DriverLoginActivity.this);//initializing Firebase

        // FirebaseApp.initializeApp on the line above must run first so that the default app
        // exists when getInstance is called here.
        this.firebaseAuth = FirebaseAuth.getInstance();
        // Firebase calls an auth state listener once when it is registered and again on each
        // sign-in change. A user who is still signed in from an earlier session therefore goes
        // straight to checkRegistration from onStart.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // The connectivity warning is only informative. The registration lookup below
                    // still runs whether or not a network is connected.
                    if (!isInternetConnected()) {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                    checkRegistration();
                }
            }
        };

        // These views belong to two UI states. The phone field, send button and send text are
        // shown before a code is sent; the OTP field, verify button, verify text and toolbar are
        // shown after.
        this.phoneNumberField = findViewById(R.id.phoneNumber);
        this.otpField = findViewById(R.id.enterOTP);
        this.sendOtpButton = findViewById(R.id.sendOtp);
        this.verifyOtpButton = findViewById(R.id.verifyOtp);
        this.sendOtpTextView = findViewById(R.id.sendOtpText);
        this.verifyOtpTextView= findViewById(R.id.verifyOtpText);
        this.toolbar = findViewById(R.id.toolbar);

        ImageView backArrowImageView = findViewById(R.id.backImageButton);
        // Returns the screen to the phone-entry state and clears both inputs, the reverse of the
        // visibility swap in onCodeSent; verificationId and resendToken keep their values.
        backArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumberField.setText("");
                otpField.setText("");
                phoneNumberField.setVisibility(View.VISIBLE);
                sendOtpButton.setVisibility(View.VISIBLE);
                sendOtpTextView.setVisibility(View.VISIBLE);
                otpField.setVisibility(View.GONE);
                verifyOtpButton.setVisibility(View.GONE);
                verifyOtpTextView.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
            }
        });

        // The provider calls these callbacks: onCodeSent when the SMS goes out,
        // onVerificationCompleted when the code is resolved without typing, and
        // onVerificationFailed on any failure.
        this.phoneCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {//code is sent
                super.onCodeSent(id, token);
                Toast.makeText(DriverLoginActivity.this, "Verification Code is sent to your number", Toast.LENGTH_LONG).show();
                // Saving the id here is what lets the verify button build a credential later; the
                // token is kept next to it.
                verificationId = id;
                resendToken = token;
                phoneNumberField.setVisibility(View.GONE);
                sendOtpButton.setVisibility(View.GONE);
                sendOtpTextView.setVisibility(View.GONE);
                otpField.setVisibility(View.VISIBLE);
                verifyOtpButton.setVisibility(View.VISIBLE);
                verifyOtpTextView.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {//verification completed
                // On automatic completion, only a failed sign-in is reported here. A successful
                // sign-in triggers the auth state listener, which moves on to checkRegistration.
                verifying = false;
                Toast.makeText(DriverLoginActivity.this, "Verification Completed", Toast.LENGTH_LONG).show();
                firebaseAuth.signInWithCredential(credential)
                        .addOnCompleteListener(DriverLoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (!task.isSuccessful()) {
                                    Toast.makeText(DriverLoginActivity.this, "Invalid Code", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }

            @Override
            public void onVerificationFailed(FirebaseException exception) {
                // Every verification failure reaches this method and shows the same message,
                // whatever its cause.
                Toast.makeText(DriverLoginActivity.this, "Invalid Phone Number", Toast.LENGTH_LONG).show();
            }
        };

        this.sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is started only when online; otherwise the same snackbar as the auth
                // listener's is shown.
                if (isInternetConnected()) {
                    // The typed digits are trimmed at both ends and prefixed with +91, so the user
                    // enters only the national number without a country code.
                    String phoneNo = "+91" + phoneNumberField.getText().toString().trim();
                    // The code times out after 60 seconds. Passing this activity ties the
                    // callbacks to its lifecycle.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNo, 60, TimeUnit.SECONDS, DriverLoginActivity.this, phoneCallbacks);
                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
        });

        this.verifyOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInternetConnected()) {
                    // Only an exactly empty field is rejected; spaces or a wrong-length code still
                    // go on to the sign-in attempt.
                    if(otpField.getText().toString().equals("")) {
                        Toast.makeText(DriverLoginActivity.this, "Please enter the OTP sent to your number", Toast.LENGTH_LONG).show();
                    } else {
                        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otpField.getText().toString());//initialize credential with verificationId and the OTP entered by the user
                        firebaseAuth.signInWithCredential(credential)
                                .addOnCompleteListener(DriverLoginActivity.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        // Only failure is reported here; on success the auth state
                                        // listener takes over.
                                        if (!task.isSuccessful()) {
                                            Toast.makeText(DriverLoginActivity.this, "Invalid Code", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is added here and removed in onStop, so it runs only while the activity is
        // visible. Each add must be matched by the remove, or the listener would fire on a stopped
        // activity.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        firebaseAuth.removeAuthStateListener(authStateListener);
    }

    // Checks connectivity by asking Android for the active network
    public boolean isInternetConnected() {
        // Starts at false, so any path that does not reach the assignment below reports offline.
        boolean internetConnected = false;
        try {
            // The method counts as connected only when the active network is connected. Any
            // exception, or no active network, yields false. The call answers at once.
            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                internetConnected = true;
            }
        } catch (Exception e) {

        }
        return internetConnected;
    }


    /**
     * Requires a signed-in user; its only caller is the auth listener, which has already checked
     * that getCurrentUser is non-null.
     */
    public final void checkRegistration() {
        this.userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Reads USERS/DRIVERS/<uid>/Driver-Info once and does not keep listening.
        FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(this.userId).child("Driver-Info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Intent intent;
                // A missing node means a new driver who goes to registration; any stored data
                // sends the driver to verification.
                if (!dataSnapshot.exists()) {
                    intent = new Intent(DriverLoginActivity.this, DriverRegistrationActivity.class);
                } else {
                    intent = new Intent(DriverLoginActivity.this, DriverVerificationActivity.class);
                }
                startActivity(intent);
                // Finishing removes the login screen from the back stack, so Back does not return
                // to it.
                finish();
            }
        });
    }
}
