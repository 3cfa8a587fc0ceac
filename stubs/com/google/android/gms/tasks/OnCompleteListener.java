package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnCompleteListener (part of the Google sign-in stand-in):
 * told when a task completes.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
