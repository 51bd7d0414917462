// Stand-in for Play services' OnSuccessListener (see README).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
