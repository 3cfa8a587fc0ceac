package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (part of the Google sign-in stand-in): the sign-in
 * stand-in works locally, so every task is already complete when it is handed out.
 */
public class Task<TResult> {

    private final boolean mSuccessful;
    private final TResult mResult;

    public Task(boolean successful, TResult result) {
        mSuccessful = successful;
        mResult = result;
    }

    /** The task is already complete, so the listener is told at once. */
    public Task<TResult> addOnCompleteListener(android.app.Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public TResult getResult() {
        if (!mSuccessful)
            throw new IllegalStateException("Task failed: not signed in");
        return mResult;
    }
}
