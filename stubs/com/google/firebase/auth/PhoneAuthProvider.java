/*
 * Stand-in for Firebase Authentication's PhoneAuthProvider (see FirebaseAuth). No SMS can be sent
 * here: the code reaches the person through the log, under the tag SMS_LOG_TAG.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    static final String SMS_LOG_TAG = "PhoneAuthSms";

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken token) {
            // Optional in the real API; the app's override does the work.
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    private final FirebaseAuth auth;
    private final SecureRandom random = new SecureRandom();

    private PhoneAuthProvider(FirebaseAuth auth) {
        this.auth = auth;
    }

    public static PhoneAuthProvider getInstance() {
        return new PhoneAuthProvider(FirebaseAuth.getInstance());
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Rejects a number that is not + and 10 to 15 digits; else sends a new 6-digit code. */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        auth.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!phoneNumber.matches("\\+[0-9]{10,15}")) {
                    callbacks.onVerificationFailed(new FirebaseException("The format of the phone number provided is incorrect"));
                    return;
                }
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                String verificationId = UUID.randomUUID().toString();
                auth.sentCodes.put(verificationId, new String[] {phoneNumber, code});
                Log.i(SMS_LOG_TAG, "SMS to " + phoneNumber + ": " + code + " is your verification code");
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }
}
