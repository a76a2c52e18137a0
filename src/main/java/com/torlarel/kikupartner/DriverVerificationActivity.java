/*
 * Gates a signed-in driver on a Firebase Realtime Database flag: a listener on the driver's
 * VERIFIED node either shows "call support" instructions or, when the value is "YES", asks a Cloud
 * Function whether a plan payment must be collected. That reply either opens DriverMapActivity
 * directly or opens a plan dialog built by showDialog, which leads to DriverPlanCheckoutActivity
 * or the map. A second callable function fills supportNumber, which both call controls read, so
 * tapping call does nothing until that reply has arrived. makeCall and onRequestPermissionsResult
 * are linked through request code 1, and onDestroy unregisters the listener that
 * observeVerification adds.
 */
package com.torlarel.kikupartner;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverVerificationActivity extends AppCompatActivity {

    /**
     * A single Dialog reused by every showDialog call. It is created at the end of onCreate, and
     * showDialog and onDestroy both call isShowing on it, so it must be set before either runs.
     */
    public Dialog dialog;
    public TextView dialogTextView;
    public Button dialogLeftButton, dialogRightButton;
    /**
     * Kept as fields so onDestroy can detach the same listener from the same node.
     */
    public DatabaseReference databaseReference;
    public ValueEventListener verificationListener;
    public RelativeLayout loadingLayout, verificationDetailsLayout;
    public Toolbar toolbar;

    /**
     * These three values come from the checkPlanValidityInfo reply. Only the exact strings "YES"
     * and "NO" lead anywhere; any other value leaves the screen unchanged.
     */
    public String dialogMessage;
    public String paymentMode;
    public String cancellableFlag;
    /**
     * An empty string means the support number has not arrived yet, and the call handlers skip the
     * call until it does.
     */
    public String supportNumber = "";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_driver_verification);
        // The action bar is hidden because the layout has its own toolbar, which is made visible
        // only in the unverified branch.
        getSupportActionBar ().hide ();

        // A failed check only shows a message and setup goes on.
        if(!isInternetConnected ()) {
            Snackbar snackbar = Snackbar.make (findViewById (android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }

        toolbar = findViewById (R.id.toolbar);

        ImageView callImageButton = findViewById (R.id.callImageButton);
        callImageButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // The offline warning does not stop the call attempt, because a phone call does
                // not need data.
                if(!isInternetConnected ()) {
                    Snackbar snackbar = Snackbar.make (findViewById (android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                // Nothing happens until fetchSupportNumber's reply has replaced the empty default.
                if(!supportNumber.equals ("")) {
                    makeCall (supportNumber);
                }
            }
        });

        TextView callSupportTextView = findViewById (R.id.callSupportTextView);
        callSupportTextView.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if(!isInternetConnected ()) {
                    Snackbar snackbar = Snackbar.make (findViewById (android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                if(!supportNumber.equals ("")) {
                    makeCall (supportNumber);
                }
            }
        });

        // Started early so the number is usually known by the time the user taps call.
        fetchSupportNumber ();

        loadingLayout = findViewById (R.id.loadingRelativeLayout);
        verificationDetailsLayout = findViewById (R.id.verificationDetailsRelativeLayout);

        TextView primaryTextView = findViewById (R.id.textField1);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        primaryTextView.setPaintFlags (primaryTextView.getPaintFlags () | Paint.UNDERLINE_TEXT_FLAG);
        primaryTextView.setText ("Verification Required");

        TextView secondaryTextView = findViewById (R.id.textField2);
        secondaryTextView.setText ("Press the Call Button at the top to call Customer Support and get Verified");

        observeVerification ();

        dialog = new Dialog (this);
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();

        // Detaching the listener stops later database changes from starting function calls or
        // activities after the screen is gone.
        if(verificationListener != null)
            databaseReference.removeEventListener (verificationListener);

        // A dialog still showing while its activity is destroyed would leak its window, so it is
        // dismissed here.
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);

        // Code 1 is the request code makeCall uses. A grant does not place the call by itself; the
        // user has to tap call again.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Snackbar snackbar = Snackbar.make (findViewById (android.R.id.content), "Provide Permission to Call", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
            break;
        }
    }

    public final void observeVerification() {

        // Requires a signed-in user, because getCurrentUser is dereferenced directly.
        String userId = FirebaseAuth.getInstance ().getCurrentUser ().getUid ();
        // The path resolves to USERS/DRIVERS/<uid>/Driver-Info/VERIFIED.
        databaseReference = FirebaseDatabase.getInstance ().getReference ().child ("USERS").child ("DRIVERS").child (userId).child ("Driver-Info").child ("VERIFIED");
        verificationListener = new ValueEventListener () {
            @Override
            public void onCancelled (DatabaseError databaseError) {

            }

            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                // The value is compared as a string, so only exactly "YES" passes; a missing node
                // or a value such as "yes" or "NO" shows the instructions. The listener fires
                // again on every change, so a later switch to "YES" starts the plan check from
                // this screen.
                if(dataSnapshot.exists() && dataSnapshot.getValue().toString().equals("YES")) {
                    fetchPlanValidity();
                }
                else {
                    // The loading view is hidden only in this branch; on the "YES" path it stays
                    // up until navigation or the dialog replaces it.
                    loadingLayout.setVisibility(View.GONE);
                    toolbar.setVisibility(View.VISIBLE);
                    verificationDetailsLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        databaseReference.addValueEventListener (verificationListener);
    }

    public final void fetchPlanValidity() {

        FirebaseFunctions functions = FirebaseFunctions.getInstance ();

        String userId = FirebaseAuth.getInstance ().getCurrentUser ().getUid ();

        functions
                .getHttpsCallable ("checkPlanValidityInfo")
                .call(userId)
                .addOnSuccessListener (new OnSuccessListener<HttpsCallableResult> () {
                    @Override
                    public void onSuccess (HttpsCallableResult result) {
                        // Gson turns the returned map back into JSON text so that org.json can
                        // read the fields by key. Any missing key makes getString throw, which
                        // skips all the branching below.
                        String json = new Gson ().toJson (result.getData ());

                        try {
                            JSONObject jsonObject = new JSONObject (json);

                            dialogMessage = jsonObject.getString ("dialogDisplayMessage");
                            paymentMode = jsonObject.getString ("collectPaymentMode");
                            cancellableFlag = jsonObject.getString ("dialogIsCancellable");

                            // "NO" means no payment is needed, so the driver goes straight to the
                            // map. finish() removes this screen from the back stack.
                            if(paymentMode.equals("NO")) {
                                Intent intent = new Intent(DriverVerificationActivity.this, DriverMapActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else if(paymentMode.equals("YES")) {
                                // showDialog reads dialogMessage and cancellableFlag, so they must
                                // be assigned above before this call.
                                showDialog();
                            }
                        }
                        catch (JSONException e) {
                        }
                    }
                });
    }

    public final void fetchSupportNumber() {

        FirebaseFunctions.getInstance ()
                .getHttpsCallable ("getCommonCustomerDriveInfo")
                .call ()
                .addOnSuccessListener (new OnSuccessListener<HttpsCallableResult> () {
                    @Override
                    public void onSuccess (HttpsCallableResult result) {
                        String json = new Gson ().toJson (result.getData ());

                        try {
                            JSONObject jsonObject = new JSONObject (json);

                            // If the key is missing, supportNumber keeps its empty default and
                            // calling stays disabled.
                            supportNumber = jsonObject.getString ("driverSupportNo");
                        }
                        catch (JSONException e) {
                        }
                    }
                });
    }

    // Checks connectivity by asking Android for the active network
    public boolean isInternetConnected(){

        // Any exception, such as a SecurityException when network-state access is denied, is
        // reported as offline.
        try {
            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService (CONNECTIVITY_SERVICE)).getActiveNetworkInfo ();
            return (activeNetwork != null && activeNetwork.isConnected ());
        }
        catch (Exception e) {

            return false;
        }
    }

    public final void makeCall (String phoneNumber) {

        // Without the permission, the request is made with code 1 and no call is placed in this
        // tap.
        if(ContextCompat.checkSelfPermission (DriverVerificationActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions (DriverVerificationActivity.this, new String[] { Manifest.permission.CALL_PHONE }, 1);
        }
        else {
            // ACTION_CALL dials at once instead of opening the dialer, which is why CALL_PHONE is
            // required.
            startActivity (new Intent (Intent.ACTION_CALL, Uri.parse ("tel:" + phoneNumber)));
        }
    }

    public final void showDialog() {

        // The verification listener can call this again while the dialog is up, so the old
        // instance is closed before it is rebuilt.
        if(dialog.isShowing()) {
            dialog.dismiss();
        }

        // "NO" makes the plan mandatory: the dialog cannot be dismissed, and its only action leads
        // to checkout.
        if(cancellableFlag.equals("NO")) {

            dialog.setContentView (R.layout.custom_dialog_box_layout);
            dialog.getWindow ().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));
            // Setting cancelable to false blocks both the back button and touches outside the
            // dialog.
            dialog.setCancelable(false);

            dialogTextView = dialog.findViewById (R.id.dialogTextview);
            dialogLeftButton = dialog.findViewById (R.id.dialogLeftButton);
            dialogRightButton = dialog.findViewById (R.id.dialogRightButton);

            dialogTextView.setText(dialogMessage);
            dialogLeftButton.setText("SELECT PLAN");
            // Hiding the second button removes any way to skip plan selection.
            dialogRightButton.setVisibility(View.GONE);

            dialogLeftButton.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view) {
                    // When offline, the dialog stays open and only a warning is shown, so the user
                    // can retry.
                    if(isInternetConnected ()) {

                        if(dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Intent intent = new Intent(DriverVerificationActivity.this, DriverPlanCheckoutActivity.class);
                        // The same cancellable value is passed on so the checkout screen knows
                        // whether the plan can be skipped there too.
                        intent.putExtra("canBeCancelled", "NO");
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Snackbar snackbar = Snackbar.make (findViewById (android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                }
            });
        }
        else if(cancellableFlag.equals("YES")) {

            dialog.setContentView (R.layout.custom_dialog_box_layout);
            dialog.getWindow ().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));

            dialogTextView = dialog.findViewById (R.id.dialogTextview);
            dialogLeftButton = dialog.findViewById (R.id.dialogLeftButton);
            dialogRightButton = dialog.findViewById (R.id.dialogRightButton);

            dialogTextView.setText(dialogMessage);
            dialogLeftButton.setText("SELECT PLAN");
            dialogRightButton.setText("LATTER");

            dialogLeftButton.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view) {
                    if(isInternetConnected ()) {

                        if(dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Intent intent = new Intent(DriverVerificationActivity.this, DriverPlanCheckoutActivity.class);
                        intent.putExtra("canBeCancelled", "YES");
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Snackbar snackbar = Snackbar.make (findViewById (android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                }
            });

            dialogRightButton.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view) {

                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Intent intent = new Intent(DriverVerificationActivity.this, DriverMapActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            // A cancel from the back button or an outside touch is treated the same as choosing
            // later.
            dialog.setOnCancelListener (new DialogInterface.OnCancelListener () {
                @Override
                public void onCancel (DialogInterface dialogInterface) {
                    Intent intent = new Intent(DriverVerificationActivity.this, DriverMapActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        else {
            // With an unrecognised flag, no dialog is shown, and the screen stays as it was.
            return;
        }

        // Both branches share this call; each has already set its content and listeners above.
        dialog.show();
    }
}
