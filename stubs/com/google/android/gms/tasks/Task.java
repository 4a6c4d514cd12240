package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task, which the registries here don't serve: a task that has
 * already succeeded and hands its result to each success listener at once.
 */
public final class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    /** The stand-in's tasks never fail, so a failure listener is never called. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
