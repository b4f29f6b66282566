// Stand-in for Google Play services' OnSuccessListener: receives the result of a finished Task. The
// real tasks library ships with Play services, which is not available here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
