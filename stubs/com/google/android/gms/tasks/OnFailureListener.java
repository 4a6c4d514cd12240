package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnFailureListener, which the registries here don't serve. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
