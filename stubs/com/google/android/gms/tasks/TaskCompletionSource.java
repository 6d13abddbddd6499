// Stand-in for the Play services tasks library, which can't be had here. Makes a Task and later
// completes it with a result or an exception (the first completion wins); the task calls its
// listeners on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final StandInTask task = new StandInTask();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(true, result, null);
    }

    public void setException(Exception e) {
        task.complete(false, null, e);
    }

    private final class StandInTask extends Task<TResult> {
        private final List<OnSuccessListener<? super TResult>> onSuccess = new ArrayList<>();
        private final List<OnFailureListener> onFailure = new ArrayList<>();
        private boolean complete;
        private boolean successful;
        private TResult result;
        private Exception exception;

        void complete(boolean ok, TResult value, Exception e) {
            List<OnSuccessListener<? super TResult>> s;
            List<OnFailureListener> f;
            synchronized (this) {
                // A second setResult or setException is silently ignored here, whereas the real
                // TaskCompletionSource throws an IllegalStateException when its task is already
                // complete.
                if (complete) return;
                complete = true;
                successful = ok;
                result = value;
                exception = e;
                s = new ArrayList<>(onSuccess);
                f = new ArrayList<>(onFailure);
                onSuccess.clear();
                onFailure.clear();
            }
            if (ok) {
                for (OnSuccessListener<? super TResult> l : s) post(() -> l.onSuccess(value));
            } else {
                for (OnFailureListener l : f) post(() -> l.onFailure(e));
            }
        }

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            synchronized (this) {
                if (!complete) {
                    onSuccess.add(listener);
                    return this;
                }
            }
            if (successful) post(() -> listener.onSuccess(result));
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            synchronized (this) {
                if (!complete) {
                    onFailure.add(listener);
                    return this;
                }
            }
            if (!successful) post(() -> listener.onFailure(exception));
            return this;
        }

        private void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
