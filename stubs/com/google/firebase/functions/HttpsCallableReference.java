/* Stand-in for Cloud Functions' HttpsCallableReference (see FirebaseFunctions): one named function. */
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    /** Runs the function later on the main looper, as a call to the server would answer later. */
    public Task<HttpsCallableResult> call(final Object data) {
        final TaskCompletionSource<HttpsCallableResult> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseFunctions.run(name, data, result);
                } catch (Exception e) {
                    result.setException(e);
                }
            }
        });
        return result.getTask();
    }
}
