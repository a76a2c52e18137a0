/* Stand-in for Firebase Authentication's PhoneAuthCredential (see FirebaseAuth): a verification id and the code typed. */
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
