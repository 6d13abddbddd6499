// Stand-in for the Play services tasks library, which can't be had here. Told a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
