package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnSuccessListener, which the registries here don't serve. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
