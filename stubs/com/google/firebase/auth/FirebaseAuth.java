/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
 * is not served here: phone sign-in with codes that PhoneAuthProvider "texts" to the log. One
 * instance per FirebaseApp; everything it reports arrives later on the main looper.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseApp instanceApp;
    private static FirebaseAuth instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Verification id to {phone number, code}, for the codes PhoneAuthProvider has sent. */
    final Map<String, String[]> sentCodes = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAuth();
            instanceApp = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener hears the state once, later, and again on every sign-in. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Signs in when the code is the one sent with that verification id; else the task fails. */
    public Task<AuthResult> signInWithCredential(final PhoneAuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] sent = sentCodes.get(credential.verificationId);
                if (sent == null || !sent[1].equals(credential.smsCode)) {
                    source.setException(new FirebaseException("The verification code is invalid"));
                    return;
                }
                // The same number is the same user.
                String uid = UUID.nameUUIDFromBytes(sent[0].getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                currentUser = new FirebaseUser(uid, sent[0]);
                source.setResult(new AuthResult() {
                });
                for (AuthStateListener listener : listeners) {
                    notifyListener(listener);
                }
            }
        });
        return source.getTask();
    }

    private void notifyListener(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
