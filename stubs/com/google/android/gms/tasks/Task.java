// Stand-in for the Play services tasks library, which can't be had here. The outcome of some
// background work; listeners are called on the main looper once it succeeds or fails (at once,
// through the looper, when it already has).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
