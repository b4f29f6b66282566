// Stand-in for Google Play services' Task: the result of a call to Play services (not available
// here). The stand-in calls finish at once, so a Task already holds its result; listeners receive it
// on the main thread, as with the real one.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;

    /** A task that has finished with result. */
    public Task(TResult result) {
        this.result = result;
    }

    /** Calls listener with the result, posted to the main thread. */
    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
