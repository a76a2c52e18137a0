/* Stand-in for Firebase Authentication's AuthResult (see FirebaseAuth): what a sign-in task yields. */
package com.google.firebase.auth;

public interface AuthResult {
}
