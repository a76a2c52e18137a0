/*
 * Shows three subscription plans fetched from a Firebase callable function, lets the driver
 * highlight one, and opens a UPI payment app with a payment URI built from the selected plan and
 * the receiver details fetched by another callable. onCreate wires the views and click listeners,
 * then starts asynchronous loads for the plans, the UPI receiver, the support number and a
 * Realtime Database listener on the driver's plan end date. The payment app's answer returns
 * through onActivityResult and is parsed by handleUpiResponse. On success, reportPaymentSuccess
 * sets paymentStarted and calls a server function, and the database listener then moves on to
 * DriverMapActivity once the end date exists. Fields filled by the async callbacks, such as the
 * plan values, upiId and driverSupportNo, stay null or empty until those calls succeed.
 */
package com.torlarel.kikupartner;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a driver pick one of three subscription plans and pay for it through a UPI app.
 */
public class DriverPlanCheckoutActivity extends AppCompatActivity {
    public ImageView backButton;
    public RelativeLayout plan1Layout, plan2Layout, plan3Layout;
    public TextView plan1DaysText, plan1PriceText, plan1CancelledText;
    public TextView plan2DaysText, plan2PriceText, plan2CancelledText;
    public TextView plan3DaysText, plan3PriceText, plan3CancelledText;

    /**
     * Filled only by loadPlanDetails; each trio holds the day count, the price string and the
     * extra caption for one plan card.
     */
    public String planType1, planValue1, planCancelledText1;
    public String planType2, planValue2, planCancelledText2;
    public String planType3, planValue3, planCancelledText3;
    /**
     * The plan that startUpiPayment charges for and reportPaymentSuccess reports. It becomes plan
     * 1 once the plans load, changes on each card click, and is null before loading finishes.
     */
    public String selectedPlanType, selectedPlanValue;
    public Button confirmPlanButton;
    /**
     * Set by loadUpiInformation and used as the pa and pn parameters of the payment URI.
     */
    public String upiId, upiName;
    public Dialog dialog;
    /**
     * An empty string means the number has not loaded yet; the call buttons only dial once
     * loadDriverSupportInfo has replaced it.
     */
    public String driverSupportNo = "";

    public DatabaseReference databaseReference;
    /**
     * Kept in a field together with databaseReference so that onDestroy can detach exactly this
     * listener.
     */
    public ValueEventListener planValidityListener;
    /**
     * A value listener also fires once with the current data when attached. Without this flag, a
     * driver who already has an end date would be sent to the map immediately; it is set only in
     * reportPaymentSuccess.
     */
    public boolean paymentStarted = false;

    // Leaves for the map once the plan end date exists after a payment was reported.
    public final void attachPlanValidityListener() {
        String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Watches USERS/DRIVERS/<uid>/PlanValidity/ENDDATE for the signed-in driver. It assumes a
        // user is signed in, because getCurrentUser() is dereferenced directly.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(UID).child("PlanValidity").child("ENDDATE");
        planValidityListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // exists() is false while the node is absent, so only a written end date can
                // trigger navigation.
                if (snapshot.exists()) {
                    if (paymentStarted) {
                        Intent intent = new Intent(DriverPlanCheckoutActivity.this, DriverMapActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        };
        // addValueEventListener keeps delivering every later change until it is removed in
        // onDestroy, so a write made after the payment report still reaches onDataChange.
        databaseReference.addValueEventListener(planValidityListener);
    }

    /**
     * Calls fetchPlanDetails with the uid and fills the three plan cards from the result. The
     * confirm button and the cards are made visible only inside the success callback, card by
     * card, so a JSONException on a missing key leaves that card's remaining fields and every
     * later card untouched.
     */
    public final void loadPlanDetails() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mFunctions.getHttpsCallable("fetchPlanDetails").call(UID).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
            @Override
            public void onSuccess(HttpsCallableResult result) {
                // The callable result arrives as plain Java maps and lists; serialising it with
                // Gson gives JSON text that org.json can read by key.
                String json = new Gson().toJson(result.getData());
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Runs after onCreate has returned, because Task success listeners run on the
                    // main thread, so confirmPlanButton is already assigned even though it is
                    // looked up after this load starts.
                    confirmPlanButton.setVisibility(View.VISIBLE);
                    plan1Layout.setVisibility(View.VISIBLE);
                    planType1 = jsonObject.getString("planType1");
                    plan1DaysText.setText(planType1 + " DAYS PLAN");
                    planValue1 = jsonObject.getString("planValue1");
                    plan1PriceText.setText("Rs " + planValue1);
                    planCancelledText1 = jsonObject.getString("planCancelledValue1");
                    plan1CancelledText.setText(planCancelledText1);
                    // Only the exact string YES applies cancel_text_background; any other value
                    // keeps the caption's default background.
                    if (jsonObject.getString("planCancelledValueCrossBackground1").equals("YES")) {
                        plan1CancelledText.setBackgroundResource(R.drawable.cancel_text_background);
                    }
                    // Preselects plan 1 so the selection matches the black border that onCreate
                    // gives plan1Layout.
                    selectedPlanType = planType1;
                    selectedPlanValue = planValue1;
                    plan2Layout.setVisibility(View.VISIBLE);
                    planType2 = jsonObject.getString("planType2");
                    plan2DaysText.setText(planType2 + " DAYS PLAN");
                    planValue2 = jsonObject.getString("planValue2");
                    plan2PriceText.setText("Rs " + planValue2);
                    planCancelledText2 = jsonObject.getString("planCancelledValue2");
                    plan2CancelledText.setText(planCancelledText2);
                    if (jsonObject.getString("planCancelledValueCrossBackground2").equals("YES")) {
                        plan2CancelledText.setBackgroundResource(R.drawable.cancel_text_background);
                    }
                    plan3Layout.setVisibility(View.VISIBLE);
                    planType3 = jsonObject.getString("planType3");
                    plan3DaysText.setText(planType3 + " DAYS PLAN");
                    planValue3 = jsonObject.getString("planValue3");
                    plan3PriceText.setText("Rs " + planValue3);
                    planCancelledText3 = jsonObject.getString("planCancelledValue3");
                    plan3CancelledText.setText(planCancelledText3);
                    if (jsonObject.getString("planCancelledValueCrossBackground3").equals("YES")) {
                        plan3CancelledText.setBackgroundResource(R.drawable.cancel_text_background);
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Fetches the support phone number from getCommonCustomerDriveInfo. If the key is missing,
     * driverSupportNo stays empty and the call buttons do nothing.
     */
    public final void loadDriverSupportInfo() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        Task<HttpsCallableResult> task = mFunctions.getHttpsCallable("getCommonCustomerDriveInfo").call();
        task.addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
            @Override
            public void onSuccess(HttpsCallableResult result) {
                String json = new Gson().toJson(result.getData());
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    driverSupportNo = jsonObject.getString("driverSupportNo");
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Fetches the payee ID and name for the UPI URI. A missing key is swallowed, leaving the field
     * at its previous value, which is null on the first load.
     */
    public final void loadUpiInformation() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        Task<HttpsCallableResult> upiTask = mFunctions.getHttpsCallable("getUpiInformation").call();
        upiTask.addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
            @Override
            public void onSuccess(HttpsCallableResult result) {
                String json = new Gson().toJson(result.getData());
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    upiId = jsonObject.getString("UpiId");
                    upiName = jsonObject.getString("UpiName");
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports connected. A missing network, a
     * disconnected one, or any exception while querying gives false.
     */
    public boolean isInternetConnected() {
        boolean bNetConnectionStatus = false;
        try {
            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                bNetConnectionStatus = true;
            } else {
                bNetConnectionStatus = false;
            }
        } catch (Exception e) {
            bNetConnectionStatus = false;
        }
        return bNetConnectionStatus;
    }

    /**
     * Without the CALL_PHONE permission this only requests it with code 2 and does not dial. Since
     * onRequestPermissionsResult does nothing on a grant, the driver must tap again to place the
     * call.
     */
    public final void dialNumber(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(DriverPlanCheckoutActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 2);
        } else {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));

        }
    }

    /**
     * Sets paymentStarted before the call so that the end-date listener starts navigating as soon
     * as the server writes the date. The call's own result is not observed; moving on depends
     * entirely on that database write.
     */
    public final void reportPaymentSuccess() {
        paymentStarted = true;
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> accountPlanPaymentVal = new HashMap<>();
        accountPlanPaymentVal.put("driverId", UID);
        accountPlanPaymentVal.put("planTypeSelected", selectedPlanType);
        accountPlanPaymentVal.put("planValueSelected", selectedPlanValue);
        // The payload carries driverId, planTypeSelected and planValueSelected, so the server
        // receives the plan strings exactly as fetched, for example "30" and "199".
        mFunctions.getHttpsCallable("onPaymentSuccessTask").call(accountPlanPaymentVal);
    }

    /**
     * Reuses the activity's single Dialog: it dismisses any current content, swaps in the failure
     * layout and closes it automatically 2000 ms later.
     */
    public final void showPaymentFailedDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.payment_failed_dialog_box_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // new Handler() binds to the calling thread's looper; this runs from onActivityResult on
        // the main thread, so the delayed dismiss also runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, 2000);
    }

    /**
     * Unlike the failure dialog, this one stays open until it is replaced, or until onDestroy
     * dismisses it after the activity navigates away.
     */
    public final void showPaymentSuccessDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.payment_success_dialog_box_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public final void startUpiPayment() {
        Uri uri = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", upiId)// virtual ID
                .appendQueryParameter("pn", upiName)// name
                .appendQueryParameter("tn", selectedPlanType + "DaysPlan")// any notes about payment
                .appendQueryParameter("am", selectedPlanValue)// amount
                .appendQueryParameter("cu", "INR")// currency
                .build();

        Intent upiPayIntent = new Intent(Intent.ACTION_VIEW);
        upiPayIntent.setData(uri);

        // Wrapping the intent in a chooser lets the driver pick among the installed UPI apps each
        // time.
        Intent chooser = Intent.createChooser(upiPayIntent, "Pay using");

        // resolveActivity returns null when no installed app handles the upi scheme. Request code
        // 1 is the one onActivityResult matches.
        if (null != chooser.resolveActivity(getPackageManager())) {
            startActivityForResult(chooser, 1);
        } else {
            Toast.makeText(this, "No UPI app found, please install GooglePay or Paytm", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses the payment app's reply as key=value pairs joined by '&'. Keys are compared
     * case-insensitively and only the Status value is lowercased. For example,
     * "txnId=9&Status=SUCCESS&ApprovalRefNo=42" yields status "success", which shows the success
     * dialog and reports the payment.
     */
    public final void handleUpiResponse(ArrayList<String> dataList) {
        String str = dataList.get(0);
        String paymentCancel = "";
        // A null reply becomes "discard", which contains no '=', so it takes the same silent
        // cancelled path as "nothing".
        if (str == null) str = "discard";
        String status = "";
        String approvalRefNo = "";
        String response[] = str.split("&");

        for (String aResponse : response) {
            // A segment such as "a=b=c" splits into three parts and still counts as a pair using
            // "b". Any segment with no '=' marks the whole reply as cancelled.
            String equalStr[] = aResponse.split("=");
            if (equalStr.length >= 2) {
                if (equalStr[0].toLowerCase().equals("Status".toLowerCase())) {
                    status = equalStr[1].toLowerCase();
                } else if (equalStr[0].toLowerCase().equals("ApprovalRefNo".toLowerCase()) || equalStr[0].toLowerCase().equals("txnRef".toLowerCase())) {
                    approvalRefNo = equalStr[1];
                }
            } else {
                paymentCancel = "Payment cancelled by user.";
            }
        }

        // Success is checked first, so a reply with Status=success is treated as paid even if it
        // also has a segment without '='.
        if (status.equals("success")) {
            //Code to handle successful transaction here.
            showPaymentSuccessDialog();
            reportPaymentSuccess();
        } else if ("Payment cancelled by user.".equals(paymentCancel)) {

        } else {
            // Reached only when every segment had a '=' but the status was not success, for
            // example "Status=FAILURE&txnRef=7".
            showPaymentFailedDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if ((RESULT_OK == resultCode) || (resultCode == 11)) {
                    if (data != null) {
                        ArrayList<String> dataList = new ArrayList<>();
                        // getStringExtra returns null when the app sent no "response" extra;
                        // handleUpiResponse turns that into "discard".
                        dataList.add(data.getStringExtra("response"));
                        handleUpiResponse(dataList);
                    } else {
                        ArrayList<String> dataList = new ArrayList<>();
                        dataList.add("nothing");
                        handleUpiResponse(dataList);
                    }
                } else {
                    //when user simply back without payment
                    ArrayList<String> dataList = new ArrayList<>();
                    dataList.add("nothing");
                    handleUpiResponse(dataList);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back arrow's visibility doubles as the canBeCancelled flag set in onCreate. When it
        // is hidden, system back just closes this screen instead of opening the map.
        if (backButton.getVisibility() == View.VISIBLE) {
            Intent intent = new Intent(DriverPlanCheckoutActivity.this, DriverMapActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_plan_checkout);
        getSupportActionBar().hide();
        if (!isInternetConnected()) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }

        backButton = findViewById(R.id.backImageButton);

        // The launching intent must carry a canBeCancelled extra, since getExtras() and the string
        // are dereferenced directly; only YES reveals the back arrow.
        if (getIntent().getExtras().getString("canBeCancelled").equals("YES")) {
            backButton.setVisibility(View.VISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DriverPlanCheckoutActivity.this, DriverMapActivity.class);
                startActivity(intent);
                finish();
            }
        });

        RelativeLayout selectPlanLayout = findViewById(R.id.selectPlanRelativeLayout);
        RelativeLayout loadingLayout = findViewById(R.id.loadingRelativeLayout);
        plan1Layout = findViewById(R.id.plan1RelativeLayout);
        plan2Layout = findViewById(R.id.plan2RelativeLayout);
        plan3Layout = findViewById(R.id.plan3RelativeLayout);
        plan1DaysText = findViewById(R.id.plan1Text1);
        plan1PriceText = findViewById(R.id.plan1Text2);
        plan1CancelledText = findViewById(R.id.plan1Text3);
        plan2DaysText = findViewById(R.id.plan2Text1);
        plan2PriceText = findViewById(R.id.plan2Text2);
        plan2CancelledText = findViewById(R.id.plan2Text3);
        plan3DaysText = findViewById(R.id.plan3Text1);
        plan3PriceText = findViewById(R.id.plan3Text2);
        plan3CancelledText = findViewById(R.id.plan3Text3);
        // The initial highlight on plan 1 matches the default selection that loadPlanDetails sets.
        plan1Layout.setBackgroundResource(R.drawable.ic_custom_background_black_border);
        plan2Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);
        plan3Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);

        // Each card click moves the black border to that card and copies its fetched type and
        // value into the selection. These stay null if clicked before the plans have loaded.
        plan1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plan1Layout.setBackgroundResource(R.drawable.ic_custom_background_black_border);
                plan2Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);
                plan3Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);
                selectedPlanType = planType1;
                selectedPlanValue = planValue1;
            }
        });
        plan2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plan1Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);
                plan2Layout.setBackgroundResource(R.drawable.ic_custom_background_black_border);
                plan3Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);
                selectedPlanType = planType2;
                selectedPlanValue = planValue2;
            }
        });
        plan3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plan1Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);
                plan2Layout.setBackgroundResource(R.drawable.square_edit_textbox_white_background);
                plan3Layout.setBackgroundResource(R.drawable.ic_custom_background_black_border);
                selectedPlanType = planType3;
                selectedPlanValue = planValue3;
            }
        });
        // All three loads are asynchronous and their callbacks run only after onCreate returns, so
        // the views assigned further down are ready by the time the callbacks use them.
        loadPlanDetails();
        loadUpiInformation();
        attachPlanValidityListener();

        confirmPlanButton = findViewById(R.id.confirmPlanButton);
        confirmPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isInternetConnected()) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                } else {
                    // Pays with whatever selection and UPI fields are loaded at the moment of the
                    // tap.
                    startUpiPayment();
                }
            }
        });

        // One Dialog is shared by both payment dialogs and is dismissed in onDestroy.
        dialog = new Dialog(this);

        ImageView callImageButton = findViewById(R.id.callImageButton);
        callImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar only warns; dialing is still attempted below whenever a support
                // number has been loaded.
                if (!isInternetConnected()) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                if (!driverSupportNo.equals("")) {
                    dialNumber(driverSupportNo);
                }
            }
        });

        TextView callSupportTextView = findViewById(R.id.callSupportTextView);
        callSupportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same behaviour as the call icon: it warns when offline, then dials if
                // driverSupportNo is non-empty.
                if (!isInternetConnected()) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                if (!driverSupportNo.equals("")) {
                    dialNumber(driverSupportNo);
                }
            }
        });
        loadDriverSupportInfo();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listener stops a later end-date write from starting DriverMapActivity
        // after this screen is gone.
        if (planValidityListener != null) {
            databaseReference.removeEventListener(planValidityListener);
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // A grant needs no action here because dialNumber is triggered again by the next
                // tap; a denial or an empty result shows a snackbar.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Provide Permission to Call", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                break;
        }
    }
}
