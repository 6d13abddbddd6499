// Stand-in for the Play services tasks library, which can't be had here. Told why a task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
